// Stand-in for FFmpeg-Android's FFmpegCommandAlreadyRunningException: execute was called while a
// command was still running.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
