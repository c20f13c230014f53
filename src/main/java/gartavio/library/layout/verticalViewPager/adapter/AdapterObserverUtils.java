/*
 * Registers a DataSetObserver on a PagerAdapter so the observer hears of the adapter's data
 * changes.
 */
package gartavio.library.layout.verticalViewPager.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

public final class AdapterObserverUtils {

    public static void setDataSetObserver(PagerAdapter adapter, DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }
}
