/*
 * Draws a recording's frame timeline with a play-head thumb. setBackgroundBar supplies per-frame
 * filter info, and onDraw groups it into coloured runs across the full width. The value field,
 * from 0 to maxValue, places the thumb. DragBar's touch handling calls dragTo, which turns the
 * finger's x into a rounded value and reports it to the change listener; endDrag reports the value
 * the drag stopped on. setMinStartValue only moves the thumb when apply() is called.
 */
package com.gartavio.core.layout.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;

import java.util.List;

/**
 * Timeline of a recording's frames, 0 to the max value, with a play-head thumb. Behind the thumb
 * each frame is painted in the colour of its after-filter.
 */
public class AfterFilterSeekbar extends DragBar {
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    /**
     * Besides bounding the value, this is the divisor for the thumb position; at 0 or below the
     * thumb stays at the left edge.
     */
    private float maxValue = 100f;
    private float minStartValue = 0f;
    /**
     * A drag only stores whole numbers, but apply() can store a fractional start value, so
     * listeners are always given Math.round(value).
     */
    private float value = 0f;
    /**
     * onDraw copies this into a local first, so one draw uses a single list even if
     * setBackgroundBar swaps it meanwhile.
     */
    private List<RecordModel.FrameInfo> frames;
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;

    private final Paint paint = new Paint();
    private final float thumbWidth;
    private final int normalColor;
    private final int glitchColor;
    private final int soulColor;
    private final int shakeColor;

    public AfterFilterSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thumb is 3 dp wide, turned into pixels with the screen density.
        thumbWidth = 3 * context.getResources().getDisplayMetrics().density;
        normalColor = context.getResources().getColor(R.color.after_filter_normal);
        glitchColor = context.getResources().getColor(R.color.after_filter_glitch);
        soulColor = context.getResources().getColor(R.color.after_filter_soul);
        shakeColor = context.getResources().getColor(R.color.after_filter_shake);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    /** Takes effect on apply(). */
    public AfterFilterSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    /** Moves the thumb to the start value, within 0 and the max, and reports it. */
    public void apply() {
        // The start value is clamped: with max 100, a start of 150 becomes 100 and a start of -5
        // becomes 0.
        value = Math.max(0f, Math.min(maxValue, minStartValue));
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(value));
        }
    }

    /** May be called from any thread; the list is read on each draw. */
    public void setBackgroundBar(List<RecordModel.FrameInfo> frames) {
        this.frames = frames;
        // postInvalidate is used instead of invalidate because this may run off the UI thread.
        postInvalidate();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
        this.finalValueListener = listener;
    }

    /**
     * A null filter, and any filter not listed, gets the normal colour; glitchShake shares the
     * glitch colour.
     */
    private int colorOf(RecordModel.VideoFilter filter) {
        if (filter == null) {
            return normalColor;
        }
        switch (filter) {
            case glitch:
            case glitchShake:
                return glitchColor;
            case soul:
                return soulColor;
            case shake:
                return shakeColor;
            default:
                return normalColor;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        List<RecordModel.FrameInfo> list = frames;
        if (list != null && !list.isEmpty()) {
            // Runs of frames with the same colour are drawn as one rectangle.
            int count = list.size();
            int start = 0;
            int color = colorOf(list.get(0).filter);
            // The loop runs up to count inclusive so the last run is flushed. Example: frames
            // normal, normal, soul on a 300 px bar: at i=2 the colour changes and 0..200 is drawn
            // normal; at i=3 200..300 is drawn soul.
            for (int i = 1; i <= count; i++) {
                // The 0 past the end is only a placeholder; the i == count test flushes the last
                // run whatever its colour.
                int next = i < count ? colorOf(list.get(i).filter) : 0;
                if (i == count || next != color) {
                    paint.setColor(color);
                    // Each edge is width*index/count in floats, so neighbouring runs share exact
                    // edges and leave no gap.
                    canvas.drawRect((float) width * start / count, 0, (float) width * i / count, height, paint);
                    start = i;
                    color = next;
                }
            }
        } else {
            paint.setColor(normalColor);
            canvas.drawRect(0, 0, width, height, paint);
        }
        // The thumb travels over width minus its own width so it stays inside the bar; at value ==
        // maxValue its left edge is width - thumbWidth.
        float x = maxValue <= 0 ? 0 : value / maxValue * (width - thumbWidth);
        paint.setColor(THUMB_COLOR);
        canvas.drawRect(x, 0, x + thumbWidth, height, paint);
    }

    @Override
    protected void endDrag() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(Math.round(value));
        }
    }

    @Override
    protected void dragTo(float x) {
        float usable = getWidth() - thumbWidth;
        // Example: width 303 px and thumb 3 px leave 300 usable; x = 150 gives ratio 0.5, which is
        // 50 for max 100. Touches outside the bar clamp to 0 or 1.
        float ratio = usable <= 0 ? 0 : Math.max(0f, Math.min(1f, x / usable));
        int newValue = Math.round(ratio * maxValue);
        // Only a change in the whole-number value redraws and notifies, so small finger moves do
        // not flood the listener.
        if (newValue != Math.round(value)) {
            value = newValue;
            invalidate();
            if (changeListener != null) {
                changeListener.valueChanged(newValue);
            }
        }
    }
}
