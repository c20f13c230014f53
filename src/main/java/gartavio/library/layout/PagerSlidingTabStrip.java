/*
 * Keeps one TextView tab per adapter page inside a horizontal LinearLayout that this view scrolls.
 * setViewPager attaches an internal page listener and rebuilds the tabs. That listener records
 * position and offset during a swipe, scrolls the strip and redraws the bar, marks the selected
 * tab, snaps to the pager's current item when scrolling stops, and forwards each callback to the
 * delegate. Tabs are built only in setViewPager, so adapter changes made later appear only after
 * it is called again.
 */
package gartavio.library.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrolling row of tabs, one per page title of a ViewPager, with a bar under the current tab
 * that follows the pager as it scrolls. Tapping a tab opens its page. The pager's page changes
 * are passed on to the listener given to setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar height and each tab's side padding, in pixels, from 2 dp and 16 dp.
     */
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private Typeface typeface;
    private int typefaceStyle = Typeface.NORMAL;

    /**
     * The page and the fraction of the way toward the next one, shared by the page listener and
     * onDraw to place the bar; 2 and 0.5 mean halfway from tab 2 to tab 3.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            updateSelectedTab(position);
            if (delegate != null) delegate.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // At rest the offset is zeroed and the position is read again from the pager, so
                // the bar settles exactly under the current tab even if the last scroll event left
                // a fraction.
                currentPosition = pager.getCurrentItem();
                currentOffset = 0f;
                scrollToTab(currentPosition, 0f);
                invalidate();
            }
            if (delegate != null) delegate.onPageScrollStateChanged(state);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to at least the strip's width so the weighted tabs can share spare
        // room; willNotDraw is cleared because onDraw must run to paint the bar.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(2);
        tabPadding = dp(16);
    }

    public void setViewPager(ViewPager pager) {
        // The old pager's listener is removed so that pager no longer drives this strip; the new
        // pager must not be null.
        if (this.pager != null)
            this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        buildTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        // Applied to the existing tabs now, and stored for tabs built later.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface, style);
        }
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A final copy per loop pass, so each click listener opens its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            if (typeface != null) tab.setTypeface(typeface, typefaceStyle);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Equal shares of any room left when the tabs are narrower than the strip.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        updateSelectedTab(currentPosition);
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null)
            return;
        // Moves the scroll target along the tab by the swipe fraction: a tab at left 300 with
        // width 200 and offset 0.25 gives 350, then 150 after the shift below.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        // Keeps the current tab about a tab's width from the left edge once the strip scrolls.
        if (position > 0 || offset > 0)
            x -= tab.getWidth();
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null)
            return;

        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (currentOffset > 0f && next != null) {
            // Both edges move toward the next tab, so the bar stretches or shrinks when tabs
            // differ in width: a left edge going from 0 to 120 sits at 60 at offset 0.5.
            left = left + currentOffset * (next.getLeft() - left);
            right = right + currentOffset * (next.getRight() - right);
        }
        // The bar takes the colour of the tab text.
        indicatorPaint.setColor(((TextView) tab).getCurrentTextColor());
        int height = getHeight();
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, so 2 dp at density 1.5 gives 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
