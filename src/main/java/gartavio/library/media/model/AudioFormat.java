/*
 * Lists the output formats for audio conversion, each carrying the file extension its output is
 * written with.
 */
package gartavio.library.media.model;

/**
 * Target formats of AudioEditor.convert. getFormat() is the file extension of the output, without
 * the dot.
 */
public enum AudioFormat {
    // Raw ADTS stream, which is what isoparser's AACTrackImpl reads.
    AAC("aac");

    private final String format;

    AudioFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
