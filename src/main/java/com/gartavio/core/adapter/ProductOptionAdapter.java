/*
 * Shows each string as one row whose tvOption text view holds it. Each row view is inflated from
 * list_item_product_option only the first time; after that, recycled views are reused.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartavio.lovely.R;

import java.util.ArrayList;

public class ProductOptionAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;

    private class OptionHolder {
        TextView label;
    }

    public ProductOptionAdapter(Context context, int layout, ArrayList<String> objects) {
        super(context, layout, objects);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OptionHolder itemHolder;
        String productOption = getItem(position);
        // On first inflation the text view is found once and saved in the view's tag. Recycled
        // views read it back, which skips findViewById.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.list_item_product_option, parent, false);
            itemHolder = new OptionHolder();
            itemHolder.label = (TextView) convertView.findViewById(R.id.tvOption);
            convertView.setTag(itemHolder);
        }else{
            itemHolder = (OptionHolder) convertView.getTag();
        }
        itemHolder.label.setText(productOption);
        return convertView;
    }
}
