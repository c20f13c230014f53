/*
 * Displays a read-only list of exchange requests, binding each entry's request date, amount and
 * status into the three text views of a RecyclerView row. The list is held by reference, so the
 * caller changes it and notifies the adapter.
 */
package com.gartavio.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.models.orderModel.ExchangeHistory;
import com.gartavio.lovely.R;

import java.util.List;

public class ExchangeHistoryAdapter extends RecyclerView.Adapter<ExchangeHistoryAdapter.ExchangeHistoryViewHolder> {
    List<ExchangeHistory> histories;

    public ExchangeHistoryAdapter(List<ExchangeHistory> exchangeHistories) {
        this.histories = exchangeHistories;
    }

    @Override
    public ExchangeHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_exchange_history, parent, false);

        return new ExchangeHistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ExchangeHistoryViewHolder holder, int position) {
        // Rows get no click handling; binding only sets text.
        final ExchangeHistory history = histories.get(position);

        holder.tvDate.setText(history.getDate_requested());
        holder.tvAmount.setText(history.getAmount());
        holder.tvStatus.setText(history.getStatus());
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    /**
     * The three text views are looked up once per inflated row, so binding does no view searches.
     */
    class ExchangeHistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDate;
        public TextView tvAmount;
        public TextView tvStatus;

        public ExchangeHistoryViewHolder(View view) {
            super(view);

            tvDate = (TextView)view.findViewById(R.id.tvDate);
            tvAmount = (TextView)view.findViewById(R.id.tvAmount);
            tvStatus = (TextView)view.findViewById(R.id.tvStatus);
        }
    }
}
