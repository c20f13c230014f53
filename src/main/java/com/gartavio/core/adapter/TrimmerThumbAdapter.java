/*
 * Lays out a horizontal strip of video frame thumbnails for trimming, with a narrow transparent
 * spacer cell at each end. Adapter positions 0 and bitmaps.size() + 1 are spacers, and the
 * positions between them map to bitmaps.get(position - 1). Each thumbnail is a square of
 * getThumbCellSize pixels. The last one is cut down to the share of the video left over after
 * whole thumbCellTime intervals, so the strip's width follows the video's duration.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.lovely.R;

import java.util.List;

import gartavio.library.utility.DeviceInfo;

public class TrimmerThumbAdapter extends RecyclerView.Adapter<TrimmerThumbAdapter.TrimmerThumbViewHolder> {

    private Context context;
    private List<Bitmap> bitmaps;
    private LocalVideoInfo videoInfo;

    /**
     * Milliseconds of video that one full thumbnail cell stands for. It is used as a divisor, so
     * it must be positive, and it should be set before cells are bound.
     */
    private int thumbCellTime = 3 * 1000;


    public TrimmerThumbAdapter(Context context, List<Bitmap> bitmaps, LocalVideoInfo localVideoInfo) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.videoInfo = localVideoInfo;
    }

    public void setThumbCellTime(int thumbCellTime) {
        this.thumbCellTime = thumbCellTime;
    }

    @Override
    public TrimmerThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_trimmer_thumb, parent, false);

        return new TrimmerThumbViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrimmerThumbViewHolder holder, final int position) {

        if (isPlaceholderPosition(position)) {

            holder.itemView.setBackgroundColor(Color.TRANSPARENT);

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = StringUtils.DpToPixel(context, 20);
            layoutParams.height = getThumbCellSize(context);

        } else {

            int itemPosition = position - 1;

            // A null entry shows the placeholder drawable instead of a frame.
            if (bitmaps.get(itemPosition) == null)
                holder.thumbnail.setImageResource(R.drawable.place_holder_product_small);
            else
                holder.thumbnail.setImageBitmap(bitmaps.get(itemPosition));

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = getThumbCellSize(context);
            layoutParams.height = getThumbCellSize(context);

            if (itemPosition == (bitmaps.size() - 1)) {
                // Example: a 10000 ms video with 3000 ms cells leaves 1000 ms, so the last cell is
                // a third of the cell size wide, then 10 dp narrower. A remainder of 0 keeps the
                // full square.
                long mock = videoInfo.durationMills % thumbCellTime;

                mock = mock % thumbCellTime;

                if (mock > 0) {
                    ViewGroup.LayoutParams imageParams = holder.itemView.getLayoutParams();
                    imageParams.width = (int) (getThumbCellSize(context) * mock / thumbCellTime);
                    imageParams.width = imageParams.width - StringUtils.DpToPixel(context, 10);
                }
            }

        }
    }

    @Override
    public void onViewRecycled(TrimmerThumbViewHolder holder) {
        super.onViewRecycled(holder);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getItemViewType(int position) {
        return isPlaceholderPosition(position) ? 0 : 1;
    }


    @Override
    public int getItemCount() {
        return bitmaps.size() + 2;
    }

    private boolean isPlaceholderPosition(int position) {
        return position == 0 || position == bitmaps.size() + 1;
    }

    public static int getThumbCellSize(Context context) {
        // Takes a fifth of the device width after removing 10 dp. With a 1080 px screen and 10 dp
        // equal to 30 px, this gives (1080 - 30) / 5 = 210 px.
        return (DeviceInfo.getDeviceWidth() - StringUtils.DpToPixel(context, 10)) / 5 ;
    }

    public static class TrimmerThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        TrimmerThumbViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivThumb);
        }
    }
}
