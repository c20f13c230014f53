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
public class MusicRangeSeekbar extends RangeSeekbar {
    private ValueChangeListener changeListener;
    private FinalValueListener finalValueListener;

    public MusicRangeSeekbar(Context context) {
        super(context);
    }

    public MusicRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeSeekbarChangeListener(ValueChangeListener listener) {
        this.changeListener = listener;
        if (listener != null) {
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public void setOnRangeSeekbarFinalValueListener(FinalValueListener listener) {
        this.finalValueListener = listener;
    }

    @Override
    protected void onValueChanged(float min, float max) {
        if (changeListener != null) {
            changeListener.valueChanged(min, max);
        }
    }

    @Override
    protected void onFinalValue(float min, float max) {
        if (finalValueListener != null) {
            finalValueListener.finalValue(min, max);
        }
    }
}
