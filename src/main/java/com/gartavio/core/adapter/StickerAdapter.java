/*
 * Shows a grid of local sticker images, where each item carries its own drawable resource id and
 * size type. The type becomes the view type, so large and small items get square cells of
 * different sizes. Each cell's side is the device width divided by the items per row: three for
 * large items and six for small ones. Taps on the image go to the ItemClickListener with the
 * item's position.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.lovely.R;
import com.bumptech.glide.request.RequestOptions;

import gartavio.library.utility.DeviceInfo;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private Context context;
    private List<StickerItem> items;

    private ItemClickListener clickListener;
    public static final String ITEM_PREFIX_LARGE = "sticker_";
    public static final String ITEM_PREFIX_SMALL = "emoticon_";
    public static final int ITEM_COUNT_LARGE = 15;
    public static final int ITEM_ROW_LARGE = 3;
    public static final int ITEM_COUNT_SMALL = 165;
    public static final int ITEM_ROW_SMALL = 6;

    public static final int ITEM_TYPE_LARGE = 0;
    public static final int ITEM_TYPE_SMALL = 1;

    public StickerAdapter(Context context, List<StickerItem> imageResource) {
        this.context = context;
        this.items = imageResource;
    }

    @Override
    public int getItemViewType(int position) {
        StickerItem item = items.get(position);
        // The item's type field is returned as the view type; a value other than ITEM_TYPE_LARGE
        // or ITEM_TYPE_SMALL leaves the cell at the layout's own size.
        return items.get(position).type;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sticker, parent, false);
        android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (viewType == ITEM_TYPE_LARGE) {
            // On a device 1080 pixels wide, a large cell is 360 by 360 and a small one 180 by 180;
            // integer division drops any remainder.
            layoutParams.width = DeviceInfo.getDeviceWidth() / ITEM_ROW_LARGE;
            layoutParams.height = DeviceInfo.getDeviceWidth() / ITEM_ROW_LARGE;
        }
        if (ITEM_TYPE_SMALL == viewType) {
            layoutParams.width = DeviceInfo.getDeviceWidth() / ITEM_ROW_SMALL;
            layoutParams.height = DeviceInfo.getDeviceWidth() / ITEM_ROW_SMALL;
        }
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, final int position) {
        RequestOptions options = new RequestOptions();
        options.centerCrop();
        ImageLoader.setResourcesImage(holder.thumbnail, (items.get(position)).resourceId);

        // The listener is attached to the thumbnail rather than the row, yet it reports
        // holder.itemView along with the bind-time position.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        StickerViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivItem);
        }
    }

    /**
     * Pairs a drawable resource id with ITEM_TYPE_LARGE or ITEM_TYPE_SMALL, which decides the cell
     * size.
     */
    public static class StickerItem {
        public int resourceId;
        public int type;

        public StickerItem(int resId, int type) {
            this.resourceId = resId;
            this.type = type;
        }
    }
}
