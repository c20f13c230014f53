/*
 * Lists bean-to-cash exchange options from a caller-supplied list, showing each option's cash and
 * bean amounts and passing the tapped option to a BeanToCashListener. The adapter keeps the
 * caller's list object itself, so changes to it must be followed by the adapter's notify calls.
 */
package com.gartavio.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.models.rewardModel.BeanToCash;
import com.gartavio.lovely.R;

import java.util.List;

public class BeanToCashAdapter extends RecyclerView.Adapter<BeanToCashAdapter.BeanToCashHolder> {
    List<BeanToCash> beanToCashList;

    BeanToCashListener listener;

    public BeanToCashAdapter(List<BeanToCash> beanToCashList) {
        this.beanToCashList = beanToCashList;
    }

    @Override
    public BeanToCashHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bean_to_cash, parent, false);
        return new BeanToCashHolder(view);
    }

    @Override
    public void onBindViewHolder(BeanToCashHolder holder, int position) {

        // Fetched per position and captured by the click handler, so a tap reports the option
        // shown in this row.
        final BeanToCash beanToCash = beanToCashList.get(position);

        holder.tvAmt.setText(beanToCash.getCash_unit());
        holder.tvBeans.setText(beanToCash.getBean_unit());
        // Only the beans area responds to taps. The listener is checked when a tap happens, so it
        // may be set after binding; if none is set, taps do nothing.
        holder.llBeans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.exchange(beanToCash);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, which must agree with the list that onBindViewHolder indexes
        // into.
        return beanToCashList.size();
    }

    public void setBeanToCashListener(BeanToCashListener beanToCashListener) {
        this.listener = beanToCashListener;
    }

    /**
     * Looks up the row's amount label, bean label and clickable beans container once, when the
     * holder is created.
     */
    class BeanToCashHolder extends RecyclerView.ViewHolder {
        public TextView tvAmt;
        public LinearLayout llBeans;
        public TextView tvBeans;

        public BeanToCashHolder(View view) {
            super(view);
            tvAmt = (TextView) view.findViewById(R.id.tvAmt);
            llBeans = (LinearLayout) view.findViewById(R.id.llBeans);
            tvBeans = (TextView) view.findViewById(R.id.tvBeans);

        }
    }

    public interface BeanToCashListener {
        void exchange(BeanToCash beanToCash);
    }
}
