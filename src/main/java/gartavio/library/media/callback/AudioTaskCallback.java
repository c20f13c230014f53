package gartavio.library.media.callback;

/**
 * Callback for loading the FFmpeg binary
 */
public interface AudioTaskCallback {
    /**
     * When this fires, AudioEditor.isLoaded() already returns true.
     */
    void onSuccess();
    void onFailure(Exception e);
}
