/*
 * Fills RangeSeekbar's two generic listener slots with the gesture package's ValueChangeListener
 * and FinalValueListener. Each change and each drag's final range is forwarded to them as a Number
 * min and max.
 */
package com.gartavio.core.layout.video;

import android.content.Context;
import android.util.AttributeSet;

import com.gartavio.core.layout.video.gesture.FinalValueListener;
import com.gartavio.core.layout.video.gesture.ValueChangeListener;

/**
 * The trimmer's range bar: the two thumbs mark the start and end of the part to keep.
 */
public class VideoTrimmerSeekbar extends RangeSeekbar<ValueChangeListener, FinalValueListener> {
    public VideoTrimmerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onValueChanged(ValueChangeListener listener, Number min, Number max) {
        listener.valueChanged(min, max);
    }

    @Override
    protected void onFinalValue(FinalValueListener listener, Number min, Number max) {
        // RangeSeekbar calls this only when a final-value listener is set, so listener is never
        // null here.
        listener.finalValue(min, max);
    }
}
