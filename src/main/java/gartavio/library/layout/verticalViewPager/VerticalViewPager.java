/*
 * Fixes DirectionalViewPager to vertical paging in both constructors, and can drop all touch
 * handling once setPagingDisabled is called.
 */
package gartavio.library.layout.verticalViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A DirectionalViewPager fixed to vertical paging, whose swiping can be switched off.
 */
public class VerticalViewPager extends DirectionalViewPager {

    /**
     * The pager's page callbacks under this class's name; set with setOnPageChangeListener.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        @Override
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        @Override
        void onPageSelected(int position);

        @Override
        void onPageScrollStateChanged(int state);
    }

    /**
     * Cleared by setPagingDisabled. While false, both touch overrides return false without
     * reaching the pager, so no swipe is seen and the event's position is left as it was.
     */
    private boolean pagingEnabled = true;

    public VerticalViewPager(Context context) {
        super(context);
        // 1 is DirectionalViewPager's vertical value.
        setOrientation(1);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(1);
    }

    public void setPagingDisabled() {
        pagingEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
