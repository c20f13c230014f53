/*
 * Shows a fixed set of 16 filter thumbnails, named through FilterType, and highlights the selected
 * one. A tap reports the new selection to the ItemClickListener and then moves the highlight
 * through selectItem, which redraws every row. Tapping the filter that is already selected falls
 * back to index 0.
 */
package com.gartavio.core.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.community.fragment.record.filter.FilterType;
import com.gartavio.lovely.R;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private ItemClickListener clickListener;
    /**
     * Index of the highlighted filter; 0 at start and the fallback when the selected filter is
     * tapped again.
     */
    private int selectedPosition = 0;

    private List<Bitmap> thumbs;

    public FilterAdapter(List<Bitmap> filterThumbBitmaps) {
        thumbs = filterThumbBitmaps;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_filter_list, parent, false);

        return new FilterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, final int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps neither report nor change the selection. For example,
                // with 3 selected, tapping 3 reports and highlights 0, while tapping 5 reports and
                // highlights 5.
                if (clickListener != null) {
                    int selectIndex = position;
                    if(selectedPosition == position){
                        selectIndex = 0;
                    }
                    clickListener.onClick(holder.itemView, selectIndex);
                    selectItem(selectIndex);
                }
            }
        });

        // Bitmaps and FilterType names share the position index, so the list must hold at least 16
        // bitmaps in filter order.
        holder.thumbView.setImageBitmap(thumbs.get(position));

        holder.nameText.setText(FilterType.getFilterName(position));

        if(selectedPosition == position)
            holder.borderView.setBackgroundResource(R.drawable.bg_button_record_filter_enable);
        else
            holder.borderView.setBackground(null);
    }

    @Override
    public int getItemCount() {
        // The count is fixed rather than taken from the bitmap list.
        return 16;
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView thumbView;
        TextView nameText;
        View borderView;

        FilterViewHolder(View view) {
            super(view);

            container = (RelativeLayout)view.findViewById(R.id.rlFilterItem);
            thumbView = (ImageView)view.findViewById(R.id.ivFilterThumb);
            nameText = (TextView)view.findViewById(R.id.tvFilterName);
            borderView = view.findViewById(R.id.vBgFilterBorder);
        }
    }

    public void setClickListener(ItemClickListener close) {
        this.clickListener = close;
    }

    /**
     * Redraws all rows so the old highlight is cleared as well as the new one drawn; callers can
     * also use it to set the selection without a tap.
     */
    public void selectItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
