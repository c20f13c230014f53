package com.gartavio.core.community.fragment.record.music.listener;

/**
 * Observer for a min/max pair; FinalValueListener receives the settled range.
 */
public interface ValueChangeListener {

    /** Called when the selected value range changes. */
    void valueChanged(Number minValue, Number maxValue);
}
