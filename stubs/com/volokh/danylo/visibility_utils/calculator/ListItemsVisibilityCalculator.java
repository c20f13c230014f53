// Stand-in for list-visibility-utils' ListItemsVisibilityCalculator (library not served), with the
// members the app added: setActive(), setActive(int, View) and clear().
package com.volokh.danylo.visibility_utils.calculator;

import android.view.View;

import com.volokh.danylo.visibility_utils.scroll_utils.ItemsPositionGetter;

public interface ListItemsVisibilityCalculator {

    void onScroll(ItemsPositionGetter itemsPositionGetter, int firstVisibleItem, int visibleItemCount, int scrollState);

    void onScrollStateIdle(ItemsPositionGetter itemsPositionGetter, int firstVisiblePosition, int lastVisiblePosition);

    /**
     * Activates the current item again, e.g. after its playback was stopped.
     */
    void setActive();

    /**
     * Records the item at listPosition, shown in view, as the current one without activating it.
     */
    void setActive(int listPosition, View view);

    /**
     * Forgets the current item.
     */
    void clear();
}
