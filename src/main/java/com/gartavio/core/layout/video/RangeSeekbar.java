/*
 * Two-thumb range bar over DragBar's touch sequence. startDrag decides what the touch holds: the
 * nearer thumb, or the whole range when fixGap is set. dragTo converts x to a value with toValue,
 * applies it through the snapping and gap rules, redraws and reports. toX and toValue map between
 * values and pixels, with thumbRadius kept clear at both ends. Bounds and start values set through
 * the setters only reach the thumbs through apply().
 */
package com.gartavio.core.layout.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A bar with two thumbs that select a range between a min and a max value. Setters take effect
 * on apply(). setSteps snaps values to multiples of the step, setGap keeps the thumbs at least
 * that far apart, and setFixGap locks the range to that width so dragging moves the whole range.
 * Subclasses name their listener types C (changes) and F (final value) and call them.
 */
public abstract class RangeSeekbar<C, F> extends DragBar {
    private static final int TRACK_COLOR = 0x66FFFFFF;
    private static final int RANGE_COLOR = 0xFFFF4081;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    /**
     * 0 or less turns snapping off.
     */
    private float steps = 0f;
    private float gap = 0f;
    /**
     * Negative means the thumbs move freely; 0 or more locks the range to that width.
     */
    private float fixGap = -1f;

    private float selectedMin = 0f;
    private float selectedMax = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float thumbRadius;
    private final float trackHeight;

    private C changeListener;
    private F finalValueListener;

    /** 1 = min thumb, 2 = max thumb, 3 = whole fixed range. */
    private int grabbed = 0;
    /**
     * Used only when the whole range is held: the distance, in value units, from the range start
     * to the touch point.
     */
    private float dragOffset;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackHeight = 4 * density;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
    }

    public void setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
    }

    public void setSteps(float steps) {
        this.steps = steps;
    }

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setFixGap(float fixGap) {
        this.fixGap = fixGap;
    }

    /**
     * Moves the thumbs to the start values, within the bounds, and reports the range.
     */
    public void apply() {
        // A max below the min is raised to it, so the bar becomes an empty range rather than an
        // inverted one.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        // Both ends are preset before clamping because each setter clamps against the other end.
        // Example: with an old max of 20, a new start of 50 would otherwise be pushed down to 20 -
        // gap.
        selectedMin = minStartValue;
        selectedMax = maxStartValue;
        if (fixGap >= 0) {
            moveFixedRange(minStartValue);
        } else {
            setSelectedMin(minStartValue);
            setSelectedMax(maxStartValue);
        }
        invalidate();
        valueChanged();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    /** Reports the range at once, then each change. */
    public void setOnRangeSeekbarChangeListener(C listener) {
        this.changeListener = listener;
        valueChanged();
    }

    public void setOnRangeSeekbarFinalValueListener(F listener) {
        this.finalValueListener = listener;
    }

    /** Hands a changing range to the subclass's listener type. */
    protected abstract void onValueChanged(C listener, Number min, Number max);

    /** Hands the range a drag ended on to the subclass's listener type. */
    protected abstract void onFinalValue(F listener, Number min, Number max);

    private float snap(float value) {
        if (steps > 0) {
            // Steps count from minValue, not from 0. Example: min 0, step 5: 12 gives
            // round(2.4)=2, so 10; 13 gives 15.
            value = minValue + Math.round((value - minValue) / steps) * steps;
        }
        // The result always lands inside the bounds, even when rounding to a step overshoots.
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private void setSelectedMin(float value) {
        // The min thumb stays at least gap below the max thumb. Example: gap 10, max 50, dragging
        // to 45 gives 40. The outer clamp to minValue wins if the two rules conflict.
        selectedMin = Math.max(minValue, Math.min(snap(value), selectedMax - gap));
    }

    private void setSelectedMax(float value) {
        // Mirror of setSelectedMin: the max stays at least gap above the min, and maxValue wins
        // any conflict.
        selectedMax = Math.min(maxValue, Math.max(snap(value), selectedMin + gap));
    }

    /** A fixed range wider than the bar covers the whole bar. */
    private void moveFixedRange(float start) {
        // Example: bounds 0..100 and fixGap 30 with a start of 85 gives min(85, 70) = 70, so the
        // range is 70..100.
        float width = Math.min(fixGap, maxValue - minValue);
        selectedMin = Math.max(minValue, Math.min(snap(start), maxValue - width));
        selectedMax = selectedMin + width;
    }

    private float toX(float value) {
        float range = maxValue - minValue;
        float usable = getWidth() - 2 * thumbRadius;
        // The thumbRadius margin keeps end thumbs fully drawn; a zero-width range puts every value
        // at the left thumb position.
        return thumbRadius + (range <= 0 ? 0 : (value - minValue) / range * usable);
    }

    private float toValue(float x) {
        float usable = getWidth() - 2 * thumbRadius;
        // Inverse of toX; touches past either end clamp to minValue or maxValue.
        float ratio = usable <= 0 ? 0 : (x - thumbRadius) / usable;
        return minValue + Math.max(0f, Math.min(1f, ratio)) * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the thumb diameter plus vertical padding, within whatever the parent's
        // spec allows.
        int height = resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float left = toX(selectedMin);
        float right = toX(selectedMax);

        paint.setColor(TRACK_COLOR);
        // The track runs between the centre positions of thumbs at the two ends.
        rect.set(thumbRadius, cy - trackHeight / 2, getWidth() - thumbRadius, cy + trackHeight / 2);
        canvas.drawRoundRect(rect, trackHeight / 2, trackHeight / 2, paint);

        paint.setColor(RANGE_COLOR);
        rect.set(left, cy - trackHeight / 2, right, cy + trackHeight / 2);
        canvas.drawRect(rect, paint);

        paint.setColor(THUMB_COLOR);
        canvas.drawCircle(left, cy, thumbRadius, paint);
        canvas.drawCircle(right, cy, thumbRadius, paint);
    }

    @Override
    protected void startDrag(float x) {
        if (fixGap >= 0) {
            grabbed = 3;
            // The offset lets dragTo move the range by how far the finger moved, instead of
            // jumping its start to the finger.
            dragOffset = toValue(x) - selectedMin;
        } else {
            float toMin = Math.abs(x - toX(selectedMin));
            float toMax = Math.abs(x - toX(selectedMax));
            // The nearer thumb is taken. On a tie, such as stacked thumbs, the min thumb is taken
            // unless it already sits at minValue; stacked thumbs at the left edge can then still
            // be pulled apart with the max thumb.
            grabbed = toMin < toMax || (toMin == toMax && selectedMin > minValue) ? 1 : 2;
        }
    }

    @Override
    protected void endDrag() {
        if (finalValueListener != null) {
            onFinalValue(finalValueListener, selectedMin, selectedMax);
        }
    }

    @Override
    protected void dragTo(float x) {
        float value = toValue(x);
        if (grabbed == 3) {
            // The range keeps its place under the finger: the offset is where it was grabbed.
            moveFixedRange(value - dragOffset);
        } else if (grabbed == 1) {
            setSelectedMin(value);
        } else {
            setSelectedMax(value);
        }
        invalidate();
        // Every drag step reports, even when snapping left the range unchanged.
        valueChanged();
    }

    /**
     * Called from apply, from setting the change listener and from each drag step; it does nothing
     * until a listener is set.
     */
    private void valueChanged() {
        if (changeListener != null) {
            onValueChanged(changeListener, selectedMin, selectedMax);
        }
    }
}
