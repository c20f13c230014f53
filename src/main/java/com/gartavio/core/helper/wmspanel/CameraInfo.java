/*
 * Plain holder for one camera's id, facing, record sizes, fps ranges and exposure-compensation
 * limits, filled by Camera1Manager.
 */
package com.gartavio.core.helper.wmspanel;

import com.wmspanel.libstream.Streamer;

public class CameraInfo {
    public float exposureStep;
    public int maxExposure;
    public int minExposure;
    public String cameraId;
    public Streamer.FpsRange[] fpsRanges;
    public Streamer.Size[] recordSizes;
    public boolean lensFacingBack;
}
