// Stand-in for android-spinnerwheel's WheelHorizontalView (library not served): the items side by
// side, visibleItems across, the current one in the middle. Dragging or flinging scrolls it, and it
// snaps to the nearest item, which becomes the current one. Disabled, it ignores touches.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

public class WheelHorizontalView extends AbstractWheel {

    private static final int SNAP_DURATION_MS = 200;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    // dragging: a finger moves the wheel; scrolling: between onScrollingStarted and onScrollingFinished;
    // snapping: the last step, moving onto the nearest item.
    private boolean dragging;
    private boolean scrolling;
    private boolean snapping;

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            settle();
        }
    };

    public WheelHorizontalView(Context context) {
        this(context, null);
    }

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private int itemWidth() {
        return Math.max(1, getWidth() / visibleItems);
    }

    // The scroll offset that puts the item in the middle.
    private int scrollXFor(int index) {
        int itemWidth = itemWidth();
        return index * itemWidth - (getWidth() - itemWidth) / 2;
    }

    private int nearestItem() {
        int itemWidth = itemWidth();
        int index = Math.round((getScrollX() + (getWidth() - itemWidth) / 2f) / itemWidth);
        return Math.max(0, Math.min(index, getItemsCount() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(1, width / visibleItems), MeasureSpec.EXACTLY);
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(maxChildHeight, heightSize);
        } else {
            height = maxChildHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemWidth = itemWidth();
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(i * itemWidth, top, (i + 1) * itemWidth, top + child.getMeasuredHeight());
        }
        if (!scrolling) {
            scrollTo(scrollXFor(currentItem), 0);
        }
    }

    @Override
    protected void onCurrentItemSet() {
        scroller.forceFinished(true);
        removeCallbacks(settleStep);
        dragging = false;
        scrolling = false;
        snapping = false;
        if (getWidth() > 0) {
            scrollTo(scrollXFor(currentItem), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The item views only show numbers; the wheel takes all touches.
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(settleStep);
                downX = event.getX();
                lastX = downX;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // Caught while still moving: the finger holds it.
                if (scrolling) {
                    dragging = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    scrolling = true;
                    notifyScrollingStarted();
                }
                if (dragging) {
                    int minScroll = scrollXFor(0);
                    int maxScroll = scrollXFor(getItemsCount() - 1);
                    int target = getScrollX() + (int) (lastX - x);
                    scrollTo(Math.max(minScroll, Math.min(target, maxScroll)), 0);
                }
                lastX = x;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                        snapping = false;
                        scroller.fling(getScrollX(), 0, -velocity, 0,
                                scrollXFor(0), scrollXFor(getItemsCount() - 1), 0, 0);
                        postOnAnimation(settleStep);
                    } else {
                        startSnap();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void startSnap() {
        snapping = true;
        scroller.startScroll(getScrollX(), 0, scrollXFor(nearestItem()) - getScrollX(), 0, SNAP_DURATION_MS);
        postOnAnimation(settleStep);
    }

    // One animation frame of a fling or snap; the end of the snap finishes the scroll.
    private void settle() {
        if (!scrolling || dragging) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postOnAnimation(settleStep);
            return;
        }
        if (!snapping) {
            startSnap();
            return;
        }
        snapping = false;
        scrolling = false;
        // The current item changes only here, when the snap ends; the library's wheel updates it
        // while dragging as items pass the middle, so getCurrentItem() read mid-scroll differs.
        currentItem = nearestItem();
        scrollTo(scrollXFor(currentItem), 0);
        notifyScrollingFinished();
    }
}
