/*
 * Callback interface that reports a changed monitored value together with its range.
 */
package com.gartavio.core.layout.video.gesture;

public interface ValueChangeListener {
    void valueChanged(Number monitoredVal, Number range);
}
