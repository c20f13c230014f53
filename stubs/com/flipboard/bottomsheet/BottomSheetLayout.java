// Stand-in for flipboard bottomsheet's BottomSheetLayout (library not served): a FrameLayout whose
// first child is the content; a sheet view slides up from the bottom over it, can be dragged
// between its peeked and full height, and is dismissed by dragging it down or tapping above it.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    private static final long ANIMATION_DURATION = 200;
    private static final float MAX_DIM_ALPHA = 0.7f;

    private final List<OnSheetDismissedListener> dismissListeners = new ArrayList<>();
    private ViewTransformer defaultViewTransformer;
    private ViewTransformer sheetViewTransformer;
    private OnSheetDismissedListener sheetDismissListener;
    // Negative until set: the sheet then peeks at half the layout height.
    private float peekSheetTranslation = -1;
    private boolean shouldDimContentView = true;

    private View sheetView;
    private View dimView;
    // Visible height of the sheet in pixels.
    private float sheetTranslation;
    private boolean pendingShow;
    private boolean dismissing;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downY;
    private float downTranslation;
    private boolean touchOutside;
    private boolean dragging;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.add(listener);
    }

    /**
     * Used for sheets shown without a transformer of their own; null removes it.
     */
    public void setDefaultViewTransformer(ViewTransformer transformer) {
        defaultViewTransformer = transformer;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    /**
     * Adds view as the sheet and slides it up to the peek height. A sheet already showing is
     * removed first.
     */
    public void showWithSheetView(View view, ViewTransformer transformer, OnSheetDismissedListener onDismissed) {
        if (sheetView != null) {
            // The old sheet is removed at once and its listeners run now, whereas the library
            // slides it away before showing the new one.
            removeSheet();
        }
        sheetViewTransformer = transformer;
        sheetDismissListener = onDismissed;

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sheetView = view;
        sheetTranslation = 0;
        // Kept below the bottom edge until the first layout measures it.
        view.setTranslationY(getHeight());
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pendingShow = true;
        requestLayout();
    }

    /**
     * Slides the sheet down, removes it and tells the listeners.
     */
    public void dismissSheet() {
        if (sheetView == null || dismissing) {
            return;
        }
        dismissing = true;
        pendingShow = false;
        animateTo(0, new Runnable() {
            @Override
            public void run() {
                removeSheet();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView == null) {
            return;
        }
        if (pendingShow) {
            pendingShow = false;
            animateTo(getPeekSheetTranslation(), null);
        } else {
            // Keeps the visible height when the sheet's own height changes.
            sheetView.setTranslationY(sheetView.getHeight() - sheetTranslation);
        }
    }

    private float getMaxSheetTranslation() {
        return sheetView == null ? 0 : Math.min(sheetView.getHeight(), getHeight());
    }

    private float getPeekSheetTranslation() {
        float peek = peekSheetTranslation >= 0 ? peekSheetTranslation : getHeight() / 2f;
        return Math.min(peek, getMaxSheetTranslation());
    }

    private View getContentView() {
        return getChildAt(0);
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView == null) {
            return;
        }
        float max = getMaxSheetTranslation();
        sheetView.setTranslationY(sheetView.getHeight() - translation);
        if (dimView != null) {
            dimView.setAlpha(shouldDimContentView && max > 0 ? MAX_DIM_ALPHA * translation / max : 0f);
        }
        ViewTransformer transformer = sheetViewTransformer != null ? sheetViewTransformer : defaultViewTransformer;
        if (transformer != null) {
            transformer.transformView(translation, max, getPeekSheetTranslation(), this, getContentView());
        }
    }

    private void animateTo(float target, final Runnable onEnd) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    private void removeSheet() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        OnSheetDismissedListener ownListener = sheetDismissListener;
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
        sheetViewTransformer = null;
        sheetDismissListener = null;
        sheetTranslation = 0;
        dismissing = false;
        pendingShow = false;

        if (ownListener != null) {
            ownListener.onDismissed(this);
        }
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissListeners)) {
            listener.onDismissed(this);
        }
    }

    // touch: drag the sheet, tap above it to dismiss

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sheetView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downTranslation = sheetTranslation;
                dragging = false;
                touchOutside = ev.getY() < getHeight() - sheetTranslation;
                return touchOutside;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !touchOutside && startsDrag(ev)) {
                    beginDrag(ev);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (sheetView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (touchOutside) {
                    break;
                }
                if (!dragging && startsDrag(ev)) {
                    beginDrag(ev);
                }
                if (dragging) {
                    float translation = downTranslation - (ev.getY() - downY);
                    setSheetTranslation(Math.max(0, Math.min(translation, getMaxSheetTranslation())));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchOutside) {
                    if (ev.getY() < getHeight() - sheetTranslation) {
                        dismissSheet();
                    }
                } else if (dragging) {
                    settle();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void beginDrag(MotionEvent ev) {
        dragging = true;
        downY = ev.getY();
        downTranslation = sheetTranslation;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Up drags the sheet while it is not fully shown; down drags it once its content under the
     * finger is scrolled to the top.
     */
    private boolean startsDrag(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || dismissing) {
            return false;
        }
        if (dy < 0) {
            return sheetTranslation < getMaxSheetTranslation();
        }
        return !canScrollUp(sheetView, ev.getX() - sheetView.getX(), ev.getY() - sheetView.getY());
    }

    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x >= child.getX() && x < child.getX() + child.getWidth()
                        && y >= child.getY() && y < child.getY() + child.getHeight()) {
                    return canScrollUp(child, x - child.getX(), y - child.getY());
                }
            }
        }
        return false;
    }

    private void settle() {
        // The resting height is chosen by position alone, while the library's layout also weighs
        // fling velocity, which this stub does not track.
        float peek = getPeekSheetTranslation();
        float max = getMaxSheetTranslation();
        if (sheetTranslation < peek / 2) {
            dismissSheet();
        } else if (sheetTranslation > (peek + max) / 2) {
            animateTo(max, null);
        } else {
            animateTo(peek, null);
        }
    }
}
