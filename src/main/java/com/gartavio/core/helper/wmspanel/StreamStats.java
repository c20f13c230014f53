/*
 * Mutable per-stream timing, bitrate and packet-loss counters. color starts at -1.
 */
package com.gartavio.core.helper.wmspanel;

public class StreamStats {
    public long startTime;
    public long duration;
    public long bps;
    public int color = -1;
    public long prevTime;
    public long prevBytes;
    public long videoPacketsLost;
    public long audioPacketsLost;
}
