// Stand-in for the Larix streaming SDK's CameraConfig (commercial SDK, not served).
package com.wmspanel.libstream;

public class CameraConfig {
    public String cameraId;
    public Streamer.Size videoSize;
}
