// Stand-in for list-visibility-utils' ItemsPositionGetter (library not served), with the header
// members the app added: getZero() is the number of header rows before the first list item.
package com.volokh.danylo.visibility_utils.scroll_utils;

import android.view.View;

public interface ItemsPositionGetter {

    View getChildAt(int index);

    int indexOfChild(View view);

    int getChildCount();

    int getLastVisiblePosition();

    int getFirstVisiblePosition();

    int getZero();

    void setHeaderCount(int value);
}
