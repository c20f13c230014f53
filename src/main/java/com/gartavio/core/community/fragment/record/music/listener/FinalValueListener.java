package com.gartavio.core.community.fragment.record.music.listener;

/**
 * Listener for the final value of a selected range.
 */
public interface FinalValueListener {
    /** Called with the final selected range. */
    void finalValue(Number minValue, Number maxValue);
}
