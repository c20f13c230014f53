/*
 * Adds up the measured height of every adapter row, the dividers between them and the list's
 * vertical padding, and sets that total as the ListView's layout height.
 */
package gartavio.library.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView that sits inside a ScrollView to the full height of its rows, so every row is
 * shown and the outer view does the scrolling.
 */
public class ListViewHelper {

    /**
     * Measures every row the adapter gives now; call again after the data changes.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int contentWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        // Before the list is laid out its width is 0, so the rows are then measured with no width
        // limit.
        int widthSpec = contentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null convert view makes the adapter build a fresh row for each position.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        // Example: three 40 px rows, a 2 px divider and 8 px padding top and bottom give 120 + 4 +
        // 16 = 140.
        if (count > 1)
            totalHeight += listView.getDividerHeight() * (count - 1);
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Without layout params, the list gets full width.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
        } else {
            params.height = totalHeight;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
