/*
 * Shows a video product as a card with the vendor avatar and name, a looping muted video over a
 * still image, a tag, a style/live symbol, like, comment and share buttons, and view, like and
 * comment counts. createHolder caches the card's views in holder2, and bindHolder fills them and
 * wires a video player listener, a gesture detector and one click listener for every button.
 * setUpdate draws the like state and counts; it runs on bind, and again from ProductLikeCallback
 * after each like, unlike or read request finishes. tvPercents' tag holds the bound product id,
 * and asynchronous results redraw the card only while that tag still matches their product. Image
 * width is measured from the view and height is fixed at 350dp, both in static fields shared by
 * all instances.
 */
package com.gartavio.core.adapter.product;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.adapter.holder.VideoProductViewHolder;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.animation.BounceInterpolator;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.ProductInfo;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.etsy.android.grid.util.DynamicHeightTextView;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import gartavio.library.utility.DisplayUtils;
import retrofit.client.Response;

class ProductCp1Adapter extends BaseProductItem {
    /**
     * Set by createHolder and read by bindHolder, so createHolder must run first on each instance.
     */
    private VideoProductViewHolder holder2;

    /**
     * Replaced on every bind; the touch listener reads this field when a touch arrives, so touches
     * go to the detector built by the latest bind.
     */
    private GestureDetector gestureDetector;

    ProductCp1Adapter(Context context, Resources resources) {
        super(context, resources);
    }

    ProductCp1Adapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_cp1, parent, false);
    }

    @Override
    public void createHolder(final View convertView) {
        holder2 = new VideoProductViewHolder();
        holder2.ivUserImage = (CircleImageView) convertView.findViewById(R.id.ivUserImage);
        holder2.tvVendorName = (TextView) convertView.findViewById(R.id.tvVendorName);
        holder2.btnInfo = (ImageButton) convertView.findViewById(R.id.btnInfo);
        holder2.vBackground = convertView.findViewById(R.id.vBackground);
        holder2.ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
        holder2.ivSymbol = (ImageView) convertView.findViewById(R.id.ivSymbol);

        holder2.playback = (VideoPlayerView) convertView.findViewById(R.id.playback);
        holder2.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);

        holder2.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
        holder2.btnLike = (ImageButton) convertView.findViewById(R.id.btnLike);
        holder2.btnComment = (ImageButton) convertView.findViewById(R.id.btnComment);
        holder2.btnShare = (ImageButton) convertView.findViewById(R.id.btnShare);
        holder2.tvViews = (TextView) convertView.findViewById(R.id.tvViews);
        holder2.tvLikes = (TextView) convertView.findViewById(R.id.tvLikes);
        holder2.tvProductTag = (DynamicHeightTextView) convertView.findViewById(R.id.tvProductTag);
        holder2.tvComments = (TextView) convertView.findViewById(R.id.tvComments);
        holder2.tvPercents = (TextView) convertView.findViewById(R.id.tvPercents);
        holder2.tvDebug = (TextView) convertView.findViewById(R.id.tvDebug);

        convertView.setTag(holder2);
    }

    @Override
    public void bindHolder(final Product product) {
        // 사용자 이미지
        ImageLoader.setUserImage(holder2.ivUserImage, ConfigHelper.getUserImageById(product.getCustomerId()),
                R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(getContext(), 30), DisplayUtils.DpToPixel(getContext(), 30));

        // Makes the still image visible again below, since a reused card may have hidden it.
        loadProductImage(product.image, holder2.ivImage);

        // 좋아요 및 시청자수
        setUpdate(holder2, product);

        // 페이스북 좋아요 스타일 (초기화 해줘야 됨)
        holder2.ivLike.setVisibility(View.INVISIBLE);

        // product.vendor must be non-null; there is no check.
        holder2.tvVendorName.setText(product.vendor.getVendorName());
        holder2.tvLocation.setText(product.location);

        // 태그
        if (StringUtils.IsNullOrWhiteSpace(product.getTag())) {
            holder2.tvProductTag.setText(R.string._product_cp1_default_tag);
        } else {
            holder2.tvProductTag.setText(product.getTag());
        }

        // 썸네일 설정
        // Check product tax_class_id for distinguishing between style product and live product.
        switch (product.tax_class_id) {
            case "16":
            case "17":
            case "18":
                holder2.ivSymbol.setImageResource(R.drawable.image_symbol_style);
                break;
            default:
                holder2.ivSymbol.setImageResource(R.drawable.image_symbol_live);
                break;
        }

        // A null share_url would throw here. An empty one hides the button with INVISIBLE, which
        // keeps its space in the layout.
        if (product.share_url.isEmpty())
            holder2.btnShare.setVisibility(View.INVISIBLE);
        else
            holder2.btnShare.setVisibility(View.VISIBLE);

        // Debug views and the tvPercents tag are reset on every bind because a reused card still
        // holds the previous product's state.
        holder2.tvDebug.setVisibility(View.INVISIBLE);
        // This tag is the marker that the view-count callback and ProductLikeCallback.Finish
        // compare against product.id, so a result that arrives after the card shows another
        // product is dropped.
        holder2.tvPercents.setTag(product.id);
        holder2.tvPercents.setVisibility(View.INVISIBLE);

        // In debug mode both the debug text and a "<id>, 0%" label are shown, for example "123,
        // 0%". Otherwise only a logged-in admin sees the debug text, and tvPercents stays hidden.
        if (ConfigHelper.getDebug(getContext())) {
            holder2.tvDebug.setVisibility(View.VISIBLE);
            holder2.tvDebug.setText(product.getDebug());

            holder2.tvPercents.setVisibility(View.VISIBLE);
            holder2.tvPercents.setText(product.id + ", 0%");
        } else {
            Login customer = ConfigHelper.getLogin(getContext());
            // isLogin is tested first, so customer.admin is read only when someone is logged in.
            if (ConfigHelper.isLogin() && customer.admin) {
                holder2.tvDebug.setVisibility(View.VISIBLE);
                holder2.tvDebug.setText(product.getDebug());
            }
        }

        holder2.ivImage.setVisibility(View.VISIBLE);

        // 터치 다이나믹
        gestureDetector = new GestureDetector(getContext(), new LikeGestureListener(holder2, product));

        // Listeners from an earlier bind are removed first, so a reused player does not also
        // report events for the product it showed before.
        holder2.playback.removeAllMediaPlayerListener();
        holder2.playback.addMediaPlayerListener(new VideoPlayerListener(product, holder2));
        // The video fills the view with cropping, plays without sound and restarts when it ends.
        holder2.playback.setScaleType(ScalableTextureView.ScaleType.CENTER_FILL);
        holder2.playback.muteVideo();
        holder2.playback.setLooping(true);

        // 터치모션
        holder2.vBackground.setClickable(!product.isLive());
        // Every touch on the background goes to the current gesture detector, and its result
        // decides whether the touch counts as consumed.
        holder2.vBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // 클릭 이벤트 등록
        HolderClickListener clickListener = new HolderClickListener(holder2, product);
        holder2.ivUserImage.setOnClickListener(clickListener);
        holder2.tvVendorName.setOnClickListener(clickListener);
        holder2.btnInfo.setOnClickListener(clickListener);
        holder2.btnLike.setOnClickListener(clickListener);
        holder2.btnComment.setOnClickListener(clickListener);
        holder2.btnShare.setOnClickListener(clickListener);
        holder2.tvComments.setOnClickListener(clickListener);
    }

    /**
     * 업데이트 정보를 반영한다.
     * - 좋아요
     * - 시청자수
     *
     * @param holder  업데이트에 반영할 ViewHolder
     * @param product 업데이트 정보가 포함된 데이터
     */
    public void setUpdate(ProductViewHolder holder, final Product product) {
        // The caller must pass a VideoProductViewHolder; any other holder throws
        // ClassCastException here.
        final VideoProductViewHolder holder_cp1 = (VideoProductViewHolder) holder;

        holder_cp1.btnLike.setImageResource(product.is_like ? R.drawable.btn_heart_icon_read : R.drawable.btn_heart_icon);

        // The bounce plays on every call while is_like is true, so it replays on bind and after
        // each callback redraw, not only when the like is first made.
        if (product.is_like) {
            Animation btnLikeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_07_10);
            BounceInterpolator btnLikeInterpolator = new BounceInterpolator(0.2, 30);
            btnLikeAnimation.setInterpolator(btnLikeInterpolator);
            holder_cp1.btnLike.startAnimation(btnLikeAnimation);
        }

        // 코멘트
        holder_cp1.tvComments.setVisibility(View.INVISIBLE);
        // live_use "1" marks a live product: views start as " 0 views" and are then replaced by
        // the chat user count, and the comment count stays hidden. A null live_use would throw.
        if (product.live_use.equals("1")) {
            holder_cp1.tvViews.setText(" 0 views");
            Login customer = ConfigHelper.getLogin(getContext());
            // The context must be an Activity for this cast to succeed.
            ChatNewHelper.getUserCount((Activity) getContext(), customer.customer_id, product.live_chat, new ChatNewHelper.UserCountCallback() {
                @Override
                public void success(int count) {
                    // The count arrives later, so it is written only if the card still shows this
                    // product; otherwise it is discarded.
                    if (product.id.equals(holder_cp1.tvPercents.getTag())) {
                        holder_cp1.tvViews.setText(" " + String.valueOf(count) +
                                " views");
                    }
                }

                @Override
                public void failure() {

                }
            });
        } else {
            // For example viewed 42 gives " 42 views", and comments show review_count through the
            // format string resource.
            holder_cp1.tvViews.setText(" " + product.viewed + " views");
            holder_cp1.tvComments.setVisibility(View.VISIBLE);
            holder_cp1.tvComments.setText(String.format(resources.getString(R.string.product_cp1_comments_text), product.review_count));
        }

        // For example liked 7 gives " 7 likes".
        holder_cp1.tvLikes.setText(" " + product.liked + " likes");
    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData vendorData) {
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_large;
    }

    @Override
    int getImageWidth() {
        return cachedImageWidth;
    }

    @Override
    void measureImageWidth(ImageView imageView) {
        // Reads the view's measured width, which is 0 before the view has been laid out.
        cachedImageWidth = View.MeasureSpec.getSize(imageView.getMeasuredWidth());
    }

    @Override
    int getImageHeight() {
        return cachedImageHeight;
    }

    /**
     * Static, so the width is shared by all instances of this class.
     */
    private static int cachedImageWidth;

    @Override
    void measureImageHeight(ImageView imageView) {
        // Fixed at 350dp in pixels; the ImageView argument is not used.
        cachedImageHeight = DisplayUtils.DpToPixel(getContext(), 350);

    }

    /**
     * Static and shared like the width; 0 until measureImageHeight runs.
     */
    private static int cachedImageHeight = 0;

    /**
     * Bound to one product and holder per bind. It logs player events, marks the product read once
     * it is prepared, and flags link errors.
     */
    private class VideoPlayerListener implements MediaPlayerWrapper.MainThreadMediaPlayerListener {

        private Product product;
        private VideoProductViewHolder holder;

        VideoPlayerListener(Product product, VideoProductViewHolder holder) {
            this.product = product;
            this.holder = holder;
        }

        @Override
        public void onVideoSizeChangedMainThread(int width, int height) {
            LogHelper.writeLogInfo("Product_CP1", "onVideoSizeChangedMainThread " + product.id);
        }

        @Override
        public void onVideoPrepared() {
        }

        @Override
        public void onVideoPreparedMainThread() {
            LogHelper.writeLogInfo("Product_CP1", "onVideoPreparedMainThread " + product.id + ", " + product.is_read);
            // is_read is set before the request answers, so later prepares of this product send no
            // second read, even if this one fails.
            if (!product.is_read) {
                product.is_read = true;
                // The response refreshes the counts, and Finish redraws the card if it still shows
                // this product.
                ApiClient.instance().readProduct(product.id, "", new ProductLikeCallback(holder, product));
            }
        }

        @Override
        public void onVideoCompletionMainThread() {
            LogHelper.writeLogInfo("Product_CP1", "onVideoCompletionMainThread " + product.id);
        }

        @Override
        public void onErrorMainThread(int what, int extra) {
            LogHelper.writeLogInfo("Product_CP1", "onErrorMainThread " + product.id
                    + " what " + what + " extra " + extra);

            // The error is recorded on the product. The debug-text update is posted to tvDebug's
            // message queue and runs after this callback returns, under the same debug or admin
            // rule that bindHolder uses.
            product.isVideoLinkError = true;
            holder.tvDebug.post(new Runnable() {
                @Override
                public void run() {
                    if (ConfigHelper.getDebug(getContext())) {
                        holder.tvDebug.setVisibility(View.VISIBLE);
                        holder.tvDebug.setText(product.getDebug());
                    } else {
                        Login customer = ConfigHelper.getLogin(getContext());
                        if (ConfigHelper.isLogin() && customer.admin) {
                            holder.tvDebug.setVisibility(View.VISIBLE);
                            holder.tvDebug.setText(product.getDebug());
                        }
                    }
                }
            });

        }

        @Override
        public void onBufferingUpdateMainThread(int percent) {
        }

        @Override
        public void onVideoStoppedMainThread() {
        }
    }

    /**
     * A single tap reaches productListener.onClick only after a 200ms delay and only if no double
     * tap was seen. A double tap shows the heart overlay and likes the product if it was not liked
     * yet.
     */
    private class LikeGestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean doubleTapped = false;
        /**
         * The task submitted for the most recent single tap, kept so that a double tap can cancel
         * it.
         */
        Future pendingTap;
        // 더블탭이 아닐 때만 200ms 후에 단일 클릭을 전달
        Runnable tapRunnable = new Runnable() {
            @Override
            public void run() {
                // The executor thread only schedules this on the view's message queue and returns.
                // When the 200ms delay ends, the doubleTapped flag decides whether the click is
                // delivered, and the flag is cleared afterwards.
                holder.vBackground.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!doubleTapped && productListener != null) {
                            productListener.onClick();
                        }

                        doubleTapped = false;
                    }
                }, 200);
            }
        };

        VideoProductViewHolder holder;
        Product product;

        LikeGestureListener(VideoProductViewHolder holder, Product product) {
            this.holder = holder;
            this.product = product;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A new single-thread executor per tap. shutdown lets its thread end once the one
            // submitted task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            pendingTap = executor.submit(tapRunnable);
            executor.shutdown();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (pendingTap != null) {
                pendingTap.cancel(true);
            }

            doubleTapped = true;

            // 204 is 0.8 × 255, that is 80% opacity on the 0–255 scale; the same value is applied
            // to the drawable and background when they exist.
            holder.ivLike.setAlpha(204);

            if (holder.ivLike.getDrawable() != null) {
                holder.ivLike.getDrawable().setAlpha((int) Math.ceil(0.8f * 255));
            }

            if (holder.ivLike.getBackground() != null) {
                holder.ivLike.getBackground().setAlpha((int) Math.ceil(0.8f * 255));
            }

            holder.ivLike.setVisibility(View.VISIBLE);

            // Scale is reset to 1 so the bounce always starts from full size.
            holder.ivLike.setScaleX(1f);
            holder.ivLike.setScaleY(1f);
            Animation btnLikeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_03_10);
            BounceInterpolator btnLikeInterpolator = new BounceInterpolator(0.2, 30);
            btnLikeAnimation.setInterpolator(btnLikeInterpolator);
            btnLikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The overlay is hidden again when the bounce ends.
                    holder.ivLike.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.ivLike.startAnimation(btnLikeAnimation);

            // A double tap only ever likes. is_like is set before the request answers, so repeated
            // double taps send no further like calls.
            if (!product.is_like) {
                product.is_like = true;
                ApiClient.instance().setProductLike(product.id, "", new ProductLikeCallback(holder, product));
            }

            return super.onDoubleTap(e);
        }
    }

    /**
     * Sends avatar, name, info, comment and share clicks to productListener when it is set; the
     * like button toggles the like through the API itself.
     */
    private class HolderClickListener implements View.OnClickListener {
        VideoProductViewHolder holder;
        Product product;

        HolderClickListener(VideoProductViewHolder holder, Product product) {
            this.holder = holder;
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivUserImage:
                case R.id.tvVendorName:
                    if (productListener != null)
                        productListener.vendorPopup(product);
                    break;
                case R.id.btnInfo:
                    if (productListener != null)
                        productListener.infoClick(product);
                    break;
                case R.id.btnLike:
                    // 우선 처리하고
                    product.is_like = !product.is_like;

                    // is_like has already been flipped, so true now means the user just liked. The
                    // button image changes only when the callback's Finish calls setUpdate.
                    if (product.is_like) {
                        ApiClient.instance().setProductLike(product.id, "", new ProductLikeCallback(holder, product));
                    } else {
                        ApiClient.instance().removeProductLike(product.id, new ProductLikeCallback(holder, product));
                    }
                    break;
                case R.id.btnComment:
                case R.id.tvComments:
                    if (productListener != null)
                        productListener.commentClick(product);
                    break;
                case R.id.btnShare:
                    if (productListener != null)
                        productListener.shareClick(product);
                    break;
            }
        }
    }

    /**
     * Shared by the read, like and unlike requests. On success it copies the server's counts into
     * the product; in every case it redraws the card if it still shows that product.
     */
    private class ProductLikeCallback extends ApiCallback<ProductInfo> {
        VideoProductViewHolder holder;
        Product product;

        ProductLikeCallback(VideoProductViewHolder holder, Product product) {
            this.holder = holder;
            this.product = product;
        }

        @Override
        public void Success(ProductInfo productExpand, Response response) {
            // Only the counts are copied; is_like keeps the value set when the request was sent,
            // so after a failure the redraw still shows that like state.
            product.viewed = productExpand.getViewed();
            product.liked = productExpand.getLiked();
            product.review_count = productExpand.getReview_count();
        }

        @Override
        public void Failure(ApiCallback.ApiError error) {
            super.Failure(error);
            // 실패하면 반영하지 않고
        }

        @Override
        public void Finish(boolean success) {
            // Runs after both success and failure. The row is redrawn from whatever the product
            // now holds, but only if the row still shows this product.
            if (product.id.equals(holder.tvPercents.getTag())) {
                setUpdate(holder, product);
            }
        }
    }
}
