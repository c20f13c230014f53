/*
 * Turns raw touches into a start, drag and end sequence for subclasses. A finger down calls
 * startDrag and then dragTo with the same x, moves call dragTo, and a lift or cancel calls endDrag
 * once. The dragging flag drops moves and ends that have no preceding down. A disabled bar returns
 * false and consumes nothing.
 */
package com.gartavio.core.layout.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touch handling the seek bars share: a finger down starts a drag, moves follow it, and
 * lifting (a click) or a cancel ends it. Subclasses say what a drag does.
 */
public abstract class DragBar extends View {
    /**
     * Set on ACTION_DOWN and cleared on up or cancel, so endDrag fires at most once per gesture.
     */
    private boolean dragging = false;

    public DragBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Where a drag starts; nothing to do by default. */
    protected void startDrag(float x) {
    }

    protected abstract void dragTo(float x);

    protected abstract void endDrag();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // startDrag runs before the first dragTo so a subclass can decide from the
                // touch-down point what the drag holds.
                startDrag(x);
                if (getParent() != null) {
                    // Stops a scrolling parent from stealing the gesture once the finger slides.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    endDrag();
                    // Only a real lift counts as a click; a cancel ends the drag without one.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                // Up and cancel are consumed even when no drag was active.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
