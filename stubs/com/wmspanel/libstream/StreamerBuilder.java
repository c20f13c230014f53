// Stand-in for the Larix streaming SDK's StreamerBuilder (commercial SDK, not served): holds the
// settings a streamer is built from.
package com.wmspanel.libstream;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class StreamerBuilder {
    protected Context context;
    protected Streamer.Listener listener;
    protected String userAgent;
    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;
    protected boolean camera2;
    protected Surface surface;
    protected Streamer.Size surfaceSize;
    protected int displayRotation;
    protected final List<CameraConfig> cameras = new ArrayList<>();
    protected String cameraId;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setCamera2(boolean camera2) {
        this.camera2 = camera2;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurfaceSize(Streamer.Size surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void addCamera(CameraConfig camera) {
        cameras.add(camera);
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }
}
