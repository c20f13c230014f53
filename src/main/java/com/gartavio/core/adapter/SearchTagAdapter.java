/*
 * Feeds a RecyclerView of product thumbnails, optionally followed by one trailing "more" cell. The
 * constructor's isMaxItemOver flag decides whether that extra cell exists, and getItemCount and
 * getItemViewType both read it. onCreateViewHolder and onBindViewHolder choose the layout and
 * holder class from the resulting type. Clicks on either kind of cell go to the one listener set
 * through setClickListener, with the cell's adapter position.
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
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;

import java.util.List;

import gartavio.library.utility.DisplayUtils;

public class SearchTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Product> products;
    private ItemClickListener clickListener;
    /**
     * Fixed at construction. When true, the list has one more position than there are products.
     */
    private boolean showMore = false;

    public SearchTagAdapter(Context context, List<Product> products, boolean isMaxItemOver) {
        this.context = context;
        this.products = products;
        this.showMore = isMaxItemOver;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Type 0 is a product thumbnail and any other type is the "more" cell. This must agree
        // with getItemViewType, or the casts in onBindViewHolder fail.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search_tag_thumbnail, parent, false);

            viewHolder = new ProductThumbViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search_tag_more, parent, false);

            viewHolder = new MoreViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder mHolder, final int position) {

        if (getItemViewType(position) == 1) {

            final MoreViewHolder holder = (MoreViewHolder) mHolder;

            // The listener field is read when the click happens, so a listener set after binding
            // still works. The position reported is the one captured at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onClick(holder.itemView, position);
                    }
                }
            });

        } else {
            final ProductThumbViewHolder holder = (ProductThumbViewHolder) mHolder;

            Product product = products.get(position);

            // The image is requested at 125 by 165 dp, converted to pixels for this context.
            ImageLoader.setWebImage(holder.thumbnail, product.image, DisplayUtils.DpToPixel(context, 125), DisplayUtils.DpToPixel(context, 165));

            holder.heartCount.setText(product.liked);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(holder.itemView, position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last product is the "more" cell. Example: with 5
        // products and showMore set, getItemCount is 6, position 5 gets type 1 and positions 0 to
        // 4 get type 0.
        if (showMore && products.size() == position) return 1;
        else return 0;
    }

    @Override
    public int getItemCount() {
        return showMore ? products.size() + 1 : products.size();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }


    static class ProductThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView heartCount;

        ProductThumbViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivThumb);
            heartCount = (TextView) itemView.findViewById(R.id.tvHeartCnt);
        }
    }

    static class MoreViewHolder extends RecyclerView.ViewHolder {

        MoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
