/*
 * Lets a ViewPager page up and down as well as sideways. setOrientation sets a flag, a page
 * transformer and the overscroll mode. While the flag is set, both touch overrides pass each
 * event's position through swapXY before the pager's own gesture handling sees it, so a vertical
 * drag drives the pager's horizontal scrolling. The transformer then draws each page in the
 * vertical slot that matches its horizontal one.
 */
package gartavio.library.layout.verticalViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages either sideways (the default) or up and down. Vertical paging hands the
 * pager touches with x and y swapped, and a page transformer moves each page from its sideways
 * slot to the matching slot below or above.
 */
public class DirectionalViewPager extends ViewPager {

    private static final int VERTICAL = 1;

    /**
     * Read on every touch; while false, events pass through untouched and the pager acts as a
     * plain ViewPager.
     */
    private boolean vertical = false;

    /**
     * position is the page's offset in pages from the current one. At 1 the next page is pulled
     * back a full width over the visible slot and pushed a full height down, so it sits below; at
     * 0 both translations are 0.
     */
    private final PageTransformer verticalTransformer = new PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    };

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1 pages vertically; any other value pages horizontally.
     */
    public void setOrientation(int orientation) {
        vertical = orientation == VERTICAL;
        if (vertical) {
            setPageTransformer(false, verticalTransformer);
            // The sideways edge glow makes no sense when paging vertically.
            setOverScrollMode(OVER_SCROLL_NEVER);
        } else {
            setPageTransformer(false, null);
            // Pages keep the translations the transformer last gave them, so without this reset
            // they would stay shifted after switching back.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
            setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
    }

    /**
     * Maps the event's position so that a vertical move reads as a horizontal one, and back again
     * when called a second time.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // A zero size would divide by zero, so before layout the event passes through unchanged.
        // In a 1080x1920 pager a touch at (270, 1440) becomes (810, 480), and a second call gives
        // (270, 1440) back.
        if (width > 0 && height > 0) {
            float newX = ev.getY() / height * width;
            float newY = ev.getX() / width * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!vertical)
            return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Children that get the event must see the real position.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!vertical)
            return super.onTouchEvent(ev);
        return super.onTouchEvent(swapXY(ev));
    }
}
