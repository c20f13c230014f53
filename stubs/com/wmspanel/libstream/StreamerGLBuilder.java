// Stand-in for the Larix streaming SDK's StreamerGLBuilder (commercial SDK, not served).
package com.wmspanel.libstream;

public class StreamerGLBuilder extends StreamerBuilder {
    private StreamerGL.ORIENTATIONS videoOrientation = StreamerGL.ORIENTATIONS.PORTRAIT;

    public void setVideoOrientation(StreamerGL.ORIENTATIONS videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    /** Returns null without a context or listener. */
    public StreamerGL build() {
        if (context == null || listener == null) {
            return null;
        }
        return new StreamerGL(listener, cameras, cameraId, videoConfig);
    }
}
