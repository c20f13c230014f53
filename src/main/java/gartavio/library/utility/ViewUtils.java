/*
 * Forwards list sizing to ListViewHelper, so both names size the list the same way.
 */
package gartavio.library.utility;

import android.widget.ListView;

/**
 * View helpers; the list sizing is the one in ListViewHelper.
 */
public class ViewUtils {

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListViewHelper.setListViewHeightBasedOnChildren(listView);
    }
}
