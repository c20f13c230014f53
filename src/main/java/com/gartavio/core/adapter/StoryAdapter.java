/*
 * Lists stories in a RecyclerView, with a fixed "create" cell at position 0 ahead of the items.
 * Positions are shifted by one between the adapter and the list: getItemCount adds one,
 * getItemViewType marks position 0 as type 0, and onBindViewHolder reads items.get(position - 1)
 * for every other cell. Every cell, the create cell included, reports avatar clicks to the
 * listener with that shifted index.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import gartavio.library.utility.DisplayUtils;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {

    private Context context;
    private List<AbsListItem> items;
    private ItemClickListener clickListener;

    public StoryAdapter(Context context, List<AbsListItem> products) {
        this.context = context;
        this.items = products;
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Both layouts are read through the same holder, and the click listener is attached at
        // every position, so each layout must provide R.id.ivUserImage.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_story_create, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_story, parent, false);
        }

        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StoryViewHolder holder, final int position) {

        if (getItemViewType(position) == 1) {
            // Item cells expect a Product in the list, since the entry is cast. Example: with 3
            // items, positions 1 to 3 read items 0 to 2.
            Product product = (Product) items.get(position - 1);

            holder.tvUserName.setText(product.vendor.getFirstname());

            // The avatar address comes from ConfigHelper using the product's customer id. It is
            // loaded at 40 dp square, with the default avatar drawable passed to ImageLoader.
            ImageLoader.setUserImage(holder.ivUserImage, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(context, 40), DisplayUtils.DpToPixel(context, 40));
        }

        holder.ivUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0, the create cell, reports -1 here.
                if (clickListener != null)
                    clickListener.onClick(holder.itemView, position - 1);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class StoryViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivUserImage;
        public TextView tvUserName;

        public StoryViewHolder(View view) {
            super(view);

            ivUserImage = (CircleImageView) view.findViewById(R.id.ivUserImage);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        }
    }
}
