// Stand-in for HListView (it.sephiroth.android.library.widget, library not served): a horizontal
// list that fills a row of views from a ListAdapter inside a HorizontalScrollView and refills it
// when the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout row;
    private ListAdapter adapter;
    private OnItemClickListener onItemClickListener;
    // View type of each child of row, so a refill can reuse a child of the same type.
    private final List<Integer> childTypes = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        row.removeAllViews();
        childTypes.clear();
        fill();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * This list has no header or footer views, so there is nothing to divide.
     */
    public void setHeaderDividersEnabled(boolean enabled) {
    }

    public void setFooterDividersEnabled(boolean enabled) {
    }

    /**
     * Scrolls so the item at position starts at the left edge.
     */
    public void setSelection(int position) {
        View child = row.getChildAt(position);
        // Before layout getLeft is 0, so this stays at the start, unlike HListView, which applies
        // the selection at layout.
        scrollTo(child == null ? 0 : child.getLeft(), 0);
    }

    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            oldViews.add(row.getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<>(childTypes);
        row.removeAllViews();
        childTypes.clear();

        // Makes a view for every item, unlike HListView, which makes and recycles views only for
        // items on screen.
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            View convertView = i < oldViews.size() && oldTypes.get(i) == type ? oldViews.get(i) : null;
            View child = adapter.getView(i, convertView, row);
            final int position = i;
            // Replaces any click listener the adapter set; in HListView that listener would take
            // the click instead of onItemClick.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(HListView.this, view, position, adapter.getItemId(position));
                    }
                }
            });
            row.addView(child);
            childTypes.add(type);
        }
    }
}
