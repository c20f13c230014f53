/*
 * Shows one product video page. It plays the product's video through a video player manager
 * supplied by the host, and it draws the seller, tags, counters, music and a price panel over the
 * video. For live products it also joins a chat room whose messages, viewer avatars, hearts and
 * gift images appear on top of the video. newInstance stores the manager and product before any
 * view exists; onCreateView then binds the views and calls setProduct, and the host drives
 * playback with startPlaying and stopPlaying. Most user actions first change fields of the shared
 * Product object and call refreshViews to redraw from it; server callbacks write their results
 * into the same object and refresh again. A half-second chat tick and a one-second sale countdown
 * run through main-thread posts and are cancelled when playback stops or the chat disconnects.
 */
package com.gartavio.core.community.fragment.child;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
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
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.SearchResultActivity;
import com.gartavio.core.adapter.ChatMessageAdapter;
import com.gartavio.core.adapter.UserAvatarAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.dialog.CommentDialog;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.dialog.GiftDialog;
import com.gartavio.core.dialog.ShareDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.dialog.listener.DismissListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.animation.BounceInterpolator;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.CustomerFollow;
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
import com.gartavio.lovely.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.google.gson.Gson;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * One instance handles every clickable overlay through onClick, switching on the view id, and also
 * receives the player callbacks for its own VideoPlayerView once startPlaying registers it.
 */
public class VideoShopFragment extends CommunityBaseFragment implements View.OnClickListener, MediaPlayerWrapper.MainThreadMediaPlayerListener {

  /**
   * Static interpolators shared by every instance; the pop-in scale animations use the
   * decelerating one and the shrink-out animations use the accelerating one.
   */
  private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

  TextView debugText;
  /**
   * Supplied by newInstance rather than created here; this fragment only asks it to play a new
   * video in videoPlayerView or to stop playback.
   */
  com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager;
  VideoPlayerView videoPlayerView;
  ProgressBar spinner;
  ImageView playControlIcon;
  ImageView productImage;

  CircleImageView userAvatar;
  TextView userNameText;
  TextView viewsText;
  TextView channelText;

  LinearLayout tagHeaderLayout;
  TextView hotTagText;
  TextView newTagText;
  TextView recommendTagText;
  TextView mdChoiceTagText;

  LinearLayout tagLayout;
  TextView tagText1;
  TextView tagText2;
  TextView tagText3;
  HashTagView hashTagView;

  ImageButton followButton;

  ImageView beanImage;
  TextView beansText;
  TextView reviewsText;

  ImageView giftImage;
  LinearLayout bottomLayout;
  LinearLayout rightLayout;
  LinearLayout likeLayout;
  ImageView likeIcon;
  TextView likesText;

  PeriscopeLayout periscopeLayout;
  RecyclerView userListView;
  UserAvatarAdapter userListAdapter;

  CircleImageView musicImage;
  TextView musicNameText;

  InputMethodManager inputMethodManager;
  LinearLayout chatLayout;
  LinearLayout bottomSendLayout;
  ImageButton sendButton;
  BackPressEditText messageEdit;
  GartavioRecyclerView chatRecyclerView;
  ChatNewHelper chatHelper;
  ChatMessageAdapter chatAdapter;
  LinearLayoutManager chatLayoutManager;

  private FrameLayout oneDayFrame;
  private TextView saleTitleText;
  private TextView saleTimeText;

  private LinearLayout oneDayLayout;
  private ImageView saleBackgroundImage;
  private TextView oneDayProductNameText;
  private TextView oneDaySaleText;
  private TextView oneDayPriceText;
  private TextView oneDayDiscountPriceText;

  private ImageView productImageView;
  private TextView productNameText;
  private TextView productPriceText;
  private TextView productDiscountPriceText;
  private ImageButton moveShopButton;

  private GestureDetector gestureDetector;

  /**
   * True from the moment a gift or like image is sized and shown until its closing animation ends;
   * showGiftAnimation queues images while it is set, and showLikeAnimation does nothing while it
   * is set.
   */
  private boolean giftAnimating = false;
  /**
   * A Stack, so queued gifts come back last-in-first-out: if A and then B arrive during an
   * animation, B plays next and A after it.
   */
  private Stack<String> pendingGifts = new Stack<>();

  private RequestManager glideRequests;
  CommentDialog reviewDialog;

  /**
   * Set by the host; in this class it is only written into log lines.
   */
  public int position = -1;
  Product product;
  /**
   * Read once in initViews, so hideBottomReview must be called before onCreateView for the bottom
   * review bar to start hidden.
   */
  boolean bottomReviewVisible = true;

  /**
   * A one-shot request consumed in setProduct's posted runnable, which resets it to false before
   * opening the review dialog.
   */
  boolean showReview = false;
  /**
   * Advanced by 0.5 on each chat tick, so it only grows while a live chat is connected; onResume
   * resets it and onStop turns it into the experience value sent to the server.
   */
  float watchSeconds = 0;

  Login login;

  /**
   * Kept so that onDestroy can interrupt the background download and wait for it to finish.
   */
  Thread downloadThread;
  /**
   * Holds the pending single-tap task submitted in onSingleTapUp, which onDoubleTap cancels.
   */
  Future downloadFuture;

  /**
   * The background image chosen in setProduct; an image load error resets it to empty.
   */
  String imageUrl = "";
  /**
   * A gift to animate once, one second after playback starts; startPlaying clears it after the
   * lookup.
   */
  String giftId;

  /**
   * The same list instance is handed to UserAvatarAdapter, so each change here is followed by
   * notifyDataSetChanged.
   */
  List<String> userIds = new ArrayList<>();
  /**
   * The same list instance backs ChatMessageAdapter; addChatMessage keeps it at ten entries or
   * fewer, and the tick task removes messages whose runHide flag is set.
   */
  List<MessageNew> chatMessages = new ArrayList<>();
  Runnable messageTicker = new MessageTickTask();
  /**
   * Created with the looper of the thread that builds the fragment; the tick task reschedules
   * itself through it every 500 ms.
   */
  Handler tickHandler = new Handler();
  /**
   * setContentHide stores 0 when content should be hidden and 1 otherwise.
   */
  int contentVisibility = 1;
  boolean isLive = false;
  /**
   * Counts single taps sent as hearts during a live broadcast; the first tap and every hundredth
   * tap also send a system message.
   */
  int heartCount = 0;

  /**
   * Keeps startPlaying from starting the same video twice; onStop, onVideoStoppedMainThread and
   * the error retry clear it so that the next call can play again.
   */
  private AtomicBoolean playbackStarted = new AtomicBoolean(false);

  /**
   * Stores its arguments in fields rather than in a Bundle; showReview stays false and giftId
   * stays null with this overload.
   */
  public static VideoShopFragment newInstance(com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager, Product p, boolean isContentHide) {
    VideoShopFragment fragment = new VideoShopFragment();
    fragment.videoPlayerManager = videoPlayerManager;
    fragment.product = p;
    fragment.setContentHide(isContentHide);
    return fragment;
  }

  /**
   * Same as the shorter overload, plus a request to open the review dialog on first display and a
   * gift id to animate after playback begins.
   */
  public static VideoShopFragment newInstance(com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager, Product p, boolean isContentHide, boolean showReview, String giftId) {
    VideoShopFragment fragment = new VideoShopFragment();
    fragment.videoPlayerManager = videoPlayerManager;
    fragment.product = p;
    fragment.showReview = showReview;
    fragment.giftId = giftId;
    fragment.setContentHide(isContentHide);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Tied to this fragment's lifecycle; the gift and like image loads go through it.
    glideRequests = Glide.with(this);
    login = ConfigHelper.getLogin(getContext());
    // Registered here and unregistered in onDestroy, so the fragment hears follow changes made
    // elsewhere for as long as it exists.
    getActivity().registerReceiver(followReceiver, new IntentFilter("ACTION_FOLLOW_BROADCAST_RECEIVER"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_video_shop, container, false);

    videoPlayerView = rootView.findViewById(R.id.playback);
    // ASPECT_FILL is the default scale; setProduct can replace it with CENTER or CENTER_FILL
    // depending on the video orientation.
    videoPlayerView.setScaleType(ScalableTextureView.ScaleType.ASPECT_FILL);
    // The texture starts transparent so the product image underneath shows until
    // onVideoPreparedMainThread sets the alpha to 1.
    videoPlayerView.setAlpha(0);

    spinner = rootView.findViewById(R.id.spinner);
    // Tints the indeterminate spinner white with SRC_IN.
    spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

    playControlIcon = rootView.findViewById(R.id.ivPlayControl);
    // Hidden until a tap pauses a non-live video.
    playControlIcon.setVisibility(View.INVISIBLE);

    productImage = rootView.findViewById(R.id.ivImage);

    // initViews and setProduct both read product, so without one the view is returned with only
    // the player, spinner and image bound.
    if (product != null) {
      // Starts a background download when the video is not yet cached; playback itself still
      // starts from startPlaying.
      if (!product.isVideoCache(getContext())) {
        downloadVideo(product);
      }
      // Read before initViews because several views are set up differently for a live product.
      isLive = product.isLive();
      initViews(rootView);
      setProduct(product);

      LogHelper.writeLog("VideoShopFragment", "onCreateView " + product.id);
    }

    return rootView;
  }

  private void initViews(View rootView) {
    // Touches on the background go to the gesture detector, which tells single taps from double
    // taps.
    gestureDetector = new GestureDetector(getContext(), tapGestureListener);
    View vBackground = rootView.findViewById(R.id.vBackground);
    vBackground.setClickable(true);
    // Clicks on the background play no click sound.
    vBackground.setSoundEffectsEnabled(false);
    vBackground.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    });

    userAvatar = rootView.findViewById(R.id.ivUserImage);
    userAvatar.setOnClickListener(this);
    LinearLayout llUserInfo = rootView.findViewById(R.id.llUserInfo);
    llUserInfo.setOnClickListener(this);
    userNameText = rootView.findViewById(R.id.tvUserName);
    userNameText.setOnClickListener(this);
    viewsText = rootView.findViewById(R.id.tvViews);
    channelText = rootView.findViewById(R.id.tvChannel);

    tagHeaderLayout = rootView.findViewById(R.id.llHeaderTag);
    tagHeaderLayout.setVisibility(View.GONE);
    hotTagText = rootView.findViewById(R.id.tvTagHot);
    hotTagText.setVisibility(View.GONE);
    newTagText = rootView.findViewById(R.id.tvTagNew);
    newTagText.setVisibility(View.GONE);
    recommendTagText = rootView.findViewById(R.id.tvTagRecommend);
    recommendTagText.setVisibility(View.GONE);
    mdChoiceTagText = rootView.findViewById(R.id.tvTagMDChoice);
    mdChoiceTagText.setVisibility(View.GONE);

    tagLayout = rootView.findViewById(R.id.llTag);
    tagLayout.setVisibility(View.INVISIBLE);
    tagText1 = rootView.findViewById(R.id.tvTag1);
    tagText1.setOnClickListener(this);
    tagText2 = rootView.findViewById(R.id.tvTag2);
    tagText2.setOnClickListener(this);
    tagText3 = rootView.findViewById(R.id.tvTag3);
    tagText3.setOnClickListener(this);
    hashTagView = rootView.findViewById(R.id.tvTag);
    hashTagView.setOnHashTagClickListener(new OnHashTagClickListener() {
      @Override
      public void onClick(HashTagView v, char hashTagCharacter, String hashTag) {
        // A # tag opens search results on tab index 2 with the tag text; an @ mention looks the
        // name up among the product's tagged customers.
        if (hashTagCharacter == '#') {
          Intent intent = new Intent(getActivity(), SearchResultActivity.class);
          intent.putExtra("EXTRA_SEARCH_RESULT_TAB_INDEX", 2);
          intent.putExtra("EXTRA_SEARCH_RESULT_TAB_SEARCH_STRING", hashTag);
          getActivity().startActivity(intent);
        } else if (hashTagCharacter == '@') {
          if (product.customers != null) {
            CustomerInfoDialog dialog = new CustomerInfoDialog();
            // The loop does not stop at the first match, so every customer tag whose name equals
            // the mention opens its own info dialog.
            for (CustomerTag customerTag : product.customers) {
              if (customerTag.name.equals(hashTag)) {
                dialog.setData(customerTag.customer_id, "");
                dialog.show(getActivity().getFragmentManager(), null);
              }
            }
          }
        }
      }
    });

    followButton = rootView.findViewById(R.id.ibFollow);
    followButton.setOnClickListener(this);

    beanImage = rootView.findViewById(R.id.ivBean);
    beansText = rootView.findViewById(R.id.tvBeans);
    giftImage = rootView.findViewById(R.id.ivGift);

    LinearLayout llChat = rootView.findViewById(R.id.llChat);
    llChat.setOnClickListener(this);

    FrameLayout flShare = rootView.findViewById(R.id.flShare);
    flShare.setOnClickListener(this);
    FrameLayout flGift = rootView.findViewById(R.id.flGift);
    flGift.setVisibility(View.GONE);
    LinearLayout llReview = rootView.findViewById(R.id.llReview);
    llReview.setOnClickListener(this);
    // Live products hide the review entry, and the chat entry opens the chat input instead of the
    // review dialog.
    if (isLive) {
      llReview.setVisibility(View.INVISIBLE);
    }
    View ibEtc = rootView.findViewById(R.id.ibEtc);
    ibEtc.setOnClickListener(this);

    bottomLayout = rootView.findViewById(R.id.llBottom);
    rightLayout = rootView.findViewById(R.id.llRight);

    TextView tvShowEdit = rootView.findViewById(R.id.tvShowEdit);
    if (isLive) {
      tvShowEdit.setText(R.string.chart_join);
    } else {
      tvShowEdit.setText(R.string.activity_review_hint);
    }

    reviewsText = rootView.findViewById(R.id.tvReviews);
    likeLayout = rootView.findViewById(R.id.llLike);
    likeLayout.setOnClickListener(this);
    likesText = rootView.findViewById(R.id.tvLikes);
    likeIcon = rootView.findViewById(R.id.ivLike);
    likeIcon.setImageResource(R.drawable.btn_heart_icon);
    periscopeLayout = rootView.findViewById(R.id.periscope);
    // The adapter shares userIds, so chat callbacks only mutate the list and notify.
    userListAdapter = new UserAvatarAdapter(getContext(), userIds);
    userListAdapter.setClickListener(new ItemClickListener() {
      @Override
      public void onClick(View view, int position) {
        String customer_id = userIds.get(position);
        CustomerInfoDialog dialog = new CustomerInfoDialog();
        dialog.setData(customer_id, "");
        dialog.show(getActivity().getFragmentManager(), null);
      }

      @Override
      public void onLongClick(View view, int position) {

      }
    });
    // Viewer avatars scroll horizontally in a single row.
    LinearLayoutManager userListLayoutManager = new LinearLayoutManager(getContext());
    userListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    userListView = rootView.findViewById(R.id.rvUserList);
    userListView.setHasFixedSize(true);
    userListView.setLayoutManager(userListLayoutManager);
    userListView.setAdapter(userListAdapter);
    musicNameText = rootView.findViewById(R.id.tvMusicName);
    musicImage = rootView.findViewById(R.id.ivMusic);
    musicImage.setOnClickListener(this);
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    chatLayout = rootView.findViewById(R.id.llChatLayout);
    bottomSendLayout = rootView.findViewById(R.id.llBottomSend);
    sendButton = rootView.findViewById(R.id.ibSendEnter);
    sendButton.setOnClickListener(this);
    messageEdit = rootView.findViewById(R.id.etMessage);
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
        // The send button is enabled only while the field holds at least one character.
        sendButton.setEnabled(messageEdit.getText().length() > 0);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Id 0 is EditorInfo.IME_NULL, which arrives for an Enter key press; both it and the send
        // action route through the send button's click handler.
        if (id == R.id.send || id == 0) {
          sendButton.callOnClick();
          return true;
        }
        return false;
      }
    });
    chatAdapter = new ChatMessageAdapter(getContext(), chatMessages);
    chatLayoutManager = new LinearLayoutManager(getContext());
    chatLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    chatLayoutManager.setReverseLayout(false);
    // Stacking from the end anchors the list to the bottom, so new chat messages appear at the
    // bottom edge.
    chatLayoutManager.setStackFromEnd(true);
    chatRecyclerView = rootView.findViewById(R.id.rvChat);
    chatRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    chatRecyclerView.setAdapter(chatAdapter);
    chatRecyclerView.setItemAnimator(new ChatMessageAdapter.ChatItemAnimator());
    // This manager replaces the one set a few lines above, and it is the one addChatMessage uses
    // for scrolling.
    chatRecyclerView.setLayoutManager(chatLayoutManager);
    chatRecyclerView.setTouchDisabled();
    LinearLayout llBottomReview = rootView.findViewById(R.id.llBottomReview);
    llBottomReview.setOnClickListener(this);
    // Only hides the bar when hideBottomReview ran before the views were inflated.
    if (!bottomReviewVisible) {
      llBottomReview.setVisibility(View.INVISIBLE);
    }

    debugText = rootView.findViewById(R.id.tvId);

    // Loads the seller avatar at 30 dp square with a default avatar as fallback.
    ImageLoader.setUserImage(userAvatar, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.ic_img_signin_defaultavatar, StringUtils.DpToPixel(getContext(), 30), StringUtils.DpToPixel(getContext(), 30));

    rootView.findViewById(R.id.ibInfo).setOnClickListener(this);
    rootView.findViewById(R.id.llProductShow).setOnClickListener(this);

    oneDayFrame = rootView.findViewById(R.id.flOneDay);
    saleTitleText = rootView.findViewById(R.id.tvSaleTitle);
    saleTimeText = rootView.findViewById(R.id.tvSaleTime);

    oneDayLayout = rootView.findViewById(R.id.llOneDay);
    saleBackgroundImage = rootView.findViewById(R.id.ivSaleBackground);
    oneDayProductNameText = rootView.findViewById(R.id.tvOneProdName);
    oneDaySaleText = rootView.findViewById(R.id.tvOneSale);
    oneDayPriceText = rootView.findViewById(R.id.tvOneProdAmt);
    oneDayDiscountPriceText = rootView.findViewById(R.id.tvOneProdDisAmt);

    productImageView = rootView.findViewById(R.id.ivProductImage);
    productNameText = rootView.findViewById(R.id.tvProdName);
    productPriceText = rootView.findViewById(R.id.tvProdAmt);
    productDiscountPriceText = rootView.findViewById(R.id.tvProdDisAmt);

    moveShopButton = rootView.findViewById(R.id.ibMoveShop);
    moveShopButton.setOnClickListener(this);

    // Runs last, because refreshViews writes to nearly every view bound above.
    refreshViews();
  }

  @Override
  public void onStart() {
    super.onStart();
    LogHelper.writeLog("VideoShopFragment", "onStart " + product.id);
  }

  @Override
  public void onResume() {
    super.onResume();
    LogHelper.writeLog("VideoShopFragment", "onResume " + product.id);
    // Each resume restarts the watch timer, so the welcome and prompt messages in the tick task
    // count from zero again.
    watchSeconds = 0;

    if (musicImage.getAnimation() != null) musicImage.getAnimation().cancel();
    // The pivot is 25 dp from the image's top-left corner; one full turn lasts 10,000 ms and
    // repeats indefinitely.
    RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
        StringUtils.DpToPixel(getContext(), 25), StringUtils.DpToPixel(getContext(), 25));
    anim.setInterpolator(new LinearInterpolator());
    anim.setRepeatCount(Animation.INFINITE);
    anim.setDuration(10000);
    musicImage.setAnimation(anim);
  }

  @Override
  public void onPause() {
    super.onPause();
    LogHelper.writeLog("VideoShopFragment", "onPause " + product.id);
    // Stops the music-disc rotation while paused; onResume builds a new one.
    if (musicImage.getAnimation() != null) musicImage.getAnimation().cancel();
  }

  @Override
  public void onStop() {
    super.onStop();
    LogHelper.writeLog("VideoShopFragment", "onStop " + product.id);
    // Cleared so that startPlaying will play again after the fragment comes back.
    playbackStarted.set(false);

    // Stops the sale countdown from reposting itself while the fragment is not visible.
    oneDayFrame.removeCallbacks(hideSaleRunnable);
    if (isLive) {
      // The cast applies to watchSeconds + 1 before the integer divisions; for example, 1199.5
      // seconds becomes 1200, then 20, then 2.
      ApiClient.instance().setExpDynamic(2, (int) (watchSeconds + 1) / 60 / 10, "", new ApiCallback<Level>() {
        @Override
        public void Success(Level level, Response response) {
          // The saved login is only updated when the server reports a higher level, and the
          // level-up flag is raised for other screens to read.
          if (login.level < level.user_level) {
            login.level = level.user_level;
            login.level_color = level.level_color;
            ConfigHelper.setLevelUp(true);
            ConfigHelper.setLogin(getContext(), login);
          }
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    LogHelper.writeLogWarn("VideoShopFragment", "onDestroy " + product.id);

    try {
      // Interrupts the download thread and then joins it, so onDestroy waits until that thread has
      // returned.
      if (downloadThread != null) {
        downloadThread.interrupt();
        try {
          downloadThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Clears pending image loads for the two image views before the views go away.
      ImageLoader.clear(productImage);
      ImageLoader.clear(userAvatar);

      // Detaches this fragment as a listener before the player view is destroyed, so later player
      // events are not delivered here.
      videoPlayerView.removeMediaPlayerListener(this);
      videoPlayerView.destroy();
      videoPlayerView.destroyDrawingCache();

      // All cleanup sits in one try block; any exception is printed and super.onDestroy still
      // runs.
      getActivity().unregisterReceiver(followReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onDestroy();
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only VendorSearch results are handled, and they are forwarded to the review dialog opened by
    // showReviewDialog.
    ActivityType type = ActivityType.ConvertInt(requestCode);
    switch (type) {
      case VendorSearch:
        // Result code 1000 is forwarded only while the review dialog reports itself active.
        if (resultCode == 1000 && reviewDialog.isActive()) {
          reviewDialog.onActivityResult(requestCode, resultCode, data);
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    // Used to pass the music and tag objects to other activities as JSON extras.
    Gson gson = StringUtils.CreateGsonBuilder();
    switch (v.getId()) {
      case R.id.ibSendEnter: {
        if (chatHelper != null) {
          // Whitespace-only input is not sent, and the field is cleared after a send; nothing is
          // sent while no chat helper is connected.
          if (!StringUtils.IsNullOrWhiteSpace(messageEdit.getText().toString())) {
            chatHelper.sendMessage(messageEdit.getText().toString());
            messageEdit.setText("");
          }
        }
        break;
      }
      case R.id.llBottomReview:
      case R.id.llProductShow:
      case R.id.ibInfo:
        // Three entry points open the product detail through shopListener when one is set.
        if (shopListener != null) shopListener.showProductDetail(product);
        break;
      case R.id.ivMusic:
        // Only products with music open the music screen; the music object travels as JSON in the
        // "music" extra.
        if (product.is_music) {
          String music = gson.toJson(product.music);
          Intent intent = new Intent(getActivity(), MusicActivity.class);
          intent.putExtra("music", music);
          getActivity().startActivityForResult(intent, ActivityType.Music.getValue());
        }
        break;
      case R.id.ivUserImage:
      case R.id.llUserInfo: {
        CustomerInfoDialog dialog = new CustomerInfoDialog();
        dialog.setData(product.getCustomerId(), product.id);
        // The dialog reports follow changes back, and they are written into product.vendor before
        // the overlay is redrawn.
        dialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
          @Override
          public void follow(String vendorFollowId) {
            product.vendor.isFollow = true;
            product.vendor.vendor_follow_id = vendorFollowId;
            refreshViews();
          }

          @Override
          public void unfollow() {
            product.vendor.isFollow = false;
            refreshViews();
          }
        });
        dialog.show(getActivity().getFragmentManager(), null);
        break;
      }
      case R.id.ibEtc: {
        showShareDialog();
        break;
      }
      case R.id.ibMoveShop: {
        // Opens the product's site link in a Custom Tab with the theme background color on its
        // toolbar.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.theme_background));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getActivity(), Uri.parse(product.site_link));
        break;
      }
      case R.id.flGift: {
        showGiftDialog();
        break;
      }
      case R.id.ibFollow: {
        // The follow flag flips and the view redraws before the request is sent; Finish redraws
        // again once the server answers, whatever the outcome.
        if (product.vendor.isFollow) {
          product.vendor.isFollow = false;
          refreshViews();
          ApiClient.instance().setCustomerUnFollow(product.vendor.vendor_follow_id, new ApiCallback<Void>() {
            @Override
            public void Success(Void aVoid, Response response) {
              product.vendor.isFollow = false;
            }

            @Override
            public void Finish(boolean isSuccess) {
              refreshViews();
            }
          });
        } else {
          product.vendor.isFollow = true;
          refreshViews();
          // The follow request carries the vendor id and the product's customer id; on success the
          // returned follow id is kept for a later unfollow.
          VendorFollow vendorFollow = new VendorFollow();
          vendorFollow.vendor_id = product.vendor.vendor_id;
          vendorFollow.customer_id = product.getCustomerId();
          ApiClient.instance().setCustomerFollow(vendorFollow, new ApiCallback<String>() {
            @Override
            public void Success(String vendorFollowId, Response response) {
              product.vendor.isFollow = true;
              product.vendor.vendor_follow_id = vendorFollowId;

              // Announces the new follow in the live chat when a chat helper is connected.
              if (chatHelper != null) {
                chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_FOLLOW.ordinal(), 0, "");
              }
            }

            @Override
            public void Finish(boolean isSuccess) {
              refreshViews();
            }
          });
        }
        break;
      }
      case R.id.llChat: {
        // In a live broadcast the chat entry opens the inline chat input; otherwise it opens the
        // review dialog.
        if (isLive) {
          showChatInput();
        } else {
          showReviewDialog();
        }
        break;
      }
      case R.id.llReview: {
        showReviewDialog();
        break;
      }
      case R.id.llLike: {
        // In a live broadcast a like is sent as an add_heart chat message, and the total comes
        // back through the add_heart callback.
        if (isLive) {
          if (chatHelper != null) {
            chatHelper.sendMessage(ChatNewHelper.MessageType.add_heart.toString());
          }
        } else {
          // The like state toggles locally, and liked is adjusted as a string before
          // ProductInfoCallback replaces it with the server's counts.
          product.is_like = !product.is_like;
          if (product.is_like) {
            // 좋아요
            ApiClient.instance().setProductLike(product.id, "", new ProductInfoCallback());
            // For example, liked "12" becomes "13" right away.
            product.liked = String.valueOf(Integer.valueOf(product.liked) + 1);
          } else {
            // 좋아요 취소
            ApiClient.instance().removeProductLike(product.id, new ProductInfoCallback());
            // Clamped at zero, so unliking with liked "0" gives -1, which is stored as "0".
            int liked = (Integer.valueOf(product.liked) - 1);
            if (liked < 0) liked = 0;
            product.liked = String.valueOf(liked);
          }
          refreshViews();
        }
        break;
      }
      case R.id.tvTag1: {
        // The three tag views map to hashTags indices 0, 1 and 2; refreshViews makes a tag view
        // visible only when its index exists.
        String crew = gson.toJson(product.hashTags.get(0));
        Intent intent = new Intent(getActivity(), CrewActivity.class);
        intent.putExtra("crew", crew);
        getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
        break;
      }
      case R.id.tvTag2: {
        String crew = gson.toJson(product.hashTags.get(1));
        Intent intent = new Intent(getActivity(), CrewActivity.class);
        intent.putExtra("crew", crew);
        getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
        break;
      }
      case R.id.tvTag3: {
        String crew = gson.toJson(product.hashTags.get(2));
        Intent intent = new Intent(getActivity(), CrewActivity.class);
        intent.putExtra("crew", crew);
        getActivity().startActivityForResult(intent, ActivityType.Crew.getValue());
        break;
      }
      case R.id.tvUserName: {
        CustomerInfoDialog dialog = new CustomerInfoDialog();
        dialog.setData(product.getCustomerId(), product.id);
        dialog.show(getActivity().getFragmentManager(), null);
        break;
      }
    }
  }

  @Override
  public void onVideoSizeChangedMainThread(int width, int height) {
    LogHelper.writeLogInfo("VideoShopFragment", "onVideoSizeChangedMainThread " + product.id);
  }

  @Override
  public void onVideoPrepared() {
  }

  @Override
  public void onVideoPreparedMainThread() {
    LogHelper.writeLogInfo("VideoShopFragment", "onVideoPreparedMainThread " + product.id);
    // Reveals the video over the blurred product image.
    videoPlayerView.setAlpha(1);

    // A cached video hides the spinner as soon as it is prepared; otherwise the spinner stays
    // until buffering reaches 100 percent.
    if (product.isVideoCache(getContext())) {
      spinner.setVisibility(View.INVISIBLE);
    }

    // The flag is set before the request, so this path reports each Product object as read at most
    // once.
    if (!product.is_read) {
      product.is_read = true;
      ApiClient.instance().readProduct(product.id, "", new ApiCallback<ProductInfo>() {
        @Override
        public void Success(ProductInfo productInfo, Response response) {
          // Server counts are applied only to non-live products, whose counters come from the
          // product info rather than the chat.
          if (!isLive) {
            setProductInfo(productInfo);
          }
        }
      });
    }
  }

  @Override
  public void onVideoCompletionMainThread() {
    LogHelper.writeLogInfo("VideoShopFragment", "onVideoCompletionMainThread " + product.id);
  }

  @Override
  public void onErrorMainThread(int what, int extra) {
    LogHelper.writeLogError("VideoShopFragment", "onErrorMainThread " + product.id);
    // Only MEDIA_ERROR_UNKNOWN is handled; other error codes are logged and ignored.
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        // drop the cached video file so that playback restarts from the network
        String cacheName = ShopApplication.getVideoCacheDirectory(getContext()) + "/" + new com.danikula.videocache.file.Md5FileNameGenerator().generate(product.getVideoUrl());
        File cacheFile = new File(cacheName);
        cacheFile.delete();
        // Playback is retried only if it had started, and the flag is cleared first because
        // startPlaying does nothing while it is true.
        if (playbackStarted.get()) {
          playbackStarted.set(false);
          startPlaying();
        }
        break;
    }
  }

  @Override
  public void onBufferingUpdateMainThread(int percent) {
    // The visibility check makes this run once: at full buffering the spinner hides and the
    // placeholder image is released.
    if (percent == 100 && spinner.getVisibility() != View.INVISIBLE) {
      spinner.setVisibility(View.INVISIBLE);
      ImageLoader.clear(productImage);
    }
  }

  @Override
  public void onVideoStoppedMainThread() {
    LogHelper.writeLogInfo("VideoShopFragment", "onVideoStoppedMainThread " + product.id + ", currentPosition " + product.currentPosition);
    // Cleared so that a later startPlaying can start this video again.
    playbackStarted.set(false);
    oneDayFrame.removeCallbacks(hideSaleRunnable);
  }

  public Product getProduct() {
    // Returns a new empty Product rather than null when none has been set.
    return product == null ? new Product() : product;
  }

  public void setProduct(Product p) {
    LogHelper.writeLogInfo("VideoShopFragment", "setProduct " + p.id);
    product = p;

    // Hides the video and shows the placeholder until the posted runnable picks a background
    // image.
    videoPlayerView.setAlpha(0);
    productImage.setImageResource(R.drawable.place_holder_product);
    // Posted to the view so the image choice runs on the UI thread after the current work.
    videoPlayerView.post(new Runnable() {
      @Override
      public void run() {
        ImageLoader.clear(productImage);

        // The first gallery image is preferred as background.
        if (product.images != null && !product.images.isEmpty()) {
          imageUrl = product.images.get(0);
        }

        // Only video_type "1" is adjusted: orientations "1" and "3" fall back to product.image
        // when no gallery image exists, "2" switches to CENTER and "3" to CENTER_FILL; any other
        // case keeps the ASPECT_FILL set in onCreateView.
        if (product.video_type.equals("1")) {
          switch (product.video_orientation) {
            case "1":
              if (StringUtils.IsNullOrWhiteSpace(imageUrl)) {
                imageUrl = product.image;
              }
              break;
            case "2":
              videoPlayerView.setScaleType(ScalableTextureView.ScaleType.CENTER);
              break;
            case "3":
              videoPlayerView.setScaleType(ScalableTextureView.ScaleType.CENTER_FILL);
              if (StringUtils.IsNullOrWhiteSpace(imageUrl)) {
                imageUrl = product.image;
              }
              break;
          }
        }

        if (StringUtils.IsNullOrWhiteSpace(imageUrl)) {
          productImage.setImageResource(R.drawable.place_holder_product);
        } else {
          // Loads the chosen image blurred with radius 25; a failed load clears imageUrl.
          ImageLoader.setProductBlurImage(productImage, imageUrl, 25, new ImageLoader.ImageLoadingListener() {
            @Override
            public void finish() {
            }

            @Override
            public void error() {
              imageUrl = "";
            }
          });
        }

        // onCreateView set isLive before initViews; it is read again here for the current product.
        isLive = product.isLive();

        // Opens the review dialog once, for fragments created with showReview set.
        if (showReview) {
          showReview = false;
          showReviewDialog();
        }

        // userAvatar is set only after initViews, so the avatar and overlays are redrawn only once
        // the views exist.
        if (userAvatar != null) {
          ImageLoader.setUserImage(userAvatar, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.ic_img_signin_defaultavatar,
              StringUtils.DpToPixel(getContext(), 30), StringUtils.DpToPixel(getContext(), 30));

          refreshViews();
        }
      }
    });
  }

  public boolean getContentHide() {
    return false;
  }

  public void setContentHide(boolean isHide) {
    // Maps the flag to 0 when content is hidden and 1 when it is shown.
    this.contentVisibility = isHide ? 0 : 1;
  }

  public void saveCurrentPosition() {
    if (videoPlayerView != null) {
      // Stores the current playback position in the product, where startPlaying reads it as the
      // resume point.
      product.currentPosition = videoPlayerView.currentPosition();
    }
  }

  public void startPlaying() {
    if (videoPlayerView != null) {
      // The flag is set before playback is requested, so a second call before a stop does nothing.
      if (!playbackStarted.get()) {
        playbackStarted.set(true);
        // Registers this fragment for player callbacks on every new start; onDestroy removes it.
        videoPlayerView.addMediaPlayerListener(this);
        LogHelper.writeLog("VideoShopFragment", "startPlaying " + product.id + ", position " + position + ", url " + product.getVideoUrl());
        LogHelper.writeLog("VideoShopFragment", "startPlaying " + product.id + ", position " + position + ", cache url " + product.getVideoUrlWithCache(getContext()));
        // Plays the cached file when one exists, or else the remote URL, resuming from
        // product.currentPosition.
        videoPlayerManager.playNewVideo(null, videoPlayerView, product.getVideoUrlWithCache(getActivity()), product.currentPosition);
        playControlIcon.setVisibility(View.INVISIBLE);

        // A pending gift is shown one second after playback starts, looked up by id in
        // LiveItemRepository, and giftId is then cleared so it shows only once.
        if (!StringUtils.IsNullOrWhiteSpace(giftId)) {
          videoPlayerView.postDelayed(new Runnable() {
            @Override
            public void run() {
              LiveItem liveItem = LiveItemRepository.getInstance().get(giftId);
              if (liveItem != null) {
                showGiftAnimation(liveItem.getGif_image());
              }
              giftId = "";
            }
          }, 1000);
        }

        // Products whose tax_class_id is "21" show the sale panel and restart its countdown each
        // time playback starts.
        if ("21".equals(product.tax_class_id)) {
          oneDayFrame.setVisibility(View.VISIBLE);
          oneDayLayout.setVisibility(View.VISIBLE);
          oneDayFrame.removeCallbacks(hideSaleRunnable);
          updateSaleTimer();
        }
      }
    }

    // Runs on every call, but connectChat only builds a helper while none exists.
    if (isLive) {
      connectChat();
    }
  }

  public void stopPlaying() {
    LogHelper.writeLog("VideoShopFragment", "stopPlaying " + product.id);
    if (videoPlayerView != null) {
      // Saves the position before stopping, so the next startPlaying resumes from it.
      product.currentPosition = videoPlayerView.currentPosition();
      videoPlayerManager.stopAnyPlayback();
    }

    if (isLive) {
      disconnectChat();
    }

    // Drops queued gifts; an animation already running finishes on its own.
    pendingGifts.clear();
  }

  public boolean isPlaying() {
    return videoPlayerView == null ? false : videoPlayerView.isPlaying();
  }

  public void setProductInfo(ProductInfo productInfo) {
    // Counters are taken only for non-live products; live counters come from chat callbacks.
    if (!isLive) {
      product.viewed = productInfo.getViewed();
      product.liked = productInfo.getLiked();
      product.review_count = productInfo.getReview_count();
    }

    // A live product switches to non-live when the server no longer reports it live; nothing here
    // switches it back.
    if (isLive && !productInfo.isLive()) {
      isLive = false;
    }

    refreshViews();
  }

  public void hideBottomReview() {
    bottomReviewVisible = false;
  }

  private void downloadVideo(final Product product) {
    // Products without a video URL start no thread.
    if (!StringUtils.IsNullOrWhiteSpace(product.getVideoUrl())) {
      downloadThread = new Thread(new Runnable() {
        @Override
        public void run() {
          FileHelper helper = FileHelper.getInstance();
          helper.download(getContext(), product, null);
        }
      });
      downloadThread.start();
    }
  }

  private void refreshViews() {
    // userNameText stays null until initViews runs, so calls made before the views exist are
    // ignored.
    if (userNameText != null) {
      userNameText.setText(product.vendor.getVendorName());
      // The loop breaks after the first category, so only that category's name is shown.
      for (Category category : product.category) {
        channelText.setText(category.name);
        break;
      }

      // Header tag values 1, 2 and 3 each reveal one label; other values leave the labels as they
      // are.
      switch (product.header_tag) {
        case 3:
          recommendTagText.setVisibility(View.VISIBLE);
          break;
        case 1:
          hotTagText.setVisibility(View.VISIBLE);
          break;
        case 2:
          newTagText.setVisibility(View.VISIBLE);
          break;
      }

      // All tag views are hidden first and then revealed per existing tag, up to three; the tag
      // row shows once any of them is filled.
      tagLayout.setVisibility(View.GONE);
      tagText1.setVisibility(View.GONE);
      tagText2.setVisibility(View.GONE);
      tagText3.setVisibility(View.GONE);

      if (product.hashTags != null && !product.hashTags.isEmpty()) {
        for (int i = 0; i < product.hashTags.size(); i++) {
          TextView target = null;
          switch (i) {
            case 0:
              target = tagText1;
              break;
            case 1:
              target = tagText2;
              break;
            case 2:
              target = tagText3;
              break;
          }

          if (target != null) {
            target.setText(product.hashTags.get(i).name);
            target.setVisibility(View.VISIBLE);

            tagLayout.setVisibility(View.VISIBLE);
          }
        }
      }

      // The free-text tag line is hidden when empty; otherwise HashTagView renders it and reports
      // # and @ clicks.
      if (StringUtils.IsNullOrWhiteSpace(product.getTag())) {
        hashTagView.setVisibility(View.GONE);
      } else {
        hashTagView.setVisibility(View.VISIBLE);
        hashTagView.setText(product.getTag());
      }

      beansText.setText(String.valueOf(product.video_bean));
      // The bean icon changes once the bean count is above zero.
      if (product.video_bean > 0) {
        beanImage.setImageResource(R.drawable.ic_feed_bean);
      }
      reviewsText.setText(product.review_count);
      // A live product shows "0" until the chat callbacks write viewer and heart counts.
      if (isLive) {
        viewsText.setText("0");
        likesText.setText("0");
      } else {
        viewsText.setText(product.viewed);
        likesText.setText(product.liked);
      }

      if (product.is_music) {
        musicNameText.setText(product.music.title + " - " + product.music.name);
        ImageLoader.setWebImage(musicImage, product.music.image, StringUtils.DpToPixel(getContext(), 35), StringUtils.DpToPixel(getContext(), 35));
      } else {
        // Without music, the label names the vendor as the source of the original sound.
        musicNameText.setText("Original sound - @" + product.vendor.getVendorName());
      }
      // Selected so that a marquee-ellipsized label can scroll.
      musicNameText.setSelected(true);

      updateProductInfo();
      updateFollowButton();
      updateLikeIcon();
      updateDebugText();
    }
  }

  private void updateFollowButton() {
    // The follow button is hidden on the user's own content, comparing the login's customer id
    // with the product's.
    if (login.customer_id.equals(product.getCustomerId())) {
      followButton.setVisibility(View.INVISIBLE);
    } else {
      if (product.vendor.isFollow) {
        // 팔로우 한 경우
        followButton.setVisibility(View.INVISIBLE);
      } else {
        // 팔로우 안한 경우
        followButton.setVisibility(View.VISIBLE);
        followButton.setBackgroundResource(R.drawable.ic_feed_follow);
      }
    }
  }

  private void updateLikeIcon() {
    if (!isLive) {
      // A liked product shows the red heart and plays a bounce animation; errors while loading the
      // animation are printed.
      if (product.is_like) {
        likeIcon.setImageResource(R.drawable.ic_feed_heart_red);
        try {
          Animation likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_07_10);
          BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
          likeAnimation.setInterpolator(likeBounceInterpolator);
          likeIcon.startAnimation(likeAnimation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        likeIcon.setImageResource(R.drawable.ic_feed_heart_white);
      }
    }
  }

  private void updateProductInfo() {
    // Products whose tax_class_id is "21" show the sale panel with a live countdown; others hide
    // it and show the header tag row with the mdChoiceTagText label.
    if ("21".equals(product.tax_class_id)) {
      oneDayFrame.setVisibility(View.VISIBLE);
      oneDayLayout.setVisibility(View.VISIBLE);

      oneDayFrame.removeCallbacks(hideSaleRunnable);
      updateSaleTimer();
    } else {
      oneDayFrame.setVisibility(View.GONE);
      oneDayLayout.setVisibility(View.GONE);

      tagHeaderLayout.setVisibility(View.VISIBLE);
      mdChoiceTagText.setVisibility(View.VISIBLE);
    }

    oneDayProductNameText.setText(product.getName());
    // With a special price, that price is shown and the regular price is struck through; for
    // example, special "9,000" with price "12,000" shows 9,000 plus a struck 12,000 and the
    // discount rate.
    if (StringUtils.IsNullOrEmpty(product.special_formated)) {
      oneDayPriceText.setText(product.price_formated);
      oneDayPriceText.setTextColor(getResources().getColor(R.color.black));
      oneDayDiscountPriceText.setText("");
      oneDaySaleText.setVisibility(View.GONE);
      oneDaySaleText.setText("");
    } else {
      oneDayPriceText.setText(product.special_formated);
      oneDayPriceText.setTextColor(getResources().getColor(R.color.black));
      oneDayDiscountPriceText.setText(product.price_formated);
      oneDayDiscountPriceText.setTextColor(getResources().getColor(R.color.dim_gray));
      oneDayDiscountPriceText.setPaintFlags(productDiscountPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      oneDaySaleText.setVisibility(View.VISIBLE);
      oneDaySaleText.setText(product.getDiscountRate() + " Sale");
    }

    productNameText.setText(product.getName());

    // Loads the product thumbnail at 50 dp square with a small placeholder.
    ImageLoader.setProductDetailImage(productImageView, R.drawable.place_holder_product_small, product.image, DisplayUtils.DpToPixel(getContext(), 50), DisplayUtils.DpToPixel(getContext(), 50));
    if (StringUtils.IsNullOrEmpty(product.special_formated)) {
      productPriceText.setText(product.price_formated);
      productPriceText.setTextColor(getResources().getColor(R.color.lovely));
      productDiscountPriceText.setText("");
    } else {
      productPriceText.setText(product.special_formated);
      productPriceText.setTextColor(getResources().getColor(R.color.lovely));
      productDiscountPriceText.setText(product.price_formated);
      productDiscountPriceText.setTextColor(getResources().getColor(R.color.dim_gray));
      productDiscountPriceText.setPaintFlags(productDiscountPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
  }

  private void updateSaleTimer() {
    // Three states: before the start time it counts down to the start, between start and end it
    // counts down to the end, and after the end it shows the ended text.
    if (product.getNow().after(product.getSpecialStartTime())) {
      if (product.getNow().after(product.getSpecialEndTime())) {
        saleTitleText.setText("");
        saleTimeText.setText(R.string.fragment_video_shop_sale_end);
        saleBackgroundImage.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        // Returns before rescheduling, so the countdown stops for good once the sale has ended.
        return;
      } else {
        saleTitleText.setText(R.string.fragment_video_shop_sale);
        saleTimeText.setText(product.dateDifference(product.getNow(), product.getSpecialEndTime()));
        saleBackgroundImage.clearColorFilter();
      }
    } else {
      saleTitleText.setText(R.string.fragment_video_shop_sale_wait);
      saleTimeText.setText(product.dateDifference(product.getNow(), product.getSpecialStartTime()));
      saleBackgroundImage.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
    }

    // Removing before posting keeps at most one pending tick, one second apart.
    oneDayFrame.removeCallbacks(hideSaleRunnable);
    oneDayFrame.postDelayed(hideSaleRunnable, 1000);
  }

  /**
   * Each run redraws the sale text and, unless the sale has ended, schedules the next run.
   */
  Runnable hideSaleRunnable = new Runnable() {
    @Override
    public void run() {
      updateSaleTimer();
    }
  };

  private void updateDebugText() {
    // Hidden by default; shown for debug builds per ConfigHelper or for a logged-in admin.
    debugText.setVisibility(View.INVISIBLE);
    if (ConfigHelper.getDebug(getContext())) {
      debugText.setVisibility(View.VISIBLE);
      debugText.setText(product.getDebug());
    } else {
      if (ConfigHelper.isLogin()) {
        if (login.admin) {
          debugText.setVisibility(View.VISIBLE);
          debugText.setText(product.getDebug());
        }
      }
    }
  }

  private void showChatInput() {
    // Slides the right column and bottom bar out before the chat input appears.
    rightLayout.setVisibility(View.INVISIBLE);
    rightLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));

    bottomLayout.setVisibility(View.INVISIBLE);
    bottomLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
    // The send bar and keyboard appear only after the bottom bar's slide-out animation ends.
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
    // Restores the overlay without animation; the tap handler hides the keyboard before calling
    // this.
    bottomSendLayout.setVisibility(View.INVISIBLE);

    rightLayout.setVisibility(View.VISIBLE);
    bottomLayout.setVisibility(View.VISIBLE);
  }

  private void showReviewDialog() {
    // A new dialog is built on each call and kept in reviewDialog so onActivityResult can forward
    // results to it.
    reviewDialog = CommentDialog.newInstance(product);
    reviewDialog.setDialogLifeCycleListener(new DismissListener() {
      @Override
      public void onDismiss() {
        // Redraws on dismiss, since the dialog may have changed the review count held in the
        // product.
        refreshViews();
      }
    });
    reviewDialog.show(getActivity().getFragmentManager(), null);
  }

  private void showGiftDialog() {
    final GiftDialog giftDialog = GiftDialog.newInstance();
    giftDialog.setLiveItemAdapterListener(new GiftDialog.GiftDialogListener() {
      @Override
      public void onClick(final LiveItem liveItem) {
        // The gift dialog closes before the purchase request is sent.
        giftDialog.dismiss();

        // The request names the live vendor, the product's customer, the product, the chosen gift
        // and its diamond price.
        final SendDiamond sendDiamond = new SendDiamond();
        sendDiamond.setLive_vendor_id(product.vendor.vendor_id);
        sendDiamond.setLive_customer_id(product.getCustomerId());
        sendDiamond.setProduct_id(product.id);
        sendDiamond.setGift_id(liveItem.getProduct_id());
        sendDiamond.setDiamond(liveItem.getPrice());
        ApiClient.instance().sendDiamond(sendDiamond, new ApiCallback<Login>() {
          @Override
          public void Success(Login l, Response response) {
            // The new diamond balance from the server is saved into the stored login.
            login.diamond = l.diamond;
            login.diamond_unit = l.diamond_unit;
            ConfigHelper.setLogin(getContext(), login);
            // Live broadcasts announce the gift in chat, and the image then arrives through
            // new_live_item; otherwise the bean count updates and the gift animates locally.
            if (isLive) {
              if (chatHelper != null) {
                chatHelper.sendLiveItem(liveItem.getName(), liveItem.getGif_image(), liveItem.getPrice());
                chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_GIFT.ordinal(), 0, liveItem.getImage());
              }
            } else {
              product.video_bean = l.object_bean;
              beansText.setText(l.object_bean_unit);
              if (product.video_bean > 0) {
                beanImage.setImageResource(R.drawable.ic_feed_bean);
              }
              showGiftAnimation(liveItem.getGif_image());
            }
          }

          @Override
          public void Failure(ApiCallback.ApiError error) {
            // A failed purchase shows the server's message in a confirm dialog whose confirm
            // action does nothing.
            ConfirmDialog alertDialog = new ConfirmDialog(getActivity());
            alertDialog.show(error.message);
            alertDialog.setConfirmListener(new ConfirmListenerAdapter() {
              @Override
              public void confirm() {

              }
            });
          }
        });
      }

      @Override
      public void dismiss() {
        // Dismissing the gift dialog slides the right column and the bottom bar back in.
        rightLayout.setVisibility(View.VISIBLE);
        rightLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_left_in));
        bottomLayout.setVisibility(View.VISIBLE);
      }
    });
    giftDialog.show(getActivity().getFragmentManager(), null);
    // The overlay slides out while the gift dialog is open, and the dialog's dismiss callback
    // brings it back.
    rightLayout.setVisibility(View.INVISIBLE);
    rightLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));
    bottomLayout.setVisibility(View.INVISIBLE);
    bottomLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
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
    final ShareDialog shareDialog = ShareDialog.newInstance();
    shareDialog.setEtcListener(new ShareDialog.EtcListener() {
      @Override
      public void delete() {
        // The delete action only closes the share dialog.
        shareDialog.dismiss();
      }

      @Override
      public void dismiss() {
        rightLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        rightLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_left_in));
      }
    });
    shareDialog.setData(product);
    shareDialog.show(getActivity().getFragmentManager(), null);

    // Slides the overlay out while the share dialog is open; its dismiss callback restores it.
    rightLayout.setVisibility(View.INVISIBLE);
    rightLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_right_out));
    bottomLayout.setVisibility(View.INVISIBLE);
    bottomLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.activity_down_out));
  }

  private void connectChat() {
    if (chatHelper == null) {
      // One helper per connection, built for the product's live_chat room with the user's id and
      // first name.
      chatHelper = new ChatNewHelper(getActivity(), ConfigHelper.getCHATServer(), product.live_chat, login.customer_id, login.firstname, new ChatNewHelper.ChatListener() {
        @Override
        public void connect() {
          // Joins the room with the user's level and level color once the socket connects.
          chatHelper.joinRoom(login.level, login.level_color, true);
        }

        @Override
        public void reconnect(String error) {
        }

        @Override
        public void reconnectAttempt(int number) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void login(int viewUsers) {
          // The viewer count shown during a live broadcast comes from the chat server.
          viewsText.setText(String.valueOf(viewUsers));
        }

        @Override
        public void new_message(String customerId, String name, String message, String image, String levelId, String levelColor) {
          // User chat messages are built with type 0 and carry the sender's level for display.
          MessageNew msg = new MessageNew.Builder(0).build();
          msg.userId = customerId;
          msg.userLevel = levelId;
          msg.userLevelColor = levelColor;
          msg.username = name;
          msg.message = message;
          addChatMessage(msg);
        }

        @Override
        public void user_joined(int viewUsers, String customerId, String name, String image, String levelId, String levelColor) {
          viewsText.setText(String.valueOf(viewUsers));

          MessageNew msg = new MessageNew.Builder(3).build();
          msg.systemMessageType = MessageNew.SystemMessageType.TYPE_USER_JOIN;
          msg.userId = customerId;
          msg.userLevel = levelId;
          msg.userLevelColor = levelColor;
          msg.username = name;
          msg.message = String.format(getString(R.string.auto_message_joined), name);
          addChatMessage(msg);

          // A viewer already in the avatar list is not added twice.
          boolean found = false;
          for (String userId : userIds) {
            if (userId.equals(customerId)) {
              found = true;
              break;
            }
          }
          if (!found) {
            userIds.add(customerId);
            userListAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void user_join_left(int viewUsers, String customerId) {
          viewsText.setText(String.valueOf(viewUsers));
          // List.remove(Object) drops only the first matching id.
          userIds.remove(customerId);
          userListAdapter.notifyDataSetChanged();
        }

        @Override
        public void user_join_list(List<String> customers) {
          // The joined list is appended without de-duplication, and the first occurrence of the
          // broadcaster's id is then removed.
          userIds.addAll(customers);
          userIds.remove(product.live_customer);
          userListAdapter.notifyDataSetChanged();
        }

        @Override
        public void new_system(int systemId, int messageId, String customerId, String name, String image) {
          try {
            MessageNew msg = new MessageNew.Builder(3).build();
            // systemId indexes the enum values; an out-of-range id throws, and the catch below
            // drops that message.
            msg.systemMessageType = MessageNew.SystemMessageType.values()[systemId];
            msg.messageId = messageId;
            msg.userId = customerId;
            msg.username = name;
            msg.url = image;

            // Follow notices carry the vendor's first name as their text.
            if (msg.systemMessageType == MessageNew.SystemMessageType.TYPE_FOLLOW) {
              msg.message = product.vendor.getFirstname();
            }

            addChatMessage(msg);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void event_list() {

        }

        @Override
        public void event_cart() {

        }

        @Override
        public void event_heart(String customerId) {
          // Each heart event floats a heart in the periscope layout.
          if (periscopeLayout != null) {
            periscopeLayout.addHeart(customerId);
          }
        }

        @Override
        public void add_list(String sum) {

        }

        @Override
        public void add_cart(String sum) {

        }

        @Override
        public void add_heart(String sum) {
          likesText.setText(sum);
        }

        @Override
        public void add_bean(String sum) {
          beansText.setText(sum);
        }

        @Override
        public void end_live() {
          // Ends live mode for this page, so later live-only branches stop running.
          isLive = false;
        }

        @Override
        public void new_live_item(String image) {
          showGiftAnimation(image);
        }

        @Override
        public void sendMessageAck() {

        }
      });
      // Connects and then starts the half-second tick that ages chat messages and posts the timed
      // prompts.
      chatHelper.connect();

      scheduleMessageTick();
    }
  }

  private void disconnectChat() {
    if (chatHelper != null) {
      // Nulled so that the next connectChat builds a fresh helper.
      chatHelper.disconnect();
      chatHelper = null;
    }
    if (userListAdapter != null) {
      userIds.clear();
      userListAdapter.notifyDataSetChanged();
    }
    cancelMessageTick();
  }

  private void addChatMessage(MessageNew message) {
    // With ten messages already listed, the oldest is removed before the new one is appended, so
    // the list stays at ten.
    removeOldestChatMessage();
    chatMessages.add(message);
    chatAdapter.notifyItemInserted(chatMessages.size() - 1);
    // Scrolls the chat so the newest message comes into view.
    chatLayoutManager.smoothScrollToPosition(chatRecyclerView, null, chatAdapter.getItemCount());
  }

  private void removeOldestChatMessage() {
    if (chatMessages.size() >= 10) {
      chatMessages.remove(0);
      chatAdapter.notifyItemRemoved(0);
    }
  }

  private void scheduleMessageTick() {
    // Removing before posting keeps at most one tick pending.
    tickHandler.removeCallbacks(messageTicker);
    tickHandler.postDelayed(messageTicker, 500);
  }

  private void cancelMessageTick() {
    if (tickHandler != null) {
      tickHandler.removeCallbacks(messageTicker);
    }
  }

  /**
   * Runs every 500 ms while the chat is connected, fading messages out and posting timed prompts.
   */
  private class MessageTickTask implements Runnable {

    @Override
    public void run() {
      try {
        int index = 0;
        while (index < chatMessages.size()) {
          MessageNew message = chatMessages.get(index);
          // Messages of type -1 are not aged; others lose 0.5 seconds per tick, so showSecond 3.0
          // reaches 0 after six ticks, and the message is then marked hidden and redrawn.
          if (message.getType() != -1 && message.showSecond > 0) {
            message.showSecond = message.showSecond - 0.5f;
            if (message.showSecond == 0) {
              message.isHide = true;
              chatAdapter.notifyItemChanged(index);
            }
          }

          // Messages flagged runHide are removed, and index steps back so the message shifted into
          // this slot is not skipped.
          if (message.runHide) {
            chatMessages.remove(index);
            chatAdapter.notifyItemRemoved(index);
            index--;
          }
          index++;
        }

        // Half steps are exact in a float, so equality works: the first tick (0.5) posts the
        // welcome, tick 120 (60 s) asks a non-follower to follow, and tick 360 (180 s) suggests a
        // gift.
        watchSeconds += 0.5f;
        if (watchSeconds == 0.5) {
          MessageNew chatNew = new MessageNew.Builder(4).build();
          chatNew.message = getText(R.string.auto_message_welcome).toString();
          addChatMessage(chatNew);
        }
        if (watchSeconds == 60 && !product.vendor.isFollow) {
          MessageNew chatNew = new MessageNew.Builder(3).build();
          chatNew.systemId = MessageNew.SystemMessageType.TYPE_FOLLOW_INDUCE.ordinal();
          chatNew.systemMessageType = MessageNew.SystemMessageType.TYPE_FOLLOW_INDUCE;
          chatNew.message = String.format(getText(R.string.auto_message_follow_induce).toString(), product.getName());
          addChatMessage(chatNew);
        }
        if (watchSeconds == 180) {
          MessageNew chatNew = new MessageNew.Builder(3).build();
          chatNew.systemId = MessageNew.SystemMessageType.TYPE_GIFT_INDUCE.ordinal();
          chatNew.systemMessageType = MessageNew.SystemMessageType.TYPE_GIFT_INDUCE;
          chatNew.message = getText(R.string.auto_message_gift_induce).toString();
          addChatMessage(chatNew);
        }
        float s = watchSeconds;
      } catch (Exception e) {

      } finally {
        // Rescheduled in finally, so ticks continue after an exception until cancelMessageTick
        // removes them.
        tickHandler.postDelayed(messageTicker, 500);
      }
    }
  }

  /**
   * Keeps the follow state in line with follow changes broadcast by other screens.
   */
  FollowBroadcastReceiver followReceiver = new FollowBroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
    }

    @Override
    protected void onFollowResult(CustomerFollow customerFollow) {
      // A follow applies when both the vendor and customer ids match this product; an unfollow
      // applies when the follow id matches the stored one.
      if (customerFollow.isResultFollow) {
        if (product.vendor.vendor_id.equals(customerFollow.requestVendorId) &&
            product.getCustomerId().equals(customerFollow.requestCustomerId)) {
          product.vendor.isFollow = true;
          product.vendor.vendor_follow_id = customerFollow.resultFollowId;
        }
      } else {
        if (product.vendor.vendor_follow_id.equals(customerFollow.requestFollowId)) {
          product.vendor.isFollow = false;
          product.vendor.vendor_follow_id = "";
        }
      }

      refreshViews();
    }
  };
  /**
   * Set by onDoubleTap and consumed by the delayed single-tap action so it skips once.
   */
  boolean doubleTapped = false;
  GestureDetector.OnGestureListener tapGestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // The detector also reports the first tap of a double tap here; the task only posts a 200 ms
      // delayed action, and shutdown lets it run before the executor ends.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      downloadFuture = executor.submit(tapRunnable);
      executor.shutdown();

      return super.onSingleTapUp(e);
    }

    // delayed so that a following double tap can cancel the single tap action
    Runnable tapRunnable = new Runnable() {
      @Override
      public void run() {
        bottomSendLayout.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (doubleTapped) {
              doubleTapped = false;
              return;
            }

            // When the chat input is open, a tap closes it and the keyboard instead of sending a
            // heart or toggling playback.
            if (bottomSendLayout.getVisibility() == View.VISIBLE) {
              inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
              hideChatInput();
            } else {
              if (isLive && chatHelper != null) {
                // For example, taps 1, 100 and 200 send system messages with 0, 1 and 2; every tap
                // sends an add_heart message.
                heartCount++;
                if (heartCount == 1) {
                  chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_USER_HEART.ordinal(), 0, "");
                } else if (heartCount % 100 == 0) {
                  chatHelper.sendSystem(MessageNew.SystemMessageType.TYPE_USER_HEART.ordinal(), heartCount / 100, "");
                }
                chatHelper.sendMessage(ChatNewHelper.MessageType.add_heart.toString());
              }

              if (videoPlayerView != null) {
                // Non-live videos toggle playback on tap: a playing video pops the pause icon in
                // and pauses, and a paused one shrinks the icon away and resumes when that
                // animation ends.
                if (!isLive) {
                  if (isPlaying()) {
                    playControlIcon.setVisibility(View.VISIBLE);

                    playControlIcon.setScaleX(1);
                    playControlIcon.setScaleY(1);

                    // The icon pops from twice its size down to normal over 300 ms.
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(playControlIcon, "scaleX", 2, 1);
                    scaleX.setDuration(300);
                    scaleX.setInterpolator(decelerateInterpolator);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(playControlIcon, "scaleY", 2, 1);
                    scaleY.setDuration(300);
                    scaleY.setInterpolator(decelerateInterpolator);

                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleX, scaleY);
                    scaleDown.start();

                    videoPlayerView.pause();
                  } else {
                    // The icon shrinks from 1.5x to nothing over 300 ms before playback resumes.
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(playControlIcon, "scaleX", 1.5f, 0);
                    scaleX.setDuration(300);
                    scaleX.setInterpolator(accelerateInterpolator);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(playControlIcon, "scaleY", 1.5f, 0);
                    scaleY.setDuration(300);
                    scaleY.setInterpolator(accelerateInterpolator);

                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(scaleX, scaleY);
                    scaleDown.start();
                    scaleDown.addListener(new Animator.AnimatorListener() {
                      @Override
                      public void onAnimationStart(Animator animation) {

                      }

                      @Override
                      public void onAnimationEnd(Animator animation) {
                        try {
                          // Playback resumes only if the player reports it is ready.
                          if (videoPlayerView.isReadyForPlayback()) {
                            videoPlayerView.start();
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

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Cancels the single-tap task if it has not run yet; when it already posted its delayed
      // action, doubleTapped makes that action return early.
      if (downloadFuture != null) {
        downloadFuture.cancel(true);
      }
      doubleTapped = true;

      // A double tap on a non-live video plays the like animation and likes the product once; it
      // does not unlike.
      if (!isLive) {
        showLikeAnimation();

        if (!product.is_like) {
          product.is_like = true;
          updateFollowButton();
          ApiClient.instance().setProductLike(product.id, "", new ProductInfoCallback());
        }
      }

      return super.onDoubleTap(e);
    }
  };

  /**
   * Copies the server's view, like and review counts into the product after like and unlike
   * requests.
   */
  private class ProductInfoCallback extends ApiCallback<ProductInfo> {
    @Override
    public void Success(ProductInfo productInfo, Response response) {
      product.viewed = productInfo.getViewed();
      product.liked = productInfo.getLiked();
      product.review_count = productInfo.getReview_count();

      // Updates the likes label at once; Finish redraws everything whether or not the call
      // succeeded.
      likesText.setText(product.liked);
    }

    @Override
    public void Failure(ApiCallback.ApiError error) {
      super.Failure(error);
    }

    @Override
    public void Finish(boolean isSuccess) {
      refreshViews();
    }
  }

  private void showGiftAnimation(String image) {
    // Empty image URLs are ignored, and images arriving during an animation are queued.
    if (StringUtils.IsNullOrWhiteSpace(image)) return;
    if (giftAnimating) {
      pendingGifts.add(image);
    } else {
      // Glide loads the image into giftImage, and the animation starts once the target size is
      // known.
      glideRequests.load(image).into(giftImage).getSize(new SizeReadyCallback() {
        @Override
        public void onSizeReady(int width, int height) {
          giftAnimating = true;
          // An alpha of 204 out of 255 shows the gift at about 80 percent opacity.
          giftImage.setAlpha(204);
          if (giftImage.getDrawable() != null) {
            giftImage.getDrawable().setAlpha(204);
          }
          if (giftImage.getBackground() != null) {
            giftImage.getBackground().setAlpha(204);
          }
          giftImage.setVisibility(View.VISIBLE);
          giftImage.setScaleX(1);
          giftImage.setScaleY(1);

          // Timeline: a 300 ms zoom from 2x to 1x, a hold until 2500 ms, then a 500 ms shrink from
          // 1.5x to nothing, about 3000 ms in all.
          ObjectAnimator scaleX = ObjectAnimator.ofFloat(giftImage, "scaleX", 2, 1);
          scaleX.setDuration(300);
          scaleX.setInterpolator(decelerateInterpolator);
          ObjectAnimator scaleY = ObjectAnimator.ofFloat(giftImage, "scaleY", 2, 1);
          scaleY.setDuration(300);
          scaleY.setInterpolator(decelerateInterpolator);

          AnimatorSet scaleUp = new AnimatorSet();
          scaleUp.playTogether(scaleX, scaleY);
          scaleUp.start();

          giftImage.postDelayed(new Runnable() {
            @Override
            public void run() {
              ObjectAnimator scaleX = ObjectAnimator.ofFloat(giftImage, "scaleX", 1.5f, 0);
              scaleX.setDuration(500);
              scaleX.setInterpolator(accelerateInterpolator);
              ObjectAnimator scaleY = ObjectAnimator.ofFloat(giftImage, "scaleY", 1.5f, 0);
              scaleY.setDuration(500);
              scaleY.setInterpolator(accelerateInterpolator);

              AnimatorSet scaleDown = new AnimatorSet();
              scaleDown.playTogether(scaleX, scaleY);
              scaleDown.start();
              scaleDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  giftImage.setVisibility(View.INVISIBLE);
                  giftAnimating = false;

                  // After the gift hides, the most recently queued image plays next.
                  if (!pendingGifts.empty()) {
                    showGiftAnimation(pendingGifts.pop());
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

  private void showLikeAnimation() {
    // While another image is animating, the like animation is skipped rather than queued.
    if (giftAnimating) {

    } else {
      glideRequests.load(R.drawable.image_like_anim).into(giftImage).getSize(new SizeReadyCallback() {
        @Override
        public void onSizeReady(int width, int height) {
          giftAnimating = true;
          giftImage.setAlpha(204);
          if (giftImage.getDrawable() != null) {
            giftImage.getDrawable().setAlpha(204);
          }
          if (giftImage.getBackground() != null) {
            giftImage.getBackground().setAlpha(204);
          }
          giftImage.setVisibility(View.VISIBLE);
          giftImage.setScaleX(1);
          giftImage.setScaleY(1);

          // The like image plays a bounce animation; when it ends, the image hides and any queued
          // gift starts.
          Animation likeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2000_03_10);
          BounceInterpolator likeBounceInterpolator = new BounceInterpolator(0.2, 30);
          likeAnimation.setInterpolator(likeBounceInterpolator);
          likeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              giftImage.setVisibility(View.INVISIBLE);
              giftAnimating = false;

              if (!pendingGifts.empty()) {
                showGiftAnimation(pendingGifts.pop());
              }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });
          giftImage.startAnimation(likeAnimation);
        }
      });
    }
  }

}
