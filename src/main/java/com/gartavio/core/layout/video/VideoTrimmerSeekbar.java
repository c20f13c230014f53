package com.gartavio.core.layout.video;

import android.content.Context;
import android.util.AttributeSet;

import com.gartavio.core.layout.video.gesture.FinalValueListener;
import com.gartavio.core.layout.video.gesture.ValueChangeListener;

/**
 * The trimmer's range bar: the two thumbs mark the start and end of the part to keep.
 */
public class VideoTrimmerSeekbar extends RangeSeekbar {
    private ValueChangeListener changeListener;
    private FinalValueListener finalValueListener;

    public VideoTrimmerSeekbar(Context context) {
        super(context);
    }

    public VideoTrimmerSeekbar(Context context, AttributeSet attrs) {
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
