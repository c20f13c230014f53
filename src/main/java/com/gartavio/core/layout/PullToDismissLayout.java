/*
 * onInterceptTouchEvent takes a gesture from the children once it qualifies as a pull, and
 * onTouchEvent handles gestures no child claimed; both begin through startPull. While pulling,
 * every child is translated by the finger's travel and onPull gets the share of height, and on
 * release animateTo slides the content out or back before calling onPullComplete or onPullCancel.
 * The pulling flag, the down point and the one animator are shared by these paths.
 */
package com.gartavio.core.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Lets the user pull its content down to dismiss it. A pull starts on a downward drag when the
 * touched content can't scroll up any further. Let go past a third of the height, the content
 * slides out and onPull ends at exactly 1; otherwise it springs back to 0.
 */
public class PullToDismissLayout extends FrameLayout {

    public interface PullCallback {
        /** percent: the content's offset as a share of the layout's height, 0 to 1. */
        void onPull(float percent);

        void onPullStart();

        void onPullCancel();

        void onPullComplete();
    }

    private static final float DISMISS_SHARE = 1f / 3f;

    private PullCallback callback;
    private final int touchSlop;
    /**
     * Touch start, reset when the pull begins so the offset is measured from there.
     */
    private float downX;
    private float downY;
    private boolean pulling = false;
    private ValueAnimator animator;

    public PullToDismissLayout(Context context) {
        this(context, null);
    }

    public PullToDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(PullCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                float dx = event.getX() - downX;
                // E.g. slop 16, down at y 100, move to y 120 with x off by 5: dy 20 exceeds both
                // the slop and the sideways 5, so the pull starts unless a view under the down
                // point can still scroll up.
                if (dy > touchSlop && dy > Math.abs(dx) && !canChildScrollUp(this, downX, downY)) {
                    startPull(event.getY());
                    // Returning true takes the gesture from the children; later events come to
                    // onTouchEvent.
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch, so the pull may start from here.
                downX = event.getX();
                downY = event.getY();
                // Claiming the down event is what makes the following move events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    float dy = event.getY() - downY;
                    // No child scroll check here, since no child is handling this gesture.
                    if (dy > touchSlop && dy > Math.abs(event.getX() - downX)) {
                        startPull(event.getY());
                    }
                }
                if (pulling) {
                    // Clamped at 0 so an upward drag past the start never moves content above its
                    // resting place.
                    setOffset(Math.max(0f, event.getY() - downY));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // A cancelled gesture always springs back; e.g. height 900 with offset 320
                    // gives 0.36, so an up dismisses but a cancel does not.
                    if (percent() >= DISMISS_SHARE && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        animateTo(getHeight(), true);
                    } else {
                        animateTo(0f, false);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startPull(float y) {
        pulling = true;
        // Without this reset the content would jump by the slop distance on the first move.
        downY = y;
        if (animator != null) {
            // Stopping a running animation also suppresses its end callback through its cancelled
            // flag.
            animator.cancel();
        }
        if (getParent() != null) {
            // Keeps ancestors from taking over the gesture while the pull runs.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (callback != null) {
            callback.onPullStart();
        }
    }

    private float percent() {
        // Zero height gives 0 instead of dividing by zero; e.g. offset 450 of height 900 gives
        // 0.5, capped at 1.
        return getHeight() == 0 ? 0f : Math.min(1f, getContentOffset() / getHeight());
    }

    private float getContentOffset() {
        // Only the first child is read, which works because setOffset gives every child the same
        // translation.
        return getChildCount() == 0 ? 0f : getChildAt(0).getTranslationY();
    }

    private void setOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
        if (callback != null) {
            callback.onPull(percent());
        }
    }

    private void animateTo(final float target, final boolean complete) {
        // Starts from the present offset, so a release mid-pull continues smoothly.
        animator = ValueAnimator.ofFloat(getContentOffset(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (Float) animation.getAnimatedValue();
                // The last step reports exactly 1 (or 0), whatever rounding the animation did.
                if (animation.getAnimatedFraction() >= 1f) {
                    offset = target;
                }
                setOffset(offset);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel too, so this flag keeps a
                // cancelled slide from reporting complete or cancel.
                if (!cancelled && callback != null) {
                    if (complete) {
                        callback.onPullComplete();
                    } else {
                        callback.onPullCancel();
                    }
                }
            }
        });
        animator.start();
    }

    /** True when a view under the point can still scroll its content up. */
    private static boolean canChildScrollUp(View view, float x, float y) {
        // Direction -1 asks whether the view can scroll toward its top.
        if (view != null && view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks from the last child, the one drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    // The point is moved into the child's coordinates by subtracting its left and
                    // top and adding its scroll offset.
                    if (canChildScrollUp(child, x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
