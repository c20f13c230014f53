/*
 * Extends the base product view holder with references for a video row. These include a
 * VideoPlayerView for playback, a DynamicHeightTextView for the product tag, a CircleImageView for
 * the user image, and comment, like, info and share buttons. Its ivLike redeclares the base field
 * and hides it, so access through a ProductViewHolder reference reads a different ivLike.
 */
package com.gartavio.core.adapter.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.util.DynamicHeightTextView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

public class VideoProductViewHolder extends ProductViewHolder{
    public ImageView ivSymbol;
    public CircleImageView ivUserImage;
    public ImageButton btnComment;
    public ImageButton btnInfo;
    public ImageButton btnLike;
    public ImageView ivLike;
    public TextView tvComments;
    public TextView tvLikes;
    public DynamicHeightTextView tvProductTag;
    public ImageButton btnShare;
    public RelativeLayout rlProduct;
    public View vBackground;
    public TextView tvPercents;
    public TextView tvViews;
    public TextView tvLocation;
    public VideoPlayerView playback;
    public TextView tvDebug;
}
