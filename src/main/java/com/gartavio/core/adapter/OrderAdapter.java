/*
 * Shows account orders as list rows, one per OrderInfo.OrderItem, using the
 * list_item_account_order layout. getView inflates a row only when no recycled view is offered. It
 * keeps the row's six TextViews in a holder stored as the view's tag. It then fills every field
 * from the item at that position, so a reused row never keeps text from its previous order.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartavio.core.models.orderModel.OrderInfo;
import com.gartavio.lovely.R;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<OrderInfo.OrderItem> {
    private final Resources resources;
    private final LayoutInflater inflater;

    public OrderAdapter(Context context, List<OrderInfo.OrderItem> orders) {
        super(context, R.layout.list_item_account_order, orders);

        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OrderInfo.OrderItem order = getItem(position);

        OrderViewHolder holder;
        // A null convertView means no row is available for reuse. Otherwise its tag already holds
        // the holder built here, so the findViewById lookups run once per inflated row, not once
        // per bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_account_order, parent, false);

            holder = new OrderViewHolder();
            holder.tvOrderId = (TextView) convertView.findViewById(R.id.tvOrderId);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.tvDate_Added = (TextView) convertView.findViewById(R.id.tvDate_Added);
            holder.tvProductCnt = (TextView) convertView.findViewById(R.id.tvProductCnt);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);

            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        holder.tvOrderId.setText(order.order_id);
        holder.tvName.setText(order.name);
        holder.tvStatus.setText(order.status);
        holder.tvDate_Added.setText(order.date_added);
        // An order with exactly one product shows only that product's name. Any other count goes
        // through the formatted string with the name and the number of remaining products; for
        // example, products 3 passes "2".
        if ( order.products == 1) {
            holder.tvProductCnt.setText(order.product_name);
        } else {
            holder.tvProductCnt.setText(String.format(getContext().getString(R.string.account_order_adapter_product_cnt), order.product_name, String.valueOf((order.products - 1))));
        }
        holder.tvTotal.setText(order.total);

        return convertView;
    }

    private class OrderViewHolder {
        public TextView tvOrderId;
        public TextView tvName;
        public TextView tvStatus;
        public TextView tvDate_Added;
        public TextView tvProductCnt;
        public TextView tvTotal;
    }
}
