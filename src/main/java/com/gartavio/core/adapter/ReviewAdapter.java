/*
 * Lists reviews in a RecyclerView, one list_item_review row per Review, showing author, text, time
 * and the reviewer's avatar. Avatar taps, row taps and row long presses all go to one optional
 * ReviewClickListener.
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
import com.gartavio.core.models.Review;
import com.gartavio.lovely.R;
import com.etsy.android.grid.util.DynamicHeightTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import gartavio.library.utility.DisplayUtils;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    private Context context;
    private List<Review> reviews;

    /**
     * Null until setClickListener is called; every handler checks it, so taps before then do
     * nothing.
     */
    private ReviewClickListener listener;

    public ReviewAdapter(Context context, List<Review> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarImage;
        TextView nameText;
        DynamicHeightTextView reviewText;
        TextView dayText;
        ReviewViewHolder(View v) {
            super(v);
            avatarImage = (CircleImageView)v.findViewById(R.id.ivUserImage);
            nameText = (TextView)v.findViewById(R.id.tvName);
            reviewText = (DynamicHeightTextView)v.findViewById(R.id.tvReview);
            dayText = (TextView)v.findViewById(R.id.tvDay);
        }
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_review, parent, false);
        ReviewViewHolder itemViewHolder = new ReviewViewHolder(v);

        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final ReviewViewHolder holder, final int position) {
        final Review review = reviews.get(position);

        // The avatar URL is derived from the review's customer id and loaded at 40 dp on both
        // sides, with the default avatar drawable as placeholder.
        ImageLoader.setUserImage(holder.avatarImage, ConfigHelper.getUserImageById(review.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(context, 40), DisplayUtils.DpToPixel(context, 40));
        holder.nameText.setText((review.getAuthor()));
        holder.reviewText.setText(review.getText());
        holder.dayText.setText(review.getTime());
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null) {
                    // Passes only the review's customer id, not a position.
                    listener.customerPopup(review.getCustomer_id());
                }
            }
        });
        // The review's current position is reported, so a removal above it does not leave it
        // stale.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null) {
                    // indexOf finds the first element equal to this review under Review.equals,
                    // and yields -1 if it is no longer in the list; the listener then receives
                    // that -1.
                    listener.onClick(holder.itemView, reviews.indexOf(review));
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ( listener != null) {
                    listener.onLongClick(holder.itemView, reviews.indexOf(review));
                }
                // Returning false leaves the long press unconsumed, so other handling of the event
                // can still run.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    public void setClickListener(ReviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * All three callbacks default to doing nothing, so a subclass overrides only the ones it
     * needs. customerPopup is added beyond ItemClickListener and is called only for avatar taps.
     */
    public static abstract class ReviewClickListener implements ItemClickListener {
        @Override
        public void onClick(View view, int position) {}

        @Override
        public void onLongClick(View view, int position) {}

        public void customerPopup( String customerId) {}
    }
}
