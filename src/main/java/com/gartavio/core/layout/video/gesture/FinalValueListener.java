/*
 * Callback interface that receives a final monitored value together with its range.
 */
package com.gartavio.core.layout.video.gesture;

public interface FinalValueListener {
    void finalValue(Number monitoredVal, Number range);
}
