// Stand-in for the Larix streaming SDK's StreamerGL (commercial SDK, not served); see Streamer.
package com.wmspanel.libstream;

import java.util.List;

public class StreamerGL extends Streamer {

    public enum ORIENTATIONS { PORTRAIT }

    StreamerGL(Listener listener, List<CameraConfig> cameras, String cameraId, VideoConfig videoConfig) {
        super(listener, cameras, cameraId, videoConfig);
    }
}
