/*
 * Lists diamond packages, each showing its price and diamond amount, and passes a tapped package
 * to an ExchangeListener. The listener is set through setBeanToCashListener and read at tap time,
 * so it may be set after rows are bound; while none is set, taps do nothing.
 */
package com.gartavio.core.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.models.rewardModel.Diamond;
import com.gartavio.lovely.R;

import java.util.List;

public class DiamondAdapter extends RecyclerView.Adapter<DiamondAdapter.DiamondViewHolder> {
    List<Diamond> diamonds;
    ExchangeListener exchangeListener;

    public DiamondAdapter(List<Diamond> diamonds) {
        this.diamonds = diamonds;
    }

    @Override
    public DiamondViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_diamond, parent, false);


        return new DiamondViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DiamondViewHolder holder, int position) {
        final Diamond diamond = diamonds.get(position);

        holder.tvAmt.setText(diamond.getPrice_unit());
        holder.tvDiamond.setText(diamond.getDiamond_unit());

        // Only the llDiamond area reacts to taps, and it hands over the Diamond captured for this
        // row.
        holder.llDiamond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(exchangeListener != null){
                    exchangeListener.exchange(diamond);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return diamonds.size();
    }

    class DiamondViewHolder extends RecyclerView.ViewHolder {
        public TextView tvAmt;
        public LinearLayout llDiamond;
        public TextView tvDiamond;

        public DiamondViewHolder(View view) {
            super(view);

            tvAmt = (TextView)view.findViewById(R.id.tvAmt);
            llDiamond = (LinearLayout) view.findViewById(R.id.llDiamond);
            tvDiamond = (TextView) view.findViewById(R.id.tvDiamond);
        }
    }

    public interface ExchangeListener {
        void exchange(Diamond diamond);
    }

    /**
     * Sets the exchange listener that every row's tap reads.
     */
    public void setBeanToCashListener(ExchangeListener exchangeListener) {
        this.exchangeListener = exchangeListener;
    }
}
