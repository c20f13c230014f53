/*
 * Lays out a fixed array of LiveItem entries as RecyclerView cells, each a quarter of the device
 * width wide, showing a price and a web image. Cells come in groups of four, and the right-hand
 * separator line is hidden on the last cell of every group. A tap on the image or anywhere else on
 * the cell reports that cell's item to the listener set through setClickListener.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.LiveItem;
import com.gartavio.lovely.R;

public class LiveItemAdapter extends RecyclerView.Adapter<LiveItemAdapter.LiveItemViewHolder> {
    private LiveItem[] items;
    private Context context;
    private OnLiveItemClickListener listener;

    public interface OnLiveItemClickListener {
        void onClick(LiveItem item);
    }

    public LiveItemAdapter(Context context, LiveItem[] liveItems) {
        this.context = context;
        this.items = liveItems;
    }

    @Override
    public LiveItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_live_item, parent, false);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Setting the width on the inflated params makes four cells fill the device width, for
        // example 270 px each on a 1080 px screen.
        params.width = DeviceInfo.getDeviceWidth() / 4;
        return new LiveItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LiveItemViewHolder holder, final int position) {
        final LiveItem item = items[position];

        holder.tvPrice.setText(item.getPrice());
        // The image is requested at 75 dp square, converted to pixels.
        ImageLoader.setWebImage(holder.ivItem, item.getImage(), DisplayUtils.DpToPixel(context, 75), DisplayUtils.DpToPixel(context, 75));

        // Reset to visible first, because a recycled cell may still have it hidden from an earlier
        // position.
        holder.separatorLine.setVisibility(View.VISIBLE);

        LogHelper.writeLog("LiveItemAdapter", "position"+position+", "+position%4);

        // position % 4 == 3 matches positions 3, 7, 11 and so on, the fourth cell of each group,
        // whose right edge needs no separator.
        if (position%4 == 3) {
            holder.separatorLine.setVisibility(View.INVISIBLE);
        }

        // The image and the whole cell get the same handler, so a tap on either reports the same
        // item. With no listener set, the tap does nothing.
        holder.ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(item);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public void setClickListener(OnLiveItemClickListener listener) {
        this.listener = listener;
    }

    class LiveItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivItem;
        public TextView tvPrice;
        View separatorLine;

        public LiveItemViewHolder(View v) {
            super(v);
            ivItem = (ImageView) v.findViewById(R.id.ivItem);
            tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            separatorLine = v.findViewById(R.id.vLineRight);
        }
    }
}
