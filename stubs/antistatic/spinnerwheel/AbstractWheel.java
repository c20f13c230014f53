// Stand-in for android-spinnerwheel's AbstractWheel (library not served): the adapter, current item
// and scrolling listeners of a wheel; WheelHorizontalView lays it out and scrolls it.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

public abstract class AbstractWheel extends ViewGroup {

    protected NumericWheelAdapter viewAdapter;
    protected int currentItem;
    protected int visibleItems = 5;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    /**
     * Makes one child view per item.
     */
    public void setViewAdapter(NumericWheelAdapter adapter) {
        viewAdapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            addView(adapter.getItem(i, this));
        }
        setCurrentItem(currentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to the item at once, kept within the adapter's items.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        // An index outside the items is clamped to the nearest end here, unlike the library's
        // non-cyclic wheel, which leaves the current item unchanged.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        onCurrentItemSet();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    protected int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    protected abstract void onCurrentItemSet();

    protected void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
