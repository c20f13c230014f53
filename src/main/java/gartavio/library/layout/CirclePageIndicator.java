/*
 * Draws one dot per adapter page and fills the dot at currentPage. setViewPager subscribes to the
 * pager and reads its current item; onPageSelected then updates currentPage and redraws, while
 * setCurrentItem moves the pager and the dots together. The page count is read from the adapter at
 * measure and draw time, so a pager without an adapter shows no dots and takes only its padding
 * plus one dot's height.
 */
package gartavio.library.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. It follows the
 * pager by listening to its page changes; onPageSelected may also be called directly.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int NORMAL_COLOR = 0x80FFFFFF;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius and spacing in pixels, fixed at construction from 3 dp and 6 dp; at density 2
     * that gives 6 px and 12 px.
     */
    private final float radius;
    private final float gap;

    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 6 * density;
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(SELECTED_COLOR);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(NORMAL_COLOR);
    }

    public void setViewPager(ViewPager pager) {
        // Passing the same pager again does nothing, so its listener is never added twice.
        if (viewPager == pager)
            return;
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The width depends on the page count, so the view is measured again as well as redrawn.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null)
            viewPager.setCurrentItem(item);
        // Set even without a pager, so the filled dot still moves; with one, the pager's
        // onPageSelected callback may set the same value again.
        currentPage = item;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private int getPageCount() {
        if (viewPager == null)
            return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Dot diameters plus the gaps between them: 4 pages with radius 6 and gap 12 give 4 * 12 +
        // 3 * 12 = 84 px.
        float dotsWidth = count == 0 ? 0 : count * 2 * radius + (count - 1) * gap;
        int width = (int) Math.ceil(dotsWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
            return;

        float dotsWidth = count * 2 * radius + (count - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the row inside the padded area and starts one radius in from the row's left
        // edge; each step moves one diameter plus a gap to the next centre.
        float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == currentPage ? selectedPaint : normalPaint);
            x += 2 * radius + gap;
        }
    }
}
