// Stand-in for the Larix streaming SDK's Streamer (commercial SDK, not served). Capture and
// connections are only reported to the listener, on its handler: captures start at once, and a
// connection with a URI counts as connected. Nothing is captured, encoded or sent over RTMP.
package com.wmspanel.libstream;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Streamer {

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state);
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Frame rate range as the camera reports it, scaled by 1000. */
    public static class FpsRange {
        public int fpsMin;
        public int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }
    }

    public enum MODE { AUDIO_VIDEO }

    public enum AUTH { DEFAULT }

    public enum CONNECTION_STATE { CONNECTED, DISCONNECTED }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL }

    public enum CAPTURE_STATE { STARTED, STOPPED, FAILED }

    /** This stand-in never records, so no state is ever reported. */
    public enum RECORD_STATE { STOPPED }

    private final Listener listener;
    private final List<CameraConfig> cameras;
    private String cameraId;
    private VideoConfig videoConfig;
    private boolean released;
    private int nextConnectionId = 0;
    private final Set<Integer> connections = new HashSet<>();

    protected Streamer(Listener listener, List<CameraConfig> cameras, String cameraId, VideoConfig videoConfig) {
        this.listener = listener;
        this.cameras = cameras;
        this.cameraId = cameraId;
        this.videoConfig = videoConfig;
    }

    /** Fails when no camera or video config was given to the builder. */
    public void startVideoCapture() {
        final boolean ready = videoConfig != null && !cameras.isEmpty();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCaptureStateChanged(ready ? CAPTURE_STATE.STARTED : CAPTURE_STATE.FAILED);
            }
        });
    }

    public void stopVideoCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED);
            }
        });
    }

    public void startAudioCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioCaptureStateChanged(CAPTURE_STATE.STARTED);
            }
        });
    }

    public void stopAudioCapture() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED);
            }
        });
    }

    /** There is no camera behind this stand-in, so there is no torch either. */
    public void toggleTorch() {
    }

    /** Switches to the next camera added to the builder. */
    public void flip() {
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).cameraId.equals(cameraId)) {
                cameraId = cameras.get((i + 1) % cameras.size()).cameraId;
                return;
            }
        }
    }

    public void changeVideoConfig(VideoConfig config) {
        videoConfig = config;
    }

    /** Nothing is drawn. */
    public void setSurfaceSize(Size size) {
    }

    /** Returns -1 for a config without a URI; otherwise the new id, reported CONNECTED. */
    public int createConnection(ConnectionConfig config) {
        if (released || config == null || config.uri == null || config.uri.isEmpty()) {
            return -1;
        }
        final int connectionId = nextConnectionId++;
        connections.add(connectionId);
        post(new Runnable() {
            @Override
            public void run() {
                if (connections.contains(connectionId)) {
                    listener.onConnectionStateChanged(connectionId, CONNECTION_STATE.CONNECTED, STATUS.SUCCESS);
                }
            }
        });
        return connectionId;
    }

    public void releaseConnection(int connectionId) {
        connections.remove(connectionId);
    }

    /** Nothing is sent. */
    public long getBytesSent(int connectionId) {
        return 0;
    }

    public void stopRecord() {
    }

    /** Events still queued are dropped. */
    public void release() {
        released = true;
        connections.clear();
    }

    private void post(final Runnable event) {
        Handler handler = listener.getHandler();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    event.run();
                }
            }
        });
    }
}
