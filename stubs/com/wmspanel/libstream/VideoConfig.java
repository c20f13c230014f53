// Stand-in for the Larix streaming SDK's VideoConfig (commercial SDK, not served).
package com.wmspanel.libstream;

public class VideoConfig {
    public Streamer.Size videoSize;
    public float fps;
    public int keyFrameInterval;
    public int bitRate;
}
