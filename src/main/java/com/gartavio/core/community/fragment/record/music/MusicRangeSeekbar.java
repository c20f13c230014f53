/*
 * Connects the generic RangeSeekbar to the music listeners. The base class decides when the range
 * changes or settles and calls these hooks, which pass min and max on to the matching listener.
 */
package com.gartavio.core.community.fragment.record.music;

import android.content.Context;
import android.util.AttributeSet;

import com.gartavio.core.community.fragment.record.music.listener.FinalValueListener;
import com.gartavio.core.community.fragment.record.music.listener.ValueChangeListener;
import com.gartavio.core.layout.video.RangeSeekbar;

/**
 * Picks the part of a track that plays with the video: the range has the video's length
 * (setFixGap) and slides along the track.
 */
public class MusicRangeSeekbar extends RangeSeekbar<ValueChangeListener, FinalValueListener> {
    public MusicRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Neither hook checks the listener for null, so the base class must pass one that has been
     * set.
     */
    @Override
    protected void onValueChanged(ValueChangeListener listener, Number min, Number max) {
        listener.valueChanged(min, max);
    }

    @Override
    protected void onFinalValue(FinalValueListener listener, Number min, Number max) {
        listener.finalValue(min, max);
    }
}
