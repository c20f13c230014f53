/*
 * Shows local videos in a RecyclerView of thumbnails, each with its duration text. Each cell's
 * height is set at bind time from the device width. Recycled cells are reset to the placeholder
 * image, so a reused view does not keep showing the previous video's frame. Thumbnail taps go to
 * the listener set through setClickListener, with the cell's position.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.lovely.R;

import java.util.List;

import gartavio.library.utility.DeviceInfo;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private Context context;
    private ItemClickListener clickListener;
    private List<LocalVideoInfo> videoInfos;

    public VideoListAdapter(Context context, List<LocalVideoInfo> videoInfos) {
        this.context = context;
        this.videoInfos = videoInfos;
    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_video_list, parent, false);

        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {

        // A video whose thumbnail bitmap is still null shows the placeholder drawable.
        if (videoInfos.get(position).thumbnail == null)
            holder.thumbnail.setImageResource(R.drawable.place_holder_product_small);
        else
            holder.thumbnail.setImageBitmap(videoInfos.get(position).thumbnail);
        // strDuration is shown as stored; no formatting happens here.
        holder.playTime.setText(videoInfos.get(position).strDuration);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(holder.itemView, position);
                }

            }
        });

        // The height is a third of the device width minus 2 dp. With a 1080 px screen and 2 dp
        // equal to 6 px, this gives 360 - 6 = 354 px. Only the height is set, so the width comes
        // from the layout and its parent.
        int height = DeviceInfo.getDeviceWidth() / 3 - StringUtils.DpToPixel(context, 2);

        holder.itemView.getLayoutParams().height = height;
    }


    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        super.onViewRecycled(holder);
        holder.thumbnail.setImageResource(R.drawable.place_holder_product_small);
    }

    @Override
    public int getItemCount() {
        return videoInfos.size();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView playTime;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivThumb);
            playTime = (TextView) itemView.findViewById(R.id.tvPlayTime);
        }
    }

}
