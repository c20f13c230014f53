// Stand-in for list-visibility-utils' ListItem (library not served): a list row that can tell how
// visible its view is and be made active or inactive.
package com.volokh.danylo.visibility_utils.items;

import android.view.View;

public interface ListItem {

    /**
     * 0 to 100: how much of the given view is on screen.
     */
    int getVisibilityPercents(View view);

    void setActive(View newActiveView, int newActiveViewPosition);

    void deactivate(View currentView, int position);
}
