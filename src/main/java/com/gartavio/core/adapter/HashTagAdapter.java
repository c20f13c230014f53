/*
 * Shows a vertical list of hashtags, each row with its name, its count and a horizontal strip of
 * product thumbnails, optionally preceded by one header view. When a header exists, every hashtag
 * sits one position later, and getItemCount, getItemViewType and onBindViewHolder must all apply
 * that same offset. Taps on a row's side panels, or on a thumbnail at position five or later, open
 * the crew screen with the hashtag as JSON. Taps on the first five thumbnails store the hashtag's
 * products in ProductCache under a fresh key and open the product detail list.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.ProductDetailListActivity;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.HashTag;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.List;

public class HashTagAdapter extends RecyclerView.Adapter<HashTagAdapter.HashTagViewHolder> {
    private List<HashTag> hashTags;
    private Context context;
    /**
     * Wraps the header view, or is null when none was given; its presence alone drives the
     * one-position offset.
     */
    private RecyclerView.ViewHolder headerHolder;
    private android.support.v4.app.FragmentActivity activity;

    public HashTagAdapter(Context context, android.support.v4.app.FragmentActivity activity, List<HashTag> hashTags, View headerView) {
        this.context = context;
        this.hashTags = hashTags;
        headerHolder = headerView != null ? new HashTagViewHolder(headerView) : null;
        this.activity = activity;
    }

    @Override
    public HashTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HashTagViewHolder viewHolder;
        // View type 0 is produced only for position 0 when a header exists, so the prebuilt header
        // holder is returned instead of inflating a row.
        if (viewType == 0)
            viewHolder = (HashTagViewHolder) headerHolder;
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_tag, parent, false);
            viewHolder = new HashTagViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final HashTagViewHolder holder, int position) {
        if (!isHeader(position)) {
            // Subtracting one when a header exists maps adapter position to list index; with a
            // header, position 3 reads hashTags.get(2).
            final HashTag hashTag = hashTags.get(hasHeader() ? position - 1 : position);

            holder.name.setText(hashTag.name);
            holder.count.setText(hashTag.count);

            boolean isMaxOver = false;

            // The count is held as a string and parsed here, so a non-numeric value throws
            // NumberFormatException; for count "7", isMaxOver becomes true and is passed to
            // SearchTagAdapter.
            if (Integer.valueOf(hashTag.count) > 5) {
                isMaxOver = true;
            }

            // A new thumbnail adapter and layout manager are created on every bind, so a recycled
            // row never keeps the previous hashtag's strip.
            SearchTagAdapter tagListThumbAdapter = new SearchTagAdapter(context, hashTag.products, isMaxOver);
            holder.thumbnailList.setAdapter(tagListThumbAdapter);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.thumbnailList.setLayoutManager(layoutManager);
            tagListThumbAdapter.notifyDataSetChanged();
            tagListThumbAdapter.setClickListener(
                    new ItemClickListener() {
                        @Override
                        public void onClick(View view, int position) {
                            // Thumbnail positions 0 to 4 open the product detail list at that
                            // index; any later position opens the crew screen instead.
                            if (position < 5) {
                                // The product list travels through ProductCache, and only the
                                // integer key goes into the intent as the product_key extra.
                                int key = ProductCache.getInstance().newKey();
                                ProductCache.getInstance().setProduct(key, hashTag.products);
                                Intent intent = new Intent(activity, ProductDetailListActivity.class);
                                intent.putExtra("index", position);
                                intent.putExtra("name", hashTag.name);
                                intent.putExtra("product_key", key);
                                activity.startActivityForResult(intent, ActivityType.ProductDetailList.getValue());
                            } else {
                                openCrewActivity(hashTag);
                            }
                        }

                        @Override
                        public void onLongClick(View view, int position) {

                        }
                    }
            );

            holder.leftPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCrewActivity(hashTag);
                }
            });
            holder.rightPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCrewActivity(hashTag);
                }
            });
        }
    }

    /**
     * Serializes the hashtag to JSON with the Gson built by StringUtils and passes the text as the
     * crew string extra.
     */
    private void openCrewActivity(HashTag hashTag) {
        Gson builder = StringUtils.CreateGsonBuilder();
        String crew = builder.toJson(hashTag);
        Intent intent = new Intent(activity, CrewActivity.class);
        intent.putExtra("crew", crew);
        activity.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same test as isHeader: 0 for the header slot, 1 for every hashtag row.
        return headerHolder != null && position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One extra slot is counted for the header, so three hashtags with a header give four
        // items.
        return hasHeader() ? hashTags.size() + 1 : hashTags.size();
    }

    public boolean isHeader(int position) {
        return headerHolder != null && position == 0;
    }

    public boolean hasHeader() {
        return headerHolder != null;
    }

    /**
     * Used for both the header and the hashtag rows; a field stays null where the inflated layout
     * has no matching id.
     */
    class HashTagViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        RecyclerView thumbnailList;
        TextView count;
        LinearLayout leftPanel;
        LinearLayout rightPanel;

        HashTagViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            thumbnailList = itemView.findViewById(R.id.rvThumb);
            count = itemView.findViewById(R.id.tvCount);
            leftPanel = itemView.findViewById(R.id.llSearchLeft);
            rightPanel = itemView.findViewById(R.id.llSearchRight);
        }
    }
}
