/*
 * Blocks user swipes between pages by refusing touch handling while pagingEnabled is false; paging
 * starts enabled and the two setters switch it.
 */
package gartavio.library.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still pages while it is off.
 */
public class GartavioViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public GartavioViewPager(Context context) {
        super(context);
    }

    public GartavioViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled() {
        pagingEnabled = true;
    }

    public void setPagingDisabled() {
        pagingEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False here leaves the touches with the children, and false from onTouchEvent means the
        // pager itself never drags.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
