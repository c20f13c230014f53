// Stand-in for FFmpeg-Android's ExecuteBinaryResponseHandler: the callbacks of FFmpeg.execute, on
// the main thread. onProgress gets each output line; onSuccess or onFailure get the whole output.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
