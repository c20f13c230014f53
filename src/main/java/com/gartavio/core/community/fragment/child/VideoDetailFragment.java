/*
 * Shows one product video with an overlay of its creator, counts, tags, music, link card and price
 * banner, and, for a live product, a socket chat with viewers, hearts and gifts. The owner builds
 * it through newInstance with a shared VideoPlayerManager, then drives playback with startPlaying
 * and stopPlaying. The player calls back through the MainThreadMediaPlayerListener methods, which
 * reveal the player, mark the product read and report to VideoDetailListener. Clicks, API
 * callbacks and dialog dismissals change the mutable product in place and then call
 * bindProductInfo to redraw the overlay from it. In live mode a ChatNewHelper and a half-second
 * TickTask feed chatMessages, while gift and like animations share giftImage and take turns
 * through the likeAnimating flag.
 */
package com.gartavio.core.community.fragment.child;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gartavio.library.layout.GartavioRecyclerView;
import gartavio.library.layout.BackPressEditText;
import gartavio.library.layout.bezier.PeriscopeLayout;
import gartavio.library.layout.hashtag.listener.OnHashTagClickListener;
import gartavio.library.layout.hashtag.views.HashTagView;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.SearchResultActivity;
import com.gartavio.core.adapter.UserAvatarAdapter;
import com.gartavio.core.adapter.ChatMessageAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.activity.ShopActivity;
import com.gartavio.core.dialog.CommentDialog;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.dialog.GiftDialog;
import com.gartavio.core.dialog.ShareDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.dialog.listener.DismissListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.ProductSpans;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.animation.BounceInterpolator;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Level;
import com.gartavio.core.models.LiveItem;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.ProductInfo;
import com.gartavio.core.models.rewardModel.SendDiamond;
import com.gartavio.core.models.socketioModel.MessageNew;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.lovely.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.google.gson.Gson;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * Fragment for one feed item that is also the player's main-thread listener, so startPlaying
 * registers it with playerView and onStop removes it. Most methods read product and the overlay
 * views without null checks, so they assume onCreateView ran setupViews with a non-null product.
 */
public class VideoDetailFragment extends Fragment implements View.OnClickListener, MediaPlayerWrapper.MainThreadMediaPlayerListener {

    /**
     * Shared interpolators: the decelerating one eases the 2x-to-1x pop-ins, and the accelerating
     * one drives the shrink-to-zero exits and the long-press fade.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    TextView beansText;
    ImageView giftIcon;
    TextView productBeanCountText;
    TextView likesText;
    ImageView likeIcon;
    TextView reviewsText;
    /**
     * Most recent review dialog opened by showReviewDialog, kept so onActivityResult can forward
     * vendor search results to it; null until that dialog is first shown.
     */
    CommentDialog vendorSearchDialog;

    LinearLayout bottomLayout;
    LinearLayout rightLayout;

    InputMethodManager inputMethodManager;
    LinearLayout chatInputLayout;
    LinearLayout bottomSendLayout;
    BackPressEditText messageEdit;
    ImageButton sendButton;

    /**
     * Player manager handed in by newInstance and used by the caller as well; startPlaying gives
     * it this fragment's playerView and stopPlaying asks it to stop playback.
     */
    com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager;
    VideoPlayerView playerView;
    ImageView coverImage;
    ImageView playControlIcon;
    ProgressBar loadingSpinner;
    PeriscopeLayout periscopeLayout;

    CircleImageView musicImage;
    TextView musicNameText;

    LinearLayout productBanner;
    TextView productNameText;
    TextView productDescText;
    TextView productSaleText;
    TextView productAmountText;
    TextView productOrgAmountText;

    RecyclerView userListView;
    UserAvatarAdapter userAdapter;

    ChatNewHelper chatHelper;
    GartavioRecyclerView chatListView;
    ChatMessageAdapter chatAdapter;
    /**
     * Kept as a field because addChatMessage scrolls through it after each insert; stackFromEnd
     * keeps a short list pinned to the bottom of the chat area.
     */
    LinearLayoutManager chatLayoutManager;

    /**
     * Product shown here; click handlers and API callbacks change its fields in place, so any
     * screen refresh must go through bindProductInfo afterwards.
     */
    Product product;
    Login currentLogin;
    VideoDetailListener videoDetailListener;
    /**
     * Set once by download(); while non-null, onStop also shuts down the cache proxy for this
     * product's video URL.
     */
    Thread downloadThread;
    private GestureDetector gestureDetector;
    private RequestManager glideRequests;
    LinearLayout storyLayout;
    TextView idText;
    CircleImageView userImage;
    TextView userNameText;
    TextView viewsText;
    TextView channelText;
    ImageButton followButton;
    LinearLayout benineCardLayout;
    FrameLayout benineTipLayout;
    TextView benineTipText;
    ImageButton benineCardButton;
    LinearLayout headerTagLayout;
    TextView hotTagText;
    TextView newTagText;
    TextView recommendTagText;
    LinearLayout tagLayout;
    TextView tagText1;
    TextView tagText2;
    TextView tagText3;
    HashTagView hashTagView;
    ImageView giftImage;
    ImageView beanImage;
    /**
     * Index of this page in the owner's list, set directly by the owner and returned through
     * VideoDetailListener.onVideoPrepared; stays -1 if the owner never sets it.
     */
    public int position = -1;

    /**
     * Read only inside setupViews, so hideBottomReview must run before onCreateView to hide the
     * bottom review bar.
     */
    boolean reviewEnabled = true;
    /**
     * One-shot request from newInstance: the first startPlaying clears it and opens the review
     * dialog 150 ms later.
     */
    boolean showReview = false;
    /**
     * Seconds watched since the last onResume, advanced by 0.5 on each TickTask run, so it only
     * grows while live chat ticks. TickTask compares it to exactly 0.5, 60 and 180 to fire timed
     * chat messages; half steps are exact in float, so those equality checks are reached. onStop
     * turns it into an experience count.
     */
    float watchSeconds = 0;
    /**
     * Image URL used for the blurred cover; setProduct picks it, and a failed blur load resets it
     * to empty.
     */
    String coverUrl = "";

    /**
     * Customer ids shown as avatars; the same list object is given to UserAvatarAdapter, so each
     * change here is followed by notifyDataSetChanged.
     */
    List<String> userIds = new ArrayList<>();
    /**
     * Chat rows shared with ChatMessageAdapter; every add or remove is paired with a matching
     * notifyItem call, and trimChatMessages keeps at most ten rows.
     */
    List<MessageNew> chatMessages = new ArrayList<>();
    /**
     * A single reused TickTask instance, so scheduleTick and cancelTick can remove pending runs
     * from the handler by identity.
     */
    Runnable tickTask = new TickTask();
    Handler handler = new Handler();
    /**
     * True between a startPlaying that took effect and the next stopPlaying, onStop or player stop
     * callback; startPlaying skips setup while it is set.
     */
    private AtomicBoolean playing = new AtomicBoolean(false);

    /**
     * Sets the player manager and product straight on the fields; isSupportVisibleHintMod only
     * affects contentVisible through setContentHide.
     */
    public static VideoDetailFragment newInstance(com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager, Product product, boolean isSupportVisibleHintMod) {
        VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
        videoDetailFragment.videoPlayerManager = videoPlayerManager;
        videoDetailFragment.product = product;
        videoDetailFragment.setContentHide(isSupportVisibleHintMod);
        return videoDetailFragment;
    }

    /**
     * Same as the shorter factory, plus a review dialog request and a gift id whose animation
     * startPlaying plays once.
     */
    public static VideoDetailFragment newInstance(com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager, Product product, boolean isSupportVisibleHintMod, boolean isShowReview, String giftId) {
        VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
        videoDetailFragment.videoPlayerManager = videoPlayerManager;
        videoDetailFragment.product = product;
        videoDetailFragment.showReview = isShowReview;
        videoDetailFragment.giftId = giftId;
        videoDetailFragment.setContentHide(isSupportVisibleHintMod);
        return videoDetailFragment;
    }

    /**
     * Glide requests are tied to this fragment's lifecycle; currentLogin is read once here, then
     * changed and saved back by onStop and the gift flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glideRequests = Glide.with(this);
        currentLogin = ConfigHelper.getLogin(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create views
        View view = inflater.inflate(R.layout.fragment_video_detail, container, false);
        playerView = (VideoPlayerView) view.findViewById(R.id.playback);
        playerView.setScaleType(com.volokh.danylo.video_player_manager.ui.ScalableTextureView.ScaleType.ASPECT_FILL);
        // The player stays transparent so the cover image shows through until
        // onVideoPreparedMainThread sets alpha to 1.
        playerView.setAlpha(0);

        loadingSpinner = (ProgressBar) view.findViewById(R.id.spinner);
        // Tints the indeterminate spinner drawable white with SRC_IN, so the drawable's shape
        // keeps and only its color changes.
        loadingSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        playControlIcon = (ImageView) view.findViewById(R.id.ivPlayControl);
        // Hidden until a single tap pauses the video, which pops the icon in.
        playControlIcon.setVisibility(View.INVISIBLE);
        coverImage = (ImageView) view.findViewById(R.id.ivImage);

        // Without a product only the player, spinner, play icon and cover are found; the overlay
        // views stay unset, and bindProductInfo's userNameText check then skips binding.
        if (product != null) {
            // Set before setupViews because setupViews hides the review button and picks the input
            // hint from it.
            liveMode = product.isLive();
            setupViews(view);
            setProduct(product);

            LogHelper.writeLog("VideoDetailFragment", "onCreateView " + product.id);
        }

        return view;
    }

    /**
     * Finds and wires every overlay view, then binds the product once at the end. It needs
     * currentLogin and product, since it compares customer ids to choose between the gift icon and
     * the bean icon.
     */
    private void setupViews(View parent) {
        parent.findViewById(R.id.ivLine).setBackgroundResource(R.color.line_color);
        storyLayout = (LinearLayout) parent.findViewById(R.id.layoutStory);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        View vBackground = parent.findViewById(R.id.vBackground);
        vBackground.setClickable(true);
        vBackground.setSoundEffectsEnabled(false);
        // Every touch goes to gestureDetector. On release or cancel the long-press fade is undone:
        // onLongPress stores its AnimatorSet in storyLayout's tag, which is cancelled here before
        // alpha is forced back to 1, so the overlay stays dimmed only while the finger is down.
        vBackground.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (storyLayout.getTag() instanceof AnimatorSet) {
                            AnimatorSet s = (AnimatorSet) storyLayout.getTag();
                            s.cancel();
                        }

                        if (storyLayout.getAlpha() != 1) {
                            storyLayout.setAlpha(1.0f);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }

                return gestureDetector.onTouchEvent(event);
            }
        });

        // create listeners
        userImage = (de.hdodenhof.circleimageview.CircleImageView) parent.findViewById(R.id.ivUserImage);
        userImage.setOnClickListener(this);

        LinearLayout llUserInfo = (LinearLayout) parent.findViewById(R.id.llUserInfo);
        llUserInfo.setOnClickListener(this);

        benineCardLayout = (LinearLayout) parent.findViewById(R.id.llBenineCard);
        benineCardLayout.setVisibility(View.INVISIBLE);

        benineTipText = (TextView) parent.findViewById(R.id.tvBenineTip);
        benineTipText.setOnClickListener(this);
        benineTipText.setText("");

        benineTipLayout = (FrameLayout) parent.findViewById(R.id.flBenineTip);
        benineTipLayout.setOnClickListener(this);

        benineCardButton = (ImageButton) parent.findViewById(R.id.ibCard);
        benineCardButton.setOnClickListener(this);

        userNameText = (TextView) parent.findViewById(R.id.tvUserName);
        userNameText.setOnClickListener(this);

        viewsText = (TextView) parent.findViewById(R.id.tvViews);
        channelText = (TextView) parent.findViewById(R.id.tvChannel);

        headerTagLayout = (LinearLayout) parent.findViewById(R.id.llHeaderTag);
        headerTagLayout.setVisibility(View.GONE);

        hotTagText = (TextView) parent.findViewById(R.id.tvTagHot);
        hotTagText.setVisibility(View.GONE);

        newTagText = (TextView) parent.findViewById(R.id.tvTagNew);
        newTagText.setVisibility(View.GONE);

        recommendTagText = (TextView) parent.findViewById(R.id.tvTagRecommend);
        recommendTagText.setVisibility(View.GONE);

        tagLayout = (LinearLayout) parent.findViewById(R.id.llTag);
        tagLayout.setVisibility(View.INVISIBLE);

        tagText1 = (TextView) parent.findViewById(R.id.tvTag1);
        tagText1.setOnClickListener(this);

        tagText2 = (TextView) parent.findViewById(R.id.tvTag2);
        tagText2.setOnClickListener(this);

        tagText3 = (TextView) parent.findViewById(R.id.tvTag3);
        tagText3.setOnClickListener(this);

        hashTagView = (HashTagView) parent.findViewById(R.id.tvTag);
        // A '#' tag opens search results on tab index 2 with the tag text. An '@' tag is matched
        // by name against product.customers and opens a CustomerInfoDialog for each customer with
        // that name, so a repeated name opens one dialog per match and an unknown name opens none.
        hashTagView.setOnHashTagClickListener(new OnHashTagClickListener() {
            @Override
            public void onClick(HashTagView hashTagView, char tagType, String tag) {
                if (tagType == '#') {
                    Intent intent = new Intent(VideoDetailFragment.this.getActivity(), SearchResultActivity.class);
                    intent.putExtra("EXTRA_SEARCH_RESULT_TAB_INDEX", 2);
                    intent.putExtra("EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING", tag);
                    VideoDetailFragment.this.getActivity().startActivity(intent);
                } else if (tagType == '@') {
                    if (product.customers == null) return;
                    CustomerInfoDialog dialog = new CustomerInfoDialog();
                    for (CustomerTag customer : product.customers) {
                        if (customer.name.equals(tag)) {
                            dialog.setData(customer.customer_id, "");
                            dialog.show(VideoDetailFragment.this.getActivity().getFragmentManager(), null);
                        }
                    }
                }
            }
        });

        followButton = (ImageButton) parent.findViewById(R.id.ibFollow);
        followButton.setOnClickListener(this);

        beanImage = (ImageView) parent.findViewById(R.id.ivBean);
        beansText = (TextView) parent.findViewById(R.id.tvBeans);
        giftImage = (ImageView) parent.findViewById(R.id.ivGift);

        LinearLayout llChat = (LinearLayout) parent.findViewById(R.id.llChat);
        llChat.setOnClickListener(this);

        FrameLayout flShare = (FrameLayout) parent.findViewById(R.id.flShare);
        flShare.setOnClickListener(this);

        View flGift = parent.findViewById(R.id.flGift);
        giftIcon = (ImageView) parent.findViewById(R.id.icnGift);
        // Viewers of someone else's video get a clickable gift icon; the owner sees a bean icon
        // with no click listener, and bindProductInfo switches it to the filled bean once bean_cnt
        // is above zero.
        if (!currentLogin.customer_id.equals(product.getCustomerId())) {
            giftIcon.setImageResource(R.drawable.ic_feed_gift);
            flGift.setOnClickListener(this);
        } else {
            giftIcon.setImageResource(R.drawable.ic_feed_bean_white);
        }
        productBeanCountText = (TextView) parent.findViewById(R.id.tvProductBeanCnt);
        // Placeholder until bindProductInfo writes product.bean_cnt_unit.
        productBeanCountText.setText("0");

        LinearLayout llReview = (LinearLayout) parent.findViewById(R.id.llReview);
        llReview.setOnClickListener(this);
        // Reviews are hidden for live items; the chat input takes their place through llChat.
        if (liveMode) {
            llReview.setVisibility(View.INVISIBLE);
        }
        parent.findViewById(R.id.ibEtc).setOnClickListener(this);

        bottomLayout = (LinearLayout) parent.findViewById(R.id.llBottom);

        rightLayout = (LinearLayout) parent.findViewById(R.id.llRight);

        TextView tvShowEdit = (TextView) parent.findViewById(R.id.tvShowEdit);
        // The same input stub reads as a chat prompt in live mode and as a review prompt
        // otherwise, matching what llChat opens on click.
        if (liveMode) {
            tvShowEdit.setText(R.string.chart_join);
        } else {
            tvShowEdit.setText(R.string.activity_review_hint);
        }
        reviewsText = (TextView) parent.findViewById(R.id.tvReviews);
        LinearLayout llLike = (LinearLayout) parent.findViewById(R.id.llLike);
        llLike.setOnClickListener(this);
        likesText = (TextView) parent.findViewById(R.id.tvLikes);
        likeIcon = (ImageView) parent.findViewById(R.id.ivLike);
        likeIcon.setImageResource(R.drawable.btn_heart_icon);
        periscopeLayout = (PeriscopeLayout) parent.findViewById(R.id.periscope);

        LinearLayoutManager userListLayoutManager = new LinearLayoutManager(getContext());
        userListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        userAdapter = new UserAvatarAdapter(getContext(), userIds);
        userAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The adapter's position indexes userIds directly, so the list must not change
                // between binding and the click.
                String customerId = userIds.get(position);
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(customerId, "");
                dialog.show(getActivity().getFragmentManager(), null);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
        userListView = (RecyclerView) parent.findViewById(R.id.rvUserList);
        userListView.setHasFixedSize(true);
        userListView.setLayoutManager(userListLayoutManager);
        userListView.setAdapter(userAdapter);

        musicNameText = (TextView) parent.findViewById(R.id.tvMusicName);
        musicImage = (CircleImageView) parent.findViewById(R.id.ivMusic);
        musicImage.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        chatInputLayout = (LinearLayout) parent.findViewById(R.id.llChatLayout);
        bottomSendLayout = (LinearLayout) parent.findViewById(R.id.llBottomSend);

        sendButton = (ImageButton) parent.findViewById(R.id.ibSendEnter);
        sendButton.setOnClickListener(this);

        messageEdit = (BackPressEditText) parent.findViewById(R.id.etMessage);
        // Back pressed inside the edit box closes the chat input bar instead of leaving the
        // screen.
        messageEdit.setOnBackPressListener(new BackPressEditText.OnBackPressListener() {
            @Override
            public void onBackPress() {
                hideChatInput();
            }
        });
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps send enabled only while there is text; clearing the box after a send
                // disables it again.
                sendButton.setEnabled(messageEdit.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // An IME action whose id is R.id.send, or IME_NULL, behaves like pressing the send
                // button, so both paths share one send check.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    sendButton.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        chatAdapter = new ChatMessageAdapter(getContext(), chatMessages);

        chatLayoutManager = new LinearLayoutManager(getContext());
        chatLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatLayoutManager.setReverseLayout(false);
        chatLayoutManager.setStackFromEnd(true);

        chatListView = (GartavioRecyclerView) parent.findViewById(R.id.rvChat);
        // The last setLayoutManager call wins, so chatLayoutManager with stackFromEnd is the one
        // in use.
        chatListView.setLayoutManager(new LinearLayoutManager(getContext()));
        chatListView.setAdapter(chatAdapter);
        chatListView.setItemAnimator(new ChatMessageAdapter.ChatItemAnimator());
        chatListView.setLayoutManager(chatLayoutManager);
        // The chat overlay ignores touches, so touches reach the views beneath it.
        chatListView.setTouchDisabled();

        LinearLayout llBottomReview = (LinearLayout) parent.findViewById(R.id.llBottomReview);
        llBottomReview.setOnClickListener(this);
        // Decided once here from reviewEnabled; later calls to hideBottomReview do not change this
        // view.
        if (!reviewEnabled) {
            llBottomReview.setVisibility(View.INVISIBLE);
        }

        productBanner = (LinearLayout) parent.findViewById(R.id.llProductBanner);
        productNameText = (TextView) parent.findViewById(R.id.tvProductName);
        productDescText = (TextView) parent.findViewById(R.id.tvProductDesc);
        productSaleText = (TextView) parent.findViewById(R.id.tvProductSale);
        productAmountText = (TextView) parent.findViewById(R.id.tvProductAmt);
        productOrgAmountText = (TextView) parent.findViewById(R.id.tvProductOrgAmt);
        idText = (TextView) parent.findViewById(R.id.tvId);

        ImageLoader.setUserImage(userImage, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.ic_img_signin_defaultavatar, StringUtils.DpToPixel(getContext(), 30), StringUtils.DpToPixel(getContext(), 30));
        // Seeds heartIconRes from is_like so that updateLikeIcon, run by bindProductInfo below,
        // sees no white-to-red change for an already liked product and does not play the bounce.
        if (product.is_like) {
            heartIconRes = R.drawable.ic_feed_heart_red;
        } else {
            heartIconRes = R.drawable.ic_feed_heart_white;
        }
        bindProductInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.writeLog("VideoDetailFragment", "onStart " + product.id);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.writeLog("VideoDetailFragment", "onResume " + product.id);
        // The watch timer restarts on every resume, so experience reported in onStop covers only
        // the latest visible stretch.
        watchSeconds = 0;

        if (musicImage.getAnimation() != null) {
            musicImage.getAnimation().cancel();
        }
        // Spins the music disc a full turn every 10000 ms around a pivot 25 dp from the left and
        // top, repeating forever; onPause cancels it and the next resume builds a new one.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, StringUtils.DpToPixel(getContext(), 25), StringUtils.DpToPixel(getContext(), 25));
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(10000);
        musicImage.setAnimation(anim);

        // onStop cancels the tip shake, so it is rebuilt here when the tip is still visible; the
        // end listener restarts the same Animation, which makes it loop until cancelled.
        if (benineTipText.getVisibility() == View.VISIBLE) {
            benineTipLayout.setAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.layout_shake));
            benineTipLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Follow state may have changed in a dialog or another screen while paused.
        updateFollowButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.writeLog("VideoDetailFragment", "onPause " + product.id);
        if (musicImage.getAnimation() != null) {
            musicImage.getAnimation().cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.writeLog("VideoDetailFragment", "onStop " + product.id);
        playing.set(false);
        if (liveMode) {
            // The cast applies to watchSeconds + 1 before the integer divisions, giving one unit
            // per full 600 seconds: 1199.5 s becomes 1200, then 20, then 2; 598 s becomes 599,
            // then 9, then 0.
            int expCnt = (int) (watchSeconds + 1) / 60 / 10;
            ApiClient.instance().setExpDynamic(2, expCnt, "", new ApiCallback<Level>() {
                @Override
                public void Success(Level level, Response response) {
                    // Only a rise in level is saved; the login is updated, the level-up flag set
                    // and the login stored again.
                    if (currentLogin.level < level.user_level) {
                        currentLogin.level = level.user_level;
                        currentLogin.level_color = level.level_color;
                        ConfigHelper.setLevelUp(true);
                        ConfigHelper.setLogin(getContext(), currentLogin);
                    }
                }
            });
        }

        Animation a = benineTipLayout.getAnimation();
        if (a != null) {
            a.cancel();
        }

        try {
            // Only a fragment that started its own download asks the cache proxy to stop this URL;
            // the whole block is wrapped so a failure here cannot break onStop.
            if (downloadThread != null) {
                com.danikula.videocache.HttpProxyCacheServer proxy = ShopApplication.getProxy(getContext());
                if (proxy != null) {
                    proxy.shutdown(product.getVideoUrl());
                }
            }

            playerView.removeMediaPlayerListener(this);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.writeLogWarn("VideoDetailFragment", "onDestroy " + product.id);
        // Stops pending image loads into the cover and avatar before the fragment goes away.
        ImageLoader.clear(coverImage);
        ImageLoader.clear(userImage);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityType activityType = ActivityType.ConvertInt(requestCode);

        // Only vendor search results with result code 1000 are handled, and only while the last
        // review dialog is still active.
        switch (activityType) {
            case VendorSearch:
                if (resultCode == 1000) {
                    if (vendorSearchDialog.isActive()) {
                        vendorSearchDialog.onActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Gson is built per click and used only by the hashtag and music branches to pass their
        // object to the next activity as JSON.
        Gson gson = StringUtils.CreateGsonBuilder();
        switch (view.getId()) {
            case R.id.flBenineTip:
            case R.id.tvBenineTip: {
                // Both the clear and the cancel are needed to end the looping shake, since its end
                // listener restarts it.
                benineTipLayout.clearAnimation();
                Animation a = benineTipLayout.getAnimation();
                if (a != null) {
                    a.cancel();
                }
                benineTipLayout.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.llUserInfo:
            case R.id.ivUserImage: {
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(product.getCustomerId(), product.id);
                // The dialog can change follow state, so its callbacks update product.vendor and
                // redraw; a follow also stores the new vendor_follow_id that a later unfollow
                // sends.
                dialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
                    @Override
                    public void follow(String vendorFollowId) {
                        product.vendor.isFollow = true;
                        product.vendor.vendor_follow_id = vendorFollowId;
                        bindProductInfo();
                    }

                    @Override
                    public void unfollow() {
                        product.vendor.isFollow = false;
                        bindProductInfo();
                    }
                });
                dialog.show(getActivity().getFragmentManager(), null);
            }
            break;
            case R.id.ibFollow: {
                // Follow and unfollow are optimistic: the button flips and the overlay redraws
                // before the request. Finish redraws again whether or not the call failed, and
                // Success only confirms the state already set.
                if (product.vendor.isFollow) {
                    product.vendor.isFollow = false;
                    bindProductInfo();
                    ApiClient.instance().setCustomerUnFollow(product.vendor.vendor_follow_id, new ApiCallback<Void>() {
                        @Override
                        public void Success(Void followResult, Response response) {
                            product.vendor.isFollow = false;
                        }

                        @Override
                        public void Finish(boolean hasError) {
                            bindProductInfo();
                        }
                    });
                } else {
                    product.vendor.isFollow = true;
                    bindProductInfo();

                    VendorFollow vendorFollow = new VendorFollow();
                    vendorFollow.vendor_id = product.vendor.vendor_id;
                    vendorFollow.customer_id = product.getCustomerId();
                    ApiClient.instance().setCustomerFollow(vendorFollow, new ApiCallback<String>() {
                        @Override
                        public void Success(String vendorFollowId, Response response) {
                            product.vendor.isFollow = true;
                            product.vendor.vendor_follow_id = vendorFollowId;
                            // In a live room a successful follow is also announced to the chat as
                            // a TYPE_FOLLOW system message.
                            if (chatHelper != null) {
                                chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_FOLLOW.ordinal(), 0, "");
                            }
                        }

                        @Override
                        public void Finish(boolean hasError) {
                            bindProductInfo();
                        }
                    });
                }
            }
            break;
            case R.id.tvUserName: {
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(product.getCustomerId(), product.id);
                dialog.show(getActivity().getFragmentManager(), null);
            }
            break;
            case R.id.tvTag1: {
                // The first hashtag is sent to CrewActivity as JSON; the request goes through the
                // host activity, so its result arrives at the activity's onActivityResult. tvTag2
                // and tvTag3 do the same for indexes 1 and 2, and bindProductInfo only shows a tag
                // view when its index exists.
                String crew1 = gson.toJson(product.hashTags.get(0));
                Intent intent = new Intent(getActivity(), CrewActivity.class);
                intent.putExtra("crew", crew1);
                getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
            }
            break;
            case R.id.tvTag2: {
                String crew1 = gson.toJson(product.hashTags.get(1));
                Intent intent = new Intent(getActivity(), CrewActivity.class);
                intent.putExtra("crew", crew1);
                getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
            }
            break;
            case R.id.tvTag3: {
                String crew1 = gson.toJson(product.hashTags.get(2));
                Intent intent = new Intent(getActivity(), CrewActivity.class);
                intent.putExtra("crew", crew1);
                getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
            }
            break;
            case R.id.ibCard:
            case R.id.llBenineCard: {
                // Playback stops before leaving for the link or the shop so the video does not
                // keep playing behind it.
                stopPlaying();

                // A product with a site link opens it in a Custom Tab with the theme toolbar color
                // and logs the click; without one the time-sale shop screen opens for a result.
                if (!StringUtils.IsNullOrWhiteSpace(product.site_link)) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.theme_background));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(product.site_link));
                    AnalyticsHelper.benineCardClick(product.id, product.site_link, ProductSpans.getSiteLink(product).toString());
                } else {
                    Intent intent = new Intent(getActivity(), ShopActivity.class);
                    getActivity().startActivityForResult(intent, ActivityType.ProductTimeSale.getValue());
                }
            }
            break;
            case R.id.llChat: {
                if (liveMode) {
                    showChatInput();
                } else {
                    showReviewDialog();
                }
            }
            break;
            case R.id.ibSendEnter: {
                // Blank or whitespace-only text is not sent, and nothing is sent before the live
                // chat is connected; the box is cleared only after a send.
                if (chatHelper != null && !StringUtils.IsNullOrWhiteSpace(messageEdit.getText().toString())) {
                    chatHelper.sendMessage(messageEdit.getText().toString());
                    messageEdit.setText("");
                }
            }
            break;
            case R.id.flGift: {
                showGiftDialog();
            }
            break;
            case R.id.llReview: {
                showReviewDialog();
            }
            break;
            case R.id.ibEtc: {
                showShareDialog();
            }
            break;
            case R.id.llBottomReview: {
                showReviewDialog();
            }
            break;
            case R.id.llLike: {
                // In live mode a like is just an add_heart chat message; the room's counter comes
                // back through add_heart.
                if (liveMode) {
                    if (chatHelper != null) {
                        chatHelper.sendMessage(ChatNewHelper.MessageType.add_heart.toString());
                    }
                } else {
                    // Outside live mode the like toggles locally first, then the server call's
                    // ProductInfoCallback overwrites counts with the server's values.
                    product.is_like = !product.is_like;
                    if (product.is_like) {
                        AnalyticsHelper.like(product.id, currentLogin.customer_id);
                        ApiClient.instance().setProductLike(product.id, "", new ProductInfoCallback());
                        // liked is kept as a decimal string, so it is parsed, changed and written
                        // back: "41" becomes "42" on like.
                        product.liked = String.valueOf(Integer.valueOf(product.liked) + 1);
                    } else {
                        ApiClient.instance().removeProductLike(product.id, new ProductInfoCallback());
                        // Unlike never goes below zero: "0" gives -1, which is clamped back to
                        // "0".
                        int count = Integer.valueOf(product.liked) - 1;
                        if (count < 0) count = 0;
                        product.liked = String.valueOf(count);
                    }
                    bindProductInfo();
                }
            }
            break;
            case R.id.ivMusic:
                // Only products that use a music track open MusicActivity; the disc ignores taps
                // otherwise.
                if (product.is_music) {
                    String serializedMusic = gson.toJson(product.music);
                    Intent intent = new Intent(getActivity(), MusicActivity.class);
                    intent.putExtra("music", serializedMusic);
                    getActivity().startActivityForResult(intent, ActivityType.Music.getValue());
                }
                break;
        }
    }

    @Override
    public void onVideoSizeChangedMainThread(int width, int height) {
        LogHelper.writeLogInfo("VideoDetailFragment", "onVideoSizeChangedMainThread "
                + product.id);
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onVideoPreparedMainThread() {
        LogHelper.writeLogInfo("VideoDetailFragment", "onVideoPreparedMainThread "
                + product.id);
        // First point the video is ready, so the player becomes visible over the cover.
        playerView.setAlpha(1);
        // For cached videos the spinner hides here; otherwise onBufferingUpdateMainThread hides it
        // once buffering reaches 100 percent.
        if (product.isVideoCache(getContext())) {
            loadingSpinner.setVisibility(View.INVISIBLE);
        }

        // The link tip shakes only when the card was shown and its text was set by
        // updateBenineCard; the end listener restarts the same animation so it loops until a tap
        // or onStop cancels it.
        if (product.show_benine && !StringUtils.IsNullOrWhiteSpace(benineTipText.getText().toString())) {
            benineTipLayout.setVisibility(View.VISIBLE);
            benineTipLayout.setAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.layout_shake));
            benineTipLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // The read is reported once per product object: is_read is set before the request, so a
        // repeated prepare does not report it again. The view analytics event gets the
        // milliseconds since startPlaying.
        if (!product.is_read) {
            product.is_read = true;
            ApiClient.instance().readProduct(product.id, "", new ApiCallback<ProductInfo>() {
                @Override
                public void Success(ProductInfo productInfo, Response response) {
                    // Live counts come from chat events, so server counts are applied only to
                    // recorded videos.
                    if (!liveMode) {
                        setProductInfo(productInfo);
                    }
                    AnalyticsHelper.view(product.vendor.getVendorName(), product.tax_class_id, product.id, System.currentTimeMillis() - playStartTime);
                }
            });
        }
        // The owner is told which page is prepared, using the position it set.
        if (videoDetailListener != null) {
            videoDetailListener.onVideoPrepared(position);
        }
    }

    @Override
    public void onVideoCompletionMainThread() {
        LogHelper.writeLogInfo("VideoDetailFragment", "onVideoCompletionMainThread "
                + product.id);
    }

    @Override
    public void onErrorMainThread(int what, int extra) {
        LogHelper.writeLogError("VideoDetailFragment", "onErrorMainThread " + product.id + ", what " + what + ", extra " + extra);
        // For error code 1, or -38 with extra 0, playback that was meant to be running is
        // restarted from the saved position by stopPlaying and startPlaying; other codes are only
        // logged.
        switch (what) {
            case 1:
                if (playing.get()) {
                    stopPlaying();
                    startPlaying();
                }
                break;
            case -38:
                if (extra == 0) {
                    if (playing.get()) {
                        stopPlaying();
                        startPlaying();
                    }
                }
                break;
        }

        // The listener is told on error just as on a successful prepare.
        if (videoDetailListener != null) {
            videoDetailListener.onVideoPrepared(position);
        }
    }

    @Override
    public void onBufferingUpdateMainThread(int percent) {
        // Only a full buffer while playing hides the spinner; partial updates leave it showing.
        if (percent == 100 && loadingSpinner.getVisibility() != View.INVISIBLE && isPlaying()) {
            loadingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVideoStoppedMainThread() {
        LogHelper.writeLogInfo("VideoDetailFragment", "onVideoStoppedMainThread " + product.id + ", currentPosition " + product.currentPosition);
        // Clearing the flag lets the next startPlaying set up playback again after the player
        // stops by itself.
        playing.set(false);
    }

    public Product getProduct() {
        // Never returns null: without a product, each call returns a new empty Product.
        return product == null ? new Product() : product;
    }

    /**
     * Replaces the product and resets the cover and player alpha at once, then picks the cover and
     * rebinds in a runnable posted to playerView. It needs onCreateView to have run, because
     * playerView and coverImage are used directly.
     */
    public void setProduct(Product p) {
        LogHelper.writeLogInfo("VideoDetailFragment", "setProduct " + p.id);
        this.product = p;
        // heartIconRes follows the new product's like state so the first bind does not bounce an
        // already liked heart.
        if (this.product.is_like) {
            heartIconRes = R.drawable.ic_feed_heart_red;
        } else {
            heartIconRes = R.drawable.ic_feed_heart_white;
        }
        ImageLoader.clear(coverImage);
        playerView.setAlpha(0);
        playerView.post(new Runnable() {
            @Override
            public void run() {
                // The first product image is the default cover; it is used as is unless video_type
                // is "1".
                if (product.images != null && !product.images.isEmpty()) {
                    coverUrl = product.images.get(0);
                }

                if (product.video_type.equals("1")) {
                    switch (product.video_orientation) {
                        // Orientation "2" scales the video to CENTER and loads the first image
                        // unblurred. coverUrl is then cleared, so the blur step below is skipped
                        // and the placeholder resource is set on coverImage.
                        case "2":
                            playerView.setScaleType(com.volokh.danylo.video_player_manager.ui.ScalableTextureView.ScaleType.CENTER);
                            if (product.images != null && !product.images.isEmpty()) {
                                ImageLoader.setOriginalImage(coverImage, product.images.get(0));
                            }
                            coverUrl = "";
                            break;
                        // Orientation "3" fills with CENTER_FILL and falls back to product.image
                        // when there is no first image; "1" and any other value keep ASPECT_FILL
                        // with the same fallback.
                        case "3":
                            playerView.setScaleType(com.volokh.danylo.video_player_manager.ui.ScalableTextureView.ScaleType.CENTER_FILL);
                            if (StringUtils.IsNullOrWhiteSpace(coverUrl)) {
                                coverUrl = product.image;
                            }
                            break;
                        case "1":
                        default:
                            if (StringUtils.IsNullOrWhiteSpace(coverUrl)) {
                                coverUrl = product.image;
                            }
                            break;
                    }
                }

                // The cover is a blur (radius argument 25) of coverUrl; with no URL the
                // placeholder drawable is shown.
                if (StringUtils.IsNullOrWhiteSpace(coverUrl) == false) {
                    ImageLoader.setProductBlurImage(coverImage, coverUrl, 25, new ImageLoader.ImageLoadingListener() {
                        @Override
                        public void finish() {

                        }

                        @Override
                        public void error() {
                            coverUrl = "";
                        }
                    });
                } else {
                    coverImage.setImageResource(R.drawable.place_holder_product);
                }
                // Live state is recomputed from the new product before binding, since the bind
                // shows zeros for views and likes in live mode.
                liveMode = product.isLive();
                // userImage is set only by setupViews, so this check skips binding when the
                // overlay was never built.
                if (userImage != null) {
                    ImageLoader.setUserImage(userImage, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.ic_img_signin_defaultavatar, StringUtils.DpToPixel(getContext(), 30), StringUtils.DpToPixel(getContext(), 30));
                    bindProductInfo();
                }
            }
        });
    }

    public boolean getContentHide() {
        return false;
    }

    public void setContentHide(boolean isHide) {
        // contentVisible becomes 1 when content should show and 0 when it should hide.
        contentVisible = !isHide ? 1 : 0;
    }

    public void saveCurrentPosition() {
        if (playerView != null && product != null) {
            // Stores the player's position in the product so the next startPlaying resumes from
            // there.
            product.currentPosition = playerView.currentPosition();
        }
    }

    public void setVideoDetailListener(VideoDetailListener listener) {
        videoDetailListener = listener;
    }

    public void startPlaying() {
        // The playing flag makes repeat calls skip player setup; the live chat start below still
        // runs, and it is guarded by its own chatHelper check.
        if (playerView != null && playing.get() == false) {
            playing.set(true);

            // Start time for the view analytics event sent after the product read succeeds.
            playStartTime = System.currentTimeMillis();

            // The listener is added on each real start and removed in onStop, so player callbacks
            // reach this fragment only while it plays.
            playerView.addMediaPlayerListener(this);

            LogHelper.writeLog("VideoDetailFragment", "startPlaying " + product.id + ", position " + position + ", url " + product.getVideoUrl());
            LogHelper.writeLog("VideoDetailFragment", "startPlaying " + product.id + ", position " + position + ", cache url " + product.getVideoUrlWithCache(getContext()));
            // Plays the cache-aware URL from product.currentPosition, which stopPlaying and
            // saveCurrentPosition keep up to date.
            videoPlayerManager.playNewVideo(null, playerView, product.getVideoUrlWithCache(getActivity()), product.currentPosition);
            playControlIcon.setVisibility(View.INVISIBLE);

            // A gift id from newInstance plays its animation once, one second after playback
            // starts, then is cleared so later starts skip it; an unknown id plays nothing.
            if (StringUtils.IsNullOrWhiteSpace(giftId) == false) {
                LogHelper.writeLogDebug("VideoDetailFragment", "CommonUtils.IsNullOrWhiteSpace(giftId) == false " + giftId);
                playerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LiveItem gift = LiveItemRepository.getInstance().get(giftId);
                        if (gift != null) {
                            showGiftAnimation(gift.getGif_image());
                        }
                        giftId = "";
                    }
                }, 1000);
            }

            // The review request is cleared before posting, so the dialog opens only on the first
            // start.
            if (showReview) {
                LogHelper.writeLogDebug("VideoDetailFragment", "if(isShowReview) {");
                showReview = false;
                coverImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReviewDialog();
                    }
                }, 150);
            }
            // The link card is checked again here because ProductTimeRepository may have changed
            // since the last bind.
            updateBenineCard();
        }
        if (liveMode) {
            startLiveChat();
        }
    }

    public void stopPlaying() {
        LogHelper.writeLog("VideoDetailFragment", "stopPlaying " + product.id);
        playing.set(false);
        if (playerView != null) {
            // The position is saved before the manager stops playback, so a later startPlaying
            // resumes at the same point.
            product.currentPosition = playerView.currentPosition();
            videoPlayerManager.stopAnyPlayback();
        }
        // Live chat disconnects only while liveMode is still set.
        if (liveMode) {
            stopLiveChat();
        }

        // Gift animations waiting their turn are dropped, so none play after the page stops.
        pendingGifUrls.clear();
    }

    public boolean isPlaying() {
        // Reports false when the player view does not exist.
        return playerView == null ? false : playerView.isPlaying();
    }

    public void setProductInfo(ProductInfo productInfo) {
        // Recorded videos take the server's counts and bean totals; live products keep chat-driven
        // values.
        if (liveMode == false) {
            product.viewed = productInfo.getViewed();
            product.liked = productInfo.getLiked();
            product.review_count = productInfo.getReview_count();
            product.bean_cnt_unit = productInfo.bean_cnt_unit;
            product.bean_cnt = productInfo.bean_cnt;
        }
        // Live mode can be switched off here when the server says the product is no longer live,
        // but never switched on.
        if (liveMode && !productInfo.isLive()) {
            liveMode = false;
        }
        bindProductInfo();
    }

    public void hideBottomReview() {
        // Only effective before onCreateView, because setupViews reads the flag once.
        reviewEnabled = false;
    }

    public void download() {
        // Starts at most one download for this fragment, and none when the video is already
        // cached; FileHelper may return null, in which case nothing starts and a later call can
        // try again.
        if (downloadThread == null && !product.isVideoCache(getContext())) {
            downloadThread = FileHelper.getInstance().download(getContext(), product, null);
            if (downloadThread != null) {
                downloadThread.start();
            }
        }
    }

    /**
     * Last heart drawable shown, used by updateLikeIcon to detect a white-to-red change and play
     * the bounce only then.
     */
    private int heartIconRes = R.drawable.ic_feed_heart_white;
    /**
     * True while giftImage is showing a gift or like animation; showGiftAnimation queues new URLs
     * while it is set and showLikeAnimation does nothing.
     */
    private boolean likeAnimating = false;
    /**
     * URLs of gifts that arrived during an animation; being a stack, the most recent one plays
     * next, and stopPlaying empties it.
     */
    private Stack<String> pendingGifUrls = new Stack<>();

    /**
     * Redraws the overlay from product and then runs the card, follow, like, price and debug
     * updaters. Views are checked through userNameText, so before setupViews this does nothing; it
     * can be called any number of times.
     */
    private void bindProductInfo() {
        if (userNameText != null) {
            userNameText.setText(product.vendor.getVendorName());
            // Only the first category is shown; with an empty list the channel text keeps its
            // previous value.
            for (Category c : product.category) {
                channelText.setText(c.name);
                break;
            }

            // A positive header_tag shows the header row and one of three labels for values 1, 2
            // or 3; this method only shows them, and setupViews is where they start hidden.
            if (product.header_tag > 0) {
                headerTagLayout.setVisibility(View.VISIBLE);
            }
            switch (product.header_tag) {
                case 1:
                    hotTagText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    newTagText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    recommendTagText.setVisibility(View.VISIBLE);
                    break;
            }
            // All hashtag views are hidden first, then one is shown per hashtag index, up to
            // three; further hashtags get no view, and the row shows only if at least one is
            // shown.
            tagLayout.setVisibility(View.GONE);
            tagText1.setVisibility(View.GONE);
            tagText2.setVisibility(View.GONE);
            tagText3.setVisibility(View.GONE);
            if (product.hashTags != null && !product.hashTags.isEmpty()) {
                for (int i = 0; i < product.hashTags.size(); i++) {
                    TextView textView = null;
                    switch (i) {
                        case 0:
                            textView = tagText1;
                            break;
                        case 1:
                            textView = tagText2;
                            break;
                        case 2:
                            textView = tagText3;
                            break;
                    }
                    if (textView != null) {
                        textView.setText(product.hashTags.get(i).name);
                        textView.setVisibility(View.VISIBLE);
                        tagLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (StringUtils.IsNullOrWhiteSpace(product.getTag())) {
                hashTagView.setVisibility(View.GONE);
            } else {
                hashTagView.setVisibility(View.VISIBLE);
                hashTagView.setText(product.getTag());
            }

            productBeanCountText.setText(product.bean_cnt_unit);
            // The owner's bean icon is filled once any beans were received; viewers keep the gift
            // icon chosen in setupViews.
            if (currentLogin.customer_id.equals(product.getCustomerId())) {
                giftIcon.setImageResource(R.drawable.ic_feed_bean_white);
                if (product.bean_cnt > 0) {
                    giftIcon.setImageResource(R.drawable.ic_feed_bean);
                }
            }
            beansText.setText(String.valueOf(product.video_bean));
            if (product.video_bean > 0) {
                beanImage.setImageResource(R.drawable.ic_feed_bean);
            }

            reviewsText.setText(product.review_count);
            // Live products show zero views and likes here; chat events such as login, user_joined
            // and add_heart then write the room's numbers.
            if (liveMode == false) {
                viewsText.setText(product.viewed);
                likesText.setText(product.liked);
            } else {
                viewsText.setText("0");
                likesText.setText("0");
            }

            // With a music track the title and name are shown with its image; otherwise the label
            // credits the vendor's own sound.
            if (product.is_music) {
                musicNameText.setText(product.music.title + " - " + product.music.name);
                ImageLoader.setWebImage(musicImage, product.music.image, StringUtils.DpToPixel(getContext(), 35), StringUtils.DpToPixel(getContext(), 35));
            } else {
                musicNameText.setText("Original sound - @" + product.vendor.getVendorName());
            }
            musicNameText.setSelected(true);

            updateBenineCard();
            updateFollowButton();
            updateLikeIcon();
            updatePriceBanner();
            updateDebugText();

        }
    }

    private void updateBenineCard() {
        // Runs only while the card is still hidden, so once a card is shown it is not recomputed
        // or logged again on later binds.
        if (benineCardLayout.getVisibility() == View.INVISIBLE) {
            benineCardLayout.setVisibility(View.INVISIBLE);
            benineTipLayout.setVisibility(View.INVISIBLE);
            benineTipText.setText("");
            // A site link shows the link card with the link tip text and logs a card impression,
            // except for tax class "14".
            if (!StringUtils.IsNullOrWhiteSpace(product.site_link)) {
                if ("14".equals(product.tax_class_id) == false) {
                    benineCardButton.setImageResource(R.drawable.ic_feed_link);
                    benineTipText.setText(ProductSpans.getSiteLink(product));
                    benineCardLayout.setVisibility(View.VISIBLE);
                    AnalyticsHelper.benineCardShow(product.id, product.site_link, ProductSpans.getSiteLink(product).toString());
                }
            } else if (ConfigHelper.isLogin() && currentLogin.admin) {
                if (!StringUtils.IsNullOrWhiteSpace(product.site_link)) { // product.site_link 가 있고,
                    if ("14".equals(product.tax_class_id)) {
                        benineCardButton.setImageResource(R.drawable.ic_feed_shopping);
                        benineTipText.setText(ProductSpans.getProductLink(product));
                        benineCardLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The time-sale card is built from ProductTimeRepository: an active sale shows
                    // the sale icon with tip text, and an opening notice shows the off icon with
                    // no tip text.
                    ProductTimeRepository timeRepository = ProductTimeRepository.getInstance();
                    if (timeRepository.isProduct()) {
                        if (timeRepository.isSale()) {
                            benineCardButton.setImageResource(R.drawable.ic_feed_one_a_day);
                            benineCardLayout.setVisibility(View.VISIBLE);
                            benineTipText.setText(ProductSpans.getTimeSale());
                        } else if (timeRepository.isOpeningNotify()) {
                            benineCardButton.setImageResource(R.drawable.ic_feed_one_a_day_off);
                            benineCardLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Marks the product so onVideoPreparedMainThread starts the tip shake for it.
            if (benineCardLayout.getVisibility() == View.VISIBLE) {
                if (product.show_benine == false) {
                    product.show_benine = true;
                }
            }
        }
    }

    private void updateFollowButton() {
        // The follow button is hidden on your own videos and once the vendor is followed.
        if (currentLogin.customer_id.equals(product.getCustomerId())) {
            followButton.setVisibility(View.INVISIBLE);
        } else if (product.vendor.isFollow) {
            followButton.setVisibility(View.INVISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setBackgroundResource(R.drawable.ic_feed_follow);
        }
    }

    private void updateLikeIcon() {
        if (liveMode == false) {
            if (product.is_like) {
                // The bounce plays only on the change from white to red, so a repeated bind of a
                // liked product leaves the heart still.
                if (heartIconRes == R.drawable.ic_feed_heart_white) {
                    try {
                        Animation anim = android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_07_10);

                        BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
                        anim.setInterpolator(likeBounceInterpolator);
                        likeIcon.startAnimation(anim);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // In live mode nothing here runs, and the heart keeps whatever it last showed.
                heartIconRes = R.drawable.ic_feed_heart_red;
            } else {
                heartIconRes = R.drawable.ic_feed_heart_white;
            }
            likeIcon.setImageResource(heartIconRes);
        }
    }

    private void updatePriceBanner() {
        // Hidden by default; only admins or sellers can see it, and only when the numbers check
        // out.
        productBanner.setVisibility(View.GONE);
        if (currentLogin.admin || currentLogin.seller_use == true) {
            float price = 0;
            float special = 0;
            try {
                price = Float.parseFloat(product.price);
                // A blank special counts as 0. For example, price "12000" with special "9000" and
                // a site link shows the banner, while a blank special keeps it hidden.
                special = StringUtils.IsNullOrWhiteSpace(product.special) ? 0 : Float.parseFloat(product.special);
                if (StringUtils.IsNullOrWhiteSpace(product.site_link) == false && price > 0 && special > 0) {
                    productBanner.setVisibility(View.VISIBLE);
                    productNameText.setText(product.meta_title);
                    productDescText.setText(product.meta_description);
                    productSaleText.setText(product.getDiscountRate() + " Sale");
                    productAmountText.setText(product.special_formated);
                    productAmountText.setTextColor(getResources().getColor(R.color.white));
                    productOrgAmountText.setText(product.price_formated);
                    productOrgAmountText.setTextColor(getResources().getColor(R.color.dim_gray));
                    // Adds strike-through to the original price, keeping the paint's other flags.
                    productOrgAmountText.setPaintFlags(productOrgAmountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } catch (Exception exception) {
                productBanner.setVisibility(View.GONE);
                exception.printStackTrace();
            }
        }
    }

    private void updateDebugText() {
        // The product debug text shows when the debug setting is on or the logged-in user is an
        // admin, and stays invisible otherwise.
        idText.setVisibility(View.INVISIBLE);
        if (ConfigHelper.getDebug(getContext())) {
            idText.setVisibility(View.VISIBLE);
            idText.setText(product.getDebug());
        } else if (ConfigHelper.isLogin() && currentLogin.admin) {
            idText.setVisibility(View.VISIBLE);
            idText.setText(product.getDebug());
        }
    }

    private void showChatInput() {
        // Both bars slide out first; the send bar and keyboard appear only when the bottom bar's
        // animation ends, so they do not overlap the leaving bars.
        rightLayout.setVisibility(View.INVISIBLE);
        rightLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
        bottomLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomSendLayout.setVisibility(View.VISIBLE);
                inputMethodManager.showSoftInput(messageEdit, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void hideChatInput() {
        // Brings the bars back at once, with no animation; callers that also need the keyboard
        // closed hide it first.
        bottomSendLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void showReviewDialog() {
        // Stored in vendorSearchDialog so onActivityResult can reach it; on dismiss the overlay is
        // redrawn to pick up review changes.
        vendorSearchDialog = CommentDialog.newInstance(product);
        vendorSearchDialog.setDialogLifeCycleListener(new DismissListener() {
            @Override
            public void onDismiss() {
                bindProductInfo();
            }
        });
        vendorSearchDialog.show(getActivity().getFragmentManager(), null);
    }

    private void showGiftDialog() {
        // While the gift dialog is open the side and bottom bars slide away; its dismiss callback
        // brings them back.
        final GiftDialog giftDialog = GiftDialog.newInstance();
        giftDialog.setLiveItemAdapterListener(new GiftDialog.GiftDialogListener() {
            @Override
            public void onClick(final LiveItem liveItem) {
                // Dismissing the dialog first triggers its dismiss callback, which brings the
                // right-side and bottom bars back.
                giftDialog.dismiss();

                // The gift request names the product, its vendor and customer, the gift's product
                // id and its price as the diamond amount.
                final SendDiamond sendDiamond = new SendDiamond();
                sendDiamond.setLive_vendor_id(product.vendor.vendor_id);
                sendDiamond.setLive_customer_id(product.getCustomerId());
                sendDiamond.setProduct_id(product.id);
                sendDiamond.setGift_id(liveItem.getProduct_id());
                sendDiamond.setDiamond(liveItem.getPrice());

                ApiClient.instance().sendDiamond(sendDiamond, new ApiCallback<Login>() {
                    @Override
                    public void Success(Login login, Response response) {
                        // The server's diamond balance replaces the local one and the login is
                        // saved, so other screens see the new balance.
                        currentLogin.diamond = login.diamond;
                        currentLogin.diamond_unit = login.diamond_unit;
                        ConfigHelper.setLogin(getContext(), currentLogin);

                        // In a live room the gift goes to everyone through chat, which shows it
                        // through new_live_item; otherwise the bean counts are updated from the
                        // response and the animation plays here.
                        if (liveMode) {
                            if (chatHelper != null) {
                                chatHelper.sendLiveItem(liveItem.getName(), liveItem.getGif_image(), liveItem.getPrice());
                                chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_GIFT.ordinal(), 0, liveItem.getImage());
                            }
                        } else {
                            product.video_bean = login.object_bean;
                            product.bean_cnt = login.product_bean_cnt;
                            product.bean_cnt_unit = login.product_bean_cnt_unit;

                            productBeanCountText.setText(product.bean_cnt_unit);
                            beansText.setText(login.object_bean_unit);
                            if (product.video_bean > 0) {
                                beanImage.setImageResource(R.drawable.ic_feed_bean);
                            }

                            showGiftAnimation(liveItem.getGif_image());
                        }
                    }

                    @Override
                    public void Failure(ApiCallback.ApiError error) {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.show(error.message);
                        dialog.setConfirmListener(new ConfirmListenerAdapter() {
                            @Override
                            public void confirm() {
                            }
                        });
                    }
                });
            }

            @Override
            public void dismiss() {
                rightLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                rightLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_left_in));
            }
        });
        giftDialog.show(getActivity().getFragmentManager(), null);
        rightLayout.setVisibility(View.INVISIBLE);
        rightLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
        bottomLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void showShareDialog() {
        // Same bar handling as the gift dialog; the delete callback only dismisses, which in turn
        // restores the bars.
        final ShareDialog shareDialog = ShareDialog.newInstance();
        shareDialog.setEtcListener(new ShareDialog.EtcListener() {
            @Override
            public void delete() {
                shareDialog.dismiss();
            }

            @Override
            public void dismiss() {
                rightLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                rightLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_left_in));
            }
        });
        shareDialog.setData(product);
        shareDialog.show(getActivity().getFragmentManager(), null);
        rightLayout.setVisibility(View.INVISIBLE);
        rightLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomLayout.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
    }

    private void startLiveChat() {
        // Creates at most one chat helper per connection; stopLiveChat nulls it so the next start
        // builds a new one. The half-second tick starts with the connection.
        if (chatHelper == null) {
            chatHelper = new ChatNewHelper(getActivity(), ConfigHelper.getCHATServer(), product.live_chat,
                    currentLogin.customer_id, currentLogin.firstname, new ChatNewHelper.ChatListener() {

                @Override
                public void connect() {
                    // The room is joined with the viewer's level and level color once the socket
                    // connects.
                    chatHelper.joinRoom(currentLogin.level, currentLogin.level_color, true);
                }

                @Override
                public void reconnect(String status) {

                }

                @Override
                public void reconnectAttempt(int number) {

                }

                @Override
                public void disconnect() {

                }

                @Override
                public void login(int numUsers) {
                    viewsText.setText(String.valueOf(numUsers));
                }

                @Override
                public void new_message(String id, String username, String message, String email, String level, String levelColor) {
                    // Type 0 builds a plain user message; types 3 and 4 elsewhere in this class
                    // build system and welcome rows.
                    MessageNew chatMessage = new MessageNew.Builder(0).build();
                    chatMessage.userId = id;
                    chatMessage.userLevel = level;
                    chatMessage.userLevelColor = levelColor;
                    chatMessage.username = username;
                    chatMessage.message = message;
                    addChatMessage(chatMessage);
                }

                @Override
                public void user_joined(int numUsers, String id, String username, String email, String level, String levelColor) {
                    viewsText.setText(String.valueOf(numUsers));

                    MessageNew chatMessage = new MessageNew.Builder(3).build();
                    chatMessage.systemMessageType = MessageNew.SystemMessageType.TYPE_USER_JOIN;
                    chatMessage.userId = id;
                    chatMessage.userLevel = level;
                    chatMessage.userLevelColor = levelColor;
                    chatMessage.username = username;
                    chatMessage.message = String.format(getString(R.string.auto_message_joined), username);
                    addChatMessage(chatMessage);

                    // The join notice is always posted, but the avatar is added only for an id not
                    // already in the list, so rejoins do not duplicate it.
                    for (String userId : userIds) {
                        if (userId.equals(id)) {
                            return;
                        }
                    }
                    userIds.add(id);
                    userAdapter.notifyDataSetChanged();
                }

                @Override
                public void user_join_left(int numUsers, String id) {
                    viewsText.setText(String.valueOf(numUsers));
                    // Removes one occurrence of the id from the avatar row.
                    userIds.remove(id);
                    userAdapter.notifyDataSetChanged();
                }

                @Override
                public void user_join_list(List<String> customerIds) {
                    userIds.addAll(customerIds);
                    // The live customer is taken out of the viewer row after the list is added;
                    // only the first occurrence is removed.
                    userIds.remove(product.live_customer);
                    userAdapter.notifyDataSetChanged();
                }

                @Override
                public void new_system(int system, int messageId, String customerId, String username, String crewUrl) {
                    try {
                        MessageNew chatMessage = new MessageNew.Builder(3).build();
                        // The number indexes SystemMessageType directly; a value outside the enum
                        // throws, which the catch absorbs, so that message is dropped.
                        chatMessage.systemMessageType = MessageNew.SystemMessageType.values()[system];
                        chatMessage.messageId = messageId;
                        chatMessage.userId = customerId;
                        chatMessage.username = username;
                        chatMessage.url = crewUrl;
                        if (chatMessage.systemMessageType == MessageNew.SystemMessageType.TYPE_FOLLOW) {
                            chatMessage.message = product.vendor.getFirstname();
                        }

                        addChatMessage(chatMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void event_list() {

                }

                @Override
                public void event_cart() {

                }

                @Override
                public void event_heart(String username) {
                    // Another viewer's heart floats up with their name.
                    if (periscopeLayout != null) {
                        periscopeLayout.addHeart(username);
                    }
                }

                @Override
                public void add_list(String message) {

                }

                @Override
                public void add_cart(String message) {

                }

                @Override
                public void add_heart(String message) {
                    likesText.setText(message);
                }

                @Override
                public void add_bean(String message) {
                    beansText.setText(message);
                }

                @Override
                public void end_live() {
                    // Only the flag changes; the socket and tick stay as they are.
                    liveMode = false;
                }

                @Override
                public void new_live_item(final String imageUrl) {
                    showGiftAnimation(imageUrl);
                }

                @Override
                public void sendMessageAck() {

                }
            });
            chatHelper.connect();
            scheduleTick();
        }
    }

    private void stopLiveChat() {
        if (chatHelper != null) {
            // The helper is disconnected and dropped, the avatar list emptied and the tick
            // cancelled, leaving the state for a fresh startLiveChat.
            chatHelper.disconnect();
            chatHelper = null;
        }
        if (userAdapter != null) {
            userIds.clear();
            userAdapter.notifyDataSetChanged();
        }
        cancelTick();
    }

    private void addChatMessage(MessageNew message) {
        // Trimming before adding keeps at most ten rows: at ten, the oldest is removed, then the
        // new one makes ten again.
        trimChatMessages();
        chatMessages.add(message);
        // The adapter is told of the insert at the last index, then the list scrolls to the end so
        // the newest row shows.
        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
        chatLayoutManager.smoothScrollToPosition(chatListView, null, chatAdapter.getItemCount());
    }

    private void trimChatMessages() {
        if (chatMessages.size() >= 10) {
            chatMessages.remove(0);
            chatAdapter.notifyItemRemoved(0);
        }
    }

    private void scheduleTick() {
        // Removing first ensures only one tick chain runs even if this is called twice.
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 500);
    }

    private void cancelTick() {
        if (handler != null) {
            handler.removeCallbacks(tickTask);
        }
    }

    /**
     * Set by onDoubleTap so the delayed single-tap action that follows is skipped once, then
     * reset.
     */
    boolean tapHandled = false;
    /**
     * Future for the task that schedules the delayed single-tap action; onDoubleTap cancels it.
     */
    Future<?> singleTapFuture;
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // A tap does not act at once: the runnable is run on a throwaway single-thread executor
        // and from there posts the real action to bottomSendLayout 200 ms later, giving a double
        // tap time to mark it handled.
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            singleTapFuture = executor.submit(tapRunnable);
            executor.shutdown();
            return super.onSingleTapUp(e);
        }

        Runnable tapRunnable = new Runnable() {
            @Override
            public void run() {
                bottomSendLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // a double tap marks the pending single tap as handled so it is skipped once
                        if (tapHandled) {
                            tapHandled = false;
                        } else {
                            // A tap while the send bar is open closes the keyboard and the chat
                            // input and does nothing else.
                            if (bottomSendLayout.getVisibility() == View.VISIBLE) {
                                inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
                                hideChatInput();
                            } else {
                                if (liveMode) {
                                    if (chatHelper != null) {
                                        // Every tap in a live room sends add_heart; system heart
                                        // notices go out on the first tap and then on every
                                        // hundredth, with the count in hundreds: tap 1 sends 0,
                                        // tap 200 sends 2, taps 2 to 99 send none.
                                        ++heartCount;
                                        if (heartCount == 1) {
                                            chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_USER_HEART.ordinal(), 0, "");
                                        } else if (heartCount % 100 == 0) {
                                            chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_USER_HEART.ordinal(), heartCount / 100, "");
                                        }
                                        chatHelper.sendMessage(ChatNewHelper.MessageType.add_heart.toString());
                                    }
                                }

                                // Play and pause by tap apply to recorded videos only.
                                if (playerView != null && liveMode == false) {
                                    if (isPlaying()) {
                                        // Pausing pops the play icon from 2x to 1x over 300 ms and
                                        // pauses the player right away.
                                        playControlIcon.setVisibility(View.VISIBLE);

                                        playControlIcon.setScaleX(1.0f);
                                        playControlIcon.setScaleY(1.0f);
                                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(playControlIcon, "scaleX", 2f, 1f);
                                        scaleX.setDuration(300);
                                        scaleX.setInterpolator(decelerateInterpolator);

                                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(playControlIcon, "scaleY", 2f, 1f);
                                        scaleY.setDuration(300);
                                        scaleY.setInterpolator(decelerateInterpolator);

                                        AnimatorSet s = new AnimatorSet();
                                        s.playTogether(scaleX, scaleY);
                                        s.start();
                                        playerView.pause();
                                    } else {
                                        // Resuming shrinks the play icon from 1.5x to zero over
                                        // 300 ms and starts the player only when that animation
                                        // ends, and only if the player is ready.
                                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(playControlIcon, "scaleX", 1.5f, 0.0f);
                                        scaleX.setDuration(300);
                                        scaleX.setInterpolator(accelerateInterpolator);

                                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(playControlIcon, "scaleY", 1.5f, 0.0f);
                                        scaleY.setDuration(300);
                                        scaleY.setInterpolator(accelerateInterpolator);

                                        AnimatorSet s = new AnimatorSet();
                                        s.playTogether(scaleX, scaleY);
                                        s.start();

                                        s.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try {
                                                    if (playerView.isReadyForPlayback()) {
                                                        playerView.start();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }, 200);
            }
        };

        // A double tap cancels the pending tap and marks it handled, so it does not also pause the
        // video. On recorded videos it shows the like burst and likes the product, but never
        // unlikes; counts come back through ProductInfoCallback.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (singleTapFuture != null) {
                singleTapFuture.cancel(true);
            }
            tapHandled = true;
            if (liveMode == false) {
                showLikeAnimation();
                if (product.is_like == false) {
                    product.is_like = true;
                    AnalyticsHelper.like(product.id, currentLogin.customer_id);
                    updateFollowButton();
                    ApiClient.instance().setProductLike(product.id, "", new ProductInfoCallback());
                }
            }
            return super.onDoubleTap(e);
        }

        // Fades the overlay to 0.1 alpha over 300 ms and stores the animator in storyLayout's tag
        // so the touch listener can cancel it and restore full alpha on release.
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            ObjectAnimator storyAlpha = ObjectAnimator.ofFloat(storyLayout, "alpha", 1.0f, 0.1f);
            storyAlpha.setDuration(300);
            storyAlpha.setInterpolator(accelerateInterpolator);
            AnimatorSet bouncer = new AnimatorSet();
            bouncer.playTogether(storyAlpha);
            bouncer.start();
            storyLayout.setTag(bouncer);
        }
    };

    /**
     * 1 unless setContentHide(true) was called, which makes it 0.
     */
    int contentVisible = 1;
    /**
     * True for live products, set from product.isLive in onCreateView and setProduct; chat end and
     * server info can clear it, which switches like, chat and count display to recorded-video
     * behavior.
     */
    boolean liveMode = false;
    /**
     * Taps counted in live rooms for the heart notices; stopping playback does not reset it.
     */
    int heartCount = 0;
    long playStartTime = 0;
    String giftId;

    /**
     * Callback to the owner with this page's position, fired after a prepare and also after a
     * playback error.
     */
    public interface VideoDetailListener {
        void onVideoPrepared(int videoPosition);
    }

    /**
     * Runs every 500 ms while live chat is on: counts down each row's showSecond, drops rows
     * flagged runHide, advances watchSeconds and posts the timed welcome, follow and gift prompts.
     * The finally re-posts it even after an error, so it keeps running until cancelTick removes
     * it.
     */
    private class TickTask implements Runnable {
        @Override
        public void run() {
            try {
                int i = 0;
                while (i < chatMessages.size()) {
                    MessageNew chatMessage = chatMessages.get(i);
                    if (chatMessage.getType() != -1) {
                        // Rows of any type other than -1 count down by 0.5; a row starting at 3
                        // hides after six ticks, when it reaches exactly zero.
                        if (chatMessage.showSecond > 0) {
                            chatMessage.showSecond -= 0.5f;
                            if (chatMessage.showSecond == 0) {
                                chatMessage.isHide = true;
                                chatAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                    if (chatMessage.runHide) {
                        chatMessages.remove(i);
                        chatAdapter.notifyItemRemoved(i);
                        // Stepping the index back after a removal makes the next row, which moved
                        // into this slot, get checked too.
                        --i;
                    }
                    ++i;
                }

                // The welcome row appears on the first tick, when watchSeconds reaches 0.5.
                watchSeconds += 0.5f;
                if (watchSeconds == 0.5) {
                    MessageNew systemMessage = new MessageNew.Builder(4).build();
                    systemMessage.message = getText(R.string.auto_message_welcome).toString();
                    addChatMessage(systemMessage);
                }

                // After 60 seconds (tick 120) a follow prompt naming the product appears, only if
                // the vendor is not followed yet; after 180 seconds comes the gift prompt.
                if (watchSeconds == 60 * 1) {
                    if (product.vendor.isFollow == false) {
                        MessageNew systemMessage = new MessageNew.Builder(3).build();
                        systemMessage.systemId = MessageNew.SystemMessageType.TYPE_FOLLOW_INDUCE.ordinal();
                        systemMessage.systemMessageType = MessageNew.SystemMessageType.TYPE_FOLLOW_INDUCE;
                        systemMessage.message = String.format(getText(R.string.auto_message_follow_induce).toString(), product.getName());
                        addChatMessage(systemMessage);
                    }
                }

                if (watchSeconds == 60 * 3) {
                    MessageNew systemMessage = new MessageNew.Builder(3).build();
                    systemMessage.systemId = MessageNew.SystemMessageType.TYPE_GIFT_INDUCE.ordinal();
                    systemMessage.systemMessageType = MessageNew.SystemMessageType.TYPE_GIFT_INDUCE;
                    systemMessage.message = getText(R.string.auto_message_gift_induce).toString();
                    addChatMessage(systemMessage);
                }
            } catch (Exception e1) {

            } finally {
                handler.postDelayed(tickTask, 500);
            }
        }
    }

    /**
     * Plays a gift image over the video: it pops from 2x to 1x over 300 ms, holds for 2500 ms,
     * then shrinks from 1.5x to zero over 500 ms. A blank URL is ignored, and a URL arriving
     * mid-animation waits on pendingGifUrls.
     */
    private void showGiftAnimation(String url) {
        if (!StringUtils.IsNullOrWhiteSpace(url)) {
            if (likeAnimating) {
                pendingGifUrls.add(url);
            } else {
                // The animation starts from Glide's size callback, so likeAnimating is set only
                // once the image size is known; a second call before then starts a second load.
                glideRequests.load(url).into(giftImage).getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        likeAnimating = true;
                        // 204 of 255 makes the image and its drawable and background about 80
                        // percent opaque.
                        giftImage.setAlpha(204);
                        if (giftImage.getDrawable() != null) {
                            giftImage.getDrawable().setAlpha(204);
                        }
                        if (giftImage.getBackground() != null) {
                            giftImage.getBackground().setAlpha(204);
                        }
                        giftImage.setVisibility(View.VISIBLE);
                        giftImage.setScaleX(1.0f);
                        giftImage.setScaleY(1.0f);
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(giftImage, "scaleX", 2f, 1f);
                        scaleX.setDuration(300);
                        scaleX.setInterpolator(decelerateInterpolator);

                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(giftImage, "scaleY", 2f, 1f);
                        scaleY.setDuration(300);
                        scaleY.setInterpolator(decelerateInterpolator);

                        AnimatorSet bouncer = new AnimatorSet();
                        bouncer.playTogether(scaleX, scaleY);
                        bouncer.start();

                        giftImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator scaleX = ObjectAnimator.ofFloat(giftImage, "scaleX", 1.5f, 0.0f);
                                scaleX.setDuration(500);
                                scaleX.setInterpolator(accelerateInterpolator);

                                ObjectAnimator scaleY = ObjectAnimator.ofFloat(giftImage, "scaleY", 1.5f, 0.0f);
                                scaleY.setDuration(500);
                                scaleY.setInterpolator(accelerateInterpolator);

                                AnimatorSet s = new AnimatorSet();
                                s.playTogether(scaleX, scaleY);
                                s.start();

                                s.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // At the end the image is hidden, the flag cleared and the
                                        // newest waiting URL played, which chains through all
                                        // queued gifts.
                                        giftImage.setVisibility(View.INVISIBLE);
                                        likeAnimating = false;
                                        if (!pendingGifUrls.empty()) {
                                            showGiftAnimation(pendingGifUrls.pop());
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            }
                        }, 2500);
                    }
                });
            }
        }
    }

    /**
     * Shows the heart burst from the like drawable with a bounce, unless another animation is
     * running; unlike gifts, a skipped like is not queued. When it ends, queued gifts resume.
     */
    private void showLikeAnimation() {
        if (likeAnimating == false) {
            glideRequests.load(R.drawable.image_like_anim).into(giftImage).getSize(new SizeReadyCallback() {
                @Override
                public void onSizeReady(int width, int height) {
                    likeAnimating = true;
                    giftImage.setAlpha(204);
                    if (giftImage.getDrawable() != null) {
                        giftImage.getDrawable().setAlpha(204);
                    }
                    if (giftImage.getBackground() != null) {
                        giftImage.getBackground().setAlpha(204);
                    }
                    giftImage.setVisibility(View.VISIBLE);
                    giftImage.setScaleX(1.0f);
                    giftImage.setScaleY(1.0f);

                    Animation anim = android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_03_10);

                    BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
                    anim.setInterpolator(likeBounceInterpolator);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            giftImage.setVisibility(View.INVISIBLE);
                            likeAnimating = false;
                            if(!pendingGifUrls.empty()){
                                showGiftAnimation(pendingGifUrls.pop());
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    giftImage.startAnimation(anim);
                }
            });
        }
    }

    /**
     * Shared by like, unlike and double-tap like: success copies the server's view, like and
     * review counts into product, and Finish redraws whether or not the call failed.
     */
    private class ProductInfoCallback extends ApiCallback<ProductInfo> {
        @Override
        public void Success(ProductInfo productInfo, Response response) {
            product.viewed = productInfo.getViewed();
            product.liked = productInfo.getLiked();
            product.review_count = productInfo.getReview_count();
            likesText.setText(product.liked);
        }

        @Override
        public void Failure(ApiCallback.ApiError error) {
            super.Failure(error);
        }

        @Override
        public void Finish(boolean hasError) {
            bindProductInfo();
        }
    }
}
