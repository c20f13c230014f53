/*
 * Binds ReturnData records into list_item_account_cancel rows, showing return id, a formatted
 * order id, first name, status, two dates, product and total. Each row's text views are cached in
 * a holder stored in the view's tag, so a recycled row only has its text replaced.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartavio.core.models.returnModel.ReturnData;
import com.gartavio.lovely.R;

import java.util.List;

public class CancelAdapter extends ArrayAdapter<ReturnData> {
    private final LayoutInflater inflater;
    private final Resources resources;

    public CancelAdapter(Context context, List<ReturnData> list) {
        // Rows from getView inflate list_item_account_cancel; the layout given here is what
        // ArrayAdapter's own views, such as its drop-down view, fall back to.
        super(context, R.layout.list_item_account_order, list);
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CancelViewHolder holder;
        final ReturnData cancelItem = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_account_cancel, parent, false);
            holder = new CancelViewHolder();

            holder.tvCancelId = (TextView) convertView.findViewById(R.id.tvCancelId);
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.tvDate_Added = (TextView) convertView.findViewById(R.id.tvDate_Added);
            holder.tvDate_Cancel = (TextView) convertView.findViewById(R.id.tvDate_Cancel);
            holder.tvProductCnt = (TextView) convertView.findViewById(R.id.tvProductCnt);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);

            convertView.setTag(holder);
        } else {
            holder = (CancelViewHolder) convertView.getTag();
        }

        holder.tvCancelId.setText(cancelItem.return_id);
        // The order id is inserted into the resource's format pattern with String.format.
        holder.tvOrderId.setText(String.format(getContext().getString(R.string.list_item_account_cancel_order_id), cancelItem.order_id));
        holder.tvName.setText(cancelItem.firstname);
        holder.tvStatus.setText(cancelItem.status);
        // The ordered date fills the "added" view, and the return's own date_added fills the
        // cancel-date view.
        holder.tvDate_Added.setText(cancelItem.date_ordered);
        holder.tvDate_Cancel.setText(cancelItem.date_added);
        holder.tvProductCnt.setText(cancelItem.product);
        holder.tvTotal.setText(cancelItem.total);

        return convertView;
    }

    /**
     * Holds the eight text views found once per inflated row.
     */
    private class CancelViewHolder {
        public TextView tvCancelId, tvOrderId, tvName, tvStatus, tvDate_Added, tvDate_Cancel, tvProductCnt, tvTotal;
    }
}
