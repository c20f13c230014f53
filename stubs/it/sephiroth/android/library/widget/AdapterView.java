// Stand-in for HListView's AdapterView (it.sephiroth.android.library.widget, library not served):
// the horizontally scrolling base of HListView and its item click listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract T getAdapter();

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // Past the count this gives null; the library, like Android, passes it to getItem.
        return adapter == null || position < 0 || position >= adapter.getCount() ? null : adapter.getItem(position);
    }
}
