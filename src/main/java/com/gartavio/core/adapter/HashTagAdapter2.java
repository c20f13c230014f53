/*
 * Lists hashtags with name, count and description, and forwards each row tap, with the position
 * the row was bound at, to an optional ItemClickListener set through setListener.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.models.HashTag;
import com.gartavio.lovely.R;
import com.etsy.android.grid.util.DynamicHeightTextView;

import java.util.List;

public class HashTagAdapter2 extends RecyclerView.Adapter<HashTagAdapter2.HashTagViewHolder> {

    private List<HashTag> hashTags;
    private ItemClickListener listener;
    private Context context;

    public HashTagAdapter2(Context context, List<HashTag> hashTags) {
        this.context = context;
        this.hashTags = hashTags;
    }

    @Override
    public HashTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_hashtag, parent, false);

        return new HashTagViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HashTagViewHolder holder, final int position) {
        // Name, count and description are bound straight from the HashTag model's fields.
        HashTag hashTag = hashTags.get(position);
        holder.nameText.setText(hashTag.name);
        holder.countText.setText(hashTag.count);
        holder.descriptionText.setText(hashTag.description);

        // The row is made clickable explicitly before its tap listener is attached.
        holder.itemView.setClickable(true);
        // The reported position is the one captured at bind time, so rows must be rebound after
        // the list changes for it to stay current.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return hashTags.size();
    }

    class HashTagViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView countText;
        DynamicHeightTextView descriptionText;

        HashTagViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            countText = (TextView) itemView.findViewById(R.id.tvCount);
            descriptionText = (DynamicHeightTextView) itemView.findViewById(R.id.tvDescription);
        }
    }

    /**
     * The listener is read at tap time, so it can be set after rows are bound; while none is set,
     * taps are ignored.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
