// Stand-in for android-spinnerwheel's NumericWheelAdapter (library not served): items minValue to
// maxValue, each shown in the item layout's text view.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private int itemResource;
    private int itemTextResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    /**
     * A new view for the item at index: the item layout, or a centred TextView without one.
     */
    public View getItem(int index, ViewGroup parent) {
        View view;
        TextView textView;
        if (itemResource != 0) {
            view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            textView = (TextView) (itemTextResource != 0 ? view.findViewById(itemTextResource) : view);
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            view = textView;
        }
        // Any index is shown as minValue + index, even outside the items; the library's adapter
        // returns null for an index outside 0 to getItemsCount() - 1.
        textView.setText(String.valueOf(minValue + index));
        return view;
    }
}
