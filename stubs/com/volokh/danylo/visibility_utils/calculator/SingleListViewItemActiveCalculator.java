// Stand-in for list-visibility-utils' SingleListViewItemActiveCalculator (library not served): keeps
// one item of the list active, the most visible one. List position = adapter position - getZero().
package com.volokh.danylo.visibility_utils.calculator;

import android.view.View;

import com.volokh.danylo.visibility_utils.items.ListItem;
import com.volokh.danylo.visibility_utils.scroll_utils.ItemsPositionGetter;

import java.util.List;

public class SingleListViewItemActiveCalculator implements ListItemsVisibilityCalculator {

    // While scrolling, the current item keeps playing until less than this much of it is visible.
    private static final int KEEP_ACTIVE_PERCENTS = 70;

    private final DefaultSingleItemCalculatorCallback callback;
    private final List<? extends ListItem> listItems;

    private int currentPosition = -1;
    private View currentView;

    public SingleListViewItemActiveCalculator(DefaultSingleItemCalculatorCallback callback, List<? extends ListItem> listItems) {
        this.callback = callback;
        this.listItems = listItems;
    }

    @Override
    public void onScroll(ItemsPositionGetter itemsPositionGetter, int firstVisibleItem, int visibleItemCount, int scrollState) {
        // Unlike the library's calculator, which tracks the scroll direction while scrolling and
        // moves activation to the neighbouring item ahead once the current one falls below the
        // threshold, this stub ignores direction and scrollState and activates the most visible
        // item anywhere in the visible range.
        if (hasCurrent() && itemsPositionGetter.indexOfChild(currentView) >= 0
                && listItems.get(currentPosition).getVisibilityPercents(currentView) >= KEEP_ACTIVE_PERCENTS) {
            return;
        }
        activateMostVisible(itemsPositionGetter, firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
    }

    @Override
    public void onScrollStateIdle(ItemsPositionGetter itemsPositionGetter, int firstVisiblePosition, int lastVisiblePosition) {
        activateMostVisible(itemsPositionGetter, firstVisiblePosition, lastVisiblePosition);
    }

    @Override
    public void setActive() {
        if (hasCurrent()) {
            callback.activateNewCurrentItem(listItems.get(currentPosition), currentView, currentPosition);
        }
    }

    @Override
    public void setActive(int listPosition, View view) {
        currentPosition = listPosition;
        currentView = view;
    }

    @Override
    public void clear() {
        currentPosition = -1;
        currentView = null;
    }

    private boolean hasCurrent() {
        return currentPosition >= 0 && currentPosition < listItems.size() && currentView != null;
    }

    /**
     * Among the adapter positions from..to that have a child view, finds the item with the highest
     * visibility and makes it the current one; with none visible, the current item is deactivated.
     */
    private void activateMostVisible(ItemsPositionGetter itemsPositionGetter, int from, int to) {
        int firstVisible = itemsPositionGetter.getFirstVisiblePosition();
        int childCount = itemsPositionGetter.getChildCount();
        int headerCount = itemsPositionGetter.getZero();

        int bestPosition = -1;
        View bestView = null;
        int bestPercents = 0;
        for (int adapterPosition = Math.max(from, firstVisible); adapterPosition <= to; adapterPosition++) {
            int childIndex = adapterPosition - firstVisible;
            if (childIndex < 0 || childIndex >= childCount) {
                break;
            }
            int listPosition = adapterPosition - headerCount;
            if (listPosition < 0 || listPosition >= listItems.size()) {
                continue;
            }
            View view = itemsPositionGetter.getChildAt(childIndex);
            int percents = listItems.get(listPosition).getVisibilityPercents(view);
            if (percents > bestPercents) {
                bestPercents = percents;
                bestPosition = listPosition;
                bestView = view;
            }
        }

        if (bestPosition == currentPosition && bestView == currentView) {
            return;
        }
        if (hasCurrent()) {
            callback.deactivateCurrentItem(listItems.get(currentPosition), currentView, currentPosition);
        }
        currentPosition = bestPosition;
        currentView = bestView;
        if (bestPosition >= 0) {
            callback.activateNewCurrentItem(listItems.get(bestPosition), bestView, bestPosition);
        }
    }
}
