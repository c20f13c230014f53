/*
 * Binds review comments into RecyclerView rows with avatar, @author name, hashtag-aware text and
 * time, and turns taps into actions. Hashtag taps open SearchResultActivity on tab index 2 with
 * the tag text. Author, avatar and @mention taps, row clicks and long presses go to an optional
 * CommentClickListener set through setClickListener. CommentClickListener has empty bodies for all
 * its callbacks, so a caller overrides only what it needs, and each forwarded call is skipped
 * while no listener is set.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gartavio.library.layout.hashtag.listener.OnHashTagClickListener;
import gartavio.library.layout.hashtag.views.HashTagView;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.SearchResultActivity;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Review;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Held by reference; positions reported to the listener are looked up in this list when the
     * tap happens.
     */
    private List<Review> comments;
    private CommentClickListener clickListener;
    private Context context;

    public CommentAdapter(Context context, List<Review> commentList) {
        this.context = context;
        this.comments = commentList;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_comment, parent, false);

        return new CommentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        final Review review = comments.get(position);

        // The avatar address is derived from the customer id, passed with the default avatar
        // drawable and a 40 dp square size.
        ImageLoader.setUserImage(holder.userImage, ConfigHelper.getUserImageById(review.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar,
                DisplayUtils.DpToPixel(context, 40), DisplayUtils.DpToPixel(context, 40));

        String name = "@" + review.getAuthor();
        holder.nameText.setText(name);
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomerPopup(review.getCustomer_id());
            }
        });

        holder.commentText.setText(review.getText());
        holder.commentText.setOnHashTagClickListener(new OnHashTagClickListener() {
            @Override
            public void onClick(HashTagView view, char delimiter, String name) {
                // The delimiter tells a hashtag from a mention; any other delimiter is ignored.
                if (delimiter == '#') {
                    Intent intent = new Intent(context, SearchResultActivity.class);
                    intent.putExtra("EXTRA_SEARCH_RESULT_TAB_INDEX", 2);
                    intent.putExtra("EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING",name);
                    context.startActivity(intent);
                }
                else if (delimiter == '@') {
                    // A mention is resolved by exact name match against the review's tagged
                    // customers; a null or empty list does nothing, and each matching tag opens a
                    // popup, so duplicate names open more than one.
                    if (review.customers != null && !review.customers.isEmpty()){
                        for(CustomerTag customerTag : review.customers) {
                            if (customerTag.name.equals(name))
                                openCustomerPopup(customerTag.customer_id);
                        }
                    }
                }
            }
        });

        holder.dayText.setText(review.getTime());

        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomerPopup(review.getCustomer_id());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment's current position is reported, so a removal above it does not leave
                // it stale.
                if (clickListener != null)
                    clickListener.onClick(holder.itemView, comments.indexOf(review));
            }
        });
        // All four long-press listeners report the row view, not the pressed child, so callers get
        // the same view whichever part was held.
        holder.itemView.setOnLongClickListener(new CommentLongClickListener(holder.itemView, review));
        holder.nameText.setOnLongClickListener(new CommentLongClickListener(holder.itemView, review));
        holder.commentText.setOnLongClickListener(new CommentLongClickListener(holder.itemView, review));
        holder.userImage.setOnLongClickListener(new CommentLongClickListener(holder.itemView, review));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        TextView nameText;
        HashTagView commentText;
        TextView dayText;

        public CommentViewHolder(View itemView) {
            super(itemView);

            userImage = (CircleImageView) itemView.findViewById(R.id.ivUserImage);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            commentText = (HashTagView) itemView.findViewById(R.id.tvComment);
            dayText = (TextView) itemView.findViewById(R.id.tvDay);
        }
    }

    private class CommentLongClickListener implements View.OnLongClickListener {
        View view;
        Review review;

        public CommentLongClickListener(View v, Review r) {
            view = v;
            review = r;
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null)
                clickListener.onLongClick(view, comments.indexOf(review));

            // The long press is consumed, so the view does not also deliver its ordinary click.
            return true;
        }
    }

    /**
     * Declared abstract though each method has an empty body, so callers subclass it and override
     * only the callbacks they use.
     */
    public static abstract class CommentClickListener implements ItemClickListener {

        @Override
        public void onClick(View view, int position) {

        }

        @Override
        public void onLongClick(View view, int position) {

        }

        public void customerPopup(String customer_id) {

        }
    }

    public void setClickListener(CommentClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Name, avatar and mention taps all end here and reach the one customerPopup callback.
     */
    private void openCustomerPopup(String customer_id) {
        if (clickListener != null)
            clickListener.customerPopup(customer_id);
    }
}
