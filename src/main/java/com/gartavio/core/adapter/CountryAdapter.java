/*
 * Backs a spinner of Country entries: the closed spinner shows the selected country's p_code in
 * the layout passed to the constructor, and each open drop-down row shows the country name in a
 * fixed layout. getView stores its label lookup in the view's tag so it is done once per view.
 * getDropDownView looks its TextView up again on every call.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartavio.core.models.Country;
import com.gartavio.lovely.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

    private final LayoutInflater inflater;
    private final int layoutResId;

    /**
     * An ArrayAdapter whose drop-down views use a separate fixed layout.
     *
     * @param layoutResId  The layout of spinner header view
     */
    public CountryAdapter(Context context, int layoutResId, List<Country> objects) {
        super(context, layoutResId, objects);
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder;

        Country country = getItem(position);

        // A new view gets a holder stored in its tag, so a reused view can skip findViewById. Any
        // view passed back here must therefore have come from this branch.
        if (convertView == null) {
            convertView =  inflater.inflate(layoutResId, parent, false);
            holder = new DropDownViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.tvOption);
            convertView.setTag(holder);
        } else {
            holder = (DropDownViewHolder)convertView.getTag();
        }

        holder.label.setText(country.getP_code());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Country country = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_dropdown_item_default, parent, false);
        }

        // The fixed drop-down layout must contain android.R.id.text1, or tv is null when the name
        // is set.
        TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
        tv.setText(country.getName());
        return convertView;
    }

    private class DropDownViewHolder {
        TextView label;
    }
}
