/*
 * Shows one product, passed in as JSON through the launching intent. The screen has a vertical
 * media pager, a slide-up detail sheet (price, shipping, vendor, HTML description) and buttons for
 * cart, wish list and following the vendor. onCreate parses the product, then uses live_use and
 * video_type to decide whether pager page 0 is a live stream, a recorded video or absent.
 * setupViews builds the pagers and ends in bindProductDetails, which wires either socket chat
 * (live) or a timed replay of stored chat messages (recorded video). Playback starts when
 * MediaPagerAdapter creates page 0: the surface callback builds the MediaPlayer and the
 * background-image load triggers prepareAsync. Handler-posted tasks drive stream restarts,
 * playback progress and message expiry, and finish() cancels them, releases the player and
 * disconnects chat.
 */
package com.gartavio.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import gartavio.library.layout.GartavioRecyclerView;
import gartavio.library.layout.GartavioScrollView;
import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.layout.bezier.PeriscopeLayout;
import gartavio.library.layout.verticalViewPager.VerticalViewPager;
import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.MessageAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ProductOptionDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ChatHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.TextureVideoView;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.socketioModel.ChatMessage;
import com.gartavio.core.models.socketioModel.Message;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Product Detail
 */
public class ProductDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Pixel slack used by the scroll-bottom test. The button group shows when the last child's
     * bottom equals viewport height plus scrollY plus 30. For example, a child bottom of 2030 with
     * height 1000 at scrollY 1000 gives diff 0.
     */
    public static final int FIX_BOTTOM = 30;
    /**
     * Intent extra key holding the product as JSON. onCreate requires it, because every later step
     * reads fields of product.
     */
    public static final String PRODUCT_TAG = "product_tag";
    /**
     * Intent extra key for a boolean, false by default. When true, refreshCartState shows how many
     * of this product are already in the cart.
     */
    public static final String CART_TAG = "is_cart_mapping";
    /**
     * Maximum zoom factor handed to each PhotoView page; the minimum zoom is 1.0.
     */
    public static final int scale_size = 3;

    private GartavioRecyclerView messageList;
    private LinearLayout bottomLayout, bottomSendLayout, userCountLayout;
    private EditText messageInput;
    private LinearLayout addCartButton;
    private FrameLayout touchZone;
    /**
     * MessageAdapter over messages, created in setupChatList. It stays null when no chat list is
     * set up: neither live with a chat server nor recorded video.
     */
    private RecyclerView.Adapter messageAdapter;
    private WebView contentWebView;
    private InputMethodManager inputMethodManager;
    private CirclePageIndicator pageIndicator;
    private TextView userCountText;
    private VerticalViewPager verticalPager;
    private ViewPager horizontalPager;
    private ImageView closeButton, wishListIcon, showDetailButton, followIcon;
    /**
     * Target of the heart animation, fed by taps in live mode and by "==ADD HEART==" chat
     * messages.
     */
    PeriscopeLayout periscope;
    private MediaPagerAdapter mediaAdapter;
    private Handler hlsHandler; //handler used for the HLS timeout check
    private LinearLayout detailLayout, buttonGroup, loadingLayout, followLayout;
    private TextureVideoView videoView;
    private TextView inCartText, errorText, followText;
    /**
     * True while an animationListener-tracked animation runs on buttonGroup. The scroll handler
     * starts no new show or hide animation until it clears.
     */
    private boolean animating = false;
    /**
     * Photo URLs, never empty after onCreate. The same list object is handed to both pager
     * adapters, so their counts always agree.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private Socket socket; // Chat connection
    private ProgressDialog progressDialog;
    private Product product;
    private ChatHelper chatHelper;
    private boolean inWishList = false;
    /**
     * Posted on showDetailButton's handler 2 s after a page change to reapply chat visibility.
     */
    private Runnable chatVisibilityTask = new ChatVisibilityTask();
    /**
     * Restarts the stream. It is posted 1 s ahead on hlsHandler and re-armed by each live frame or
     * completion until liveCounter reaches 3.
     */
    private Runnable hlsTimeoutTask = new HlsTimeoutTask();
    /**
     * Repeats every 100 ms on progressHandler while a recorded video plays.
     */
    private Runnable progressTask = new PlaybackProgressTask();
    private Handler progressHandler = new Handler();
    /**
     * Playback position in milliseconds. HlsTimeoutTask saves it for recorded video and onPrepared
     * seeks back to it; it stays 0 for live streams.
     */
    private int resumePosition = 0;
    /**
     * Background thread from startConnectionCheck, interrupted in finish.
     */
    private Thread connectionThread;
    /**
     * Created in onSurfaceTextureAvailable. It is released and nulled when a recorded video
     * completes or in finish. The timed tasks check it for null, so nulling it also ends their
     * loops.
     */
    private MediaPlayer mediaPlayer = null;
    private SeekBar seekBar;
    /**
     * Entity-decoded live_url or video_url. It stays null when the product has no video.
     */
    private String streamUrl = null;
    /**
     * hasVideo adds a leading video page to both pagers. isLive additionally enables hearts, chat
     * input and the frame-count timeout logic.
     */
    private boolean hasVideo = false, isLive = false;
    /**
     * Live-mode counter of frame updates and completions. Below 3, each event re-arms the 1 s
     * restart timeout. At 3, the loading overlay hides and the timeout is cancelled. onPrepared
     * resets it to 0, and the end-of-live message forces it to 3.
     */
    private int liveCounter = 0;
    /**
     * Stored chat for recorded video, ordered by their playback time. PlaybackProgressTask
     * consumes it from the front. It stays null until getMessage succeeds, and stays null on
     * failure.
     */
    private List<ChatMessage> chatMessages;
    private boolean inCartMode = false;
    /**
     * Backing list for messageAdapter. It starts with five type -1 placeholders, and the add
     * methods cap it at nine entries.
     */
    private List<Message> messages = new ArrayList<>();
    private Runnable messageExpiryTask = new MessageExpiryTask();
    private Handler messageHandler = new Handler();
    /**
     * Time of the last heart sent by tapping. Taps within 150 ms of it are ignored.
     */
    private long lastTouchTime;
    /**
     * True until the first socket connection joins the room; reconnects send false.
     */
    private boolean firstConnect = true;
    /**
     * Registered with CartRepository in onCreate and with WishListRepository after each wish-list
     * success. finish removes it from both.
     */
    ProductActionListener cartListener = new ProductActionListener() {
        @Override
        public void refreshCart() {
            // inCartText is null until setupViews has found it, so notifications before that are
            // dropped.
            if (inCartText == null) return;

            // Forcing cart mode on means a cart change made from this screen makes the count
            // visible even if the activity was opened without CART_TAG.
            inCartMode = true;
            refreshCartState();
        }

        @Override
        public void refreshWishList() {
            // The wish-list registration lasts for one refresh only: wishListCallback.Success adds
            // it, and this removes it again.
            WishListRepository.removeShopListener(cartListener);
        }
    };

    /**
     * Handles both follow and unfollow requests. onClick already flipped isFollow before sending,
     * so this callback only confirms or reverts that change.
     */
    ApiCallback<List<VendorFollow>> vendorFollowCallback = new ApiCallback<List<VendorFollow>>() {
        @Override
        public void Success(List<VendorFollow> vendorFollows, Response response) {
            // Stores the fresh follow list, then copies this vendor's follow id into product. A
            // later unfollow then sends the current id.
            VendorFollowRepository.getInstance().setVendorFollows(vendorFollows);
            VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(product.vendor.vendor_id);
            if (vendorFollow != null) {
                product.vendor.vendor_follow_id = vendorFollow.vendor_follow_id;
            }
            VendorFollowRepository.getInstance().trigger();
        }

        @Override
        public void Failure(ApiCallback.ApiError error) {
            // Reverts the optimistic flip made in onClick, so the button shows the state the
            // server kept.
            product.vendor.isFollow = !product.vendor.isFollow;
            refreshFollowState();

        }
    };

    /**
     * Shared by the add and remove requests from toggleWishList. Because inWishList decides which
     * request is sent, Finish flips it only after a success.
     */
    ApiCallback<Void> wishListCallback = new ApiCallback<Void>() {
        @Override
        public void Success(Void aVoid, Response response) {
            // cartListener is registered before the refresh is requested; its refreshWishList then
            // unregisters it.
            WishListRepository.setShopListener(cartListener);
            WishListRepository.getInstance().refresh();
        }

        @Override
        public void Failure(ApiCallback.ApiError error) {
            // A retryable error repeats the whole toggle, including a new progress dialog. It
            // starts after this request's Finish, which closes the old dialog.
            if (error.doAgain) {
                wishListIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleWishList();
                    }
                });
                return;
            }
            // Non-retryable failures only show the message; the flag and icon stay unchanged.
            LogHelper.showTest(ProductDetailActivity.this, error.message);
        }

        // The flag and icon flip only when the request succeeds.
        @Override
        public void Finish(boolean success) {
            // The dialog opened in toggleWishList closes on both success and failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!success) return;

            if (inWishList) {
                inWishList = false;
                wishListIcon.setImageResource(R.drawable.image_my_list_off);
            } else {
                inWishList = true;
                wishListIcon.setImageResource(R.drawable.image_my_list_on);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown, for example during video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_product_detail);
        // The same hold animation is used in finish, so the screen neither slides in nor slides
        // out.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
        DeviceInfo.setFullScreen(this, true);
        // Added before any view exists; cartListener.refreshCart guards against the missing
        // inCartText.
        CartRepository.setShopListener(cartListener);
        hlsHandler = new Handler();
        // Get device infos
        DeviceInfo.setDeviceInfo(this);

        // Get intent jsonProduct
        Intent intent = getIntent();
        inCartMode = intent.getBooleanExtra(CART_TAG, false);
        String jsonProduct = intent.getStringExtra(PRODUCT_TAG);
        Gson gson = StringUtils.CreateGsonBuilder();
        // A missing or malformed extra leaves product null or throws here; nothing below checks
        // for that.
        product = gson.fromJson(jsonProduct, Product.class);
        // Prepare thumbnails
        if (product.images.size() == 0) {
            imageUrls.add(product.image);
        } else {
            imageUrls.addAll(product.images);
        }

        // Live takes precedence over recorded video, and video_type "0" means no video.
        // Html.fromHtml decodes entities in the stored URL, so "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2".
        if (product.live_use.equals("1")) {
            streamUrl = Html.fromHtml(product.live_url).toString();
            hasVideo = true;
            isLive = true;
        } else if (!product.video_type.equals("0")) {
            streamUrl = Html.fromHtml(product.video_url).toString();
            hasVideo = true;
        }

        // Views are bound first. The background request then only logs the product page's response
        // code and never touches the UI.
        setupViews();
        startConnectionCheck();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ----- init section
    private void setupViews() {
        // Page count is the photo count plus one when hasVideo is set; 3 photos with video give 4
        // pages.
        mediaAdapter = new MediaPagerAdapter(imageUrls);
        // Setup syncing vertical image view pager
        verticalPager = (VerticalViewPager) findViewById(R.id.viewPager);
        verticalPager.setAdapter(mediaAdapter);
        // A limit equal to the page count keeps every page instantiated, so the video page and its
        // player are not destroyed by paging away.
        verticalPager.setOffscreenPageLimit(mediaAdapter.getCount());
        verticalPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors the position onto the hidden horizontal pager, whose only job is to
                // drive the indicator dots.
                horizontalPager.setCurrentItem(position);
                // Visibility is applied at once and again 2 s after the last change.
                // removeCallbacks restarts that delay on every change, and showDetailButton only
                // serves as the handler host.
                updateChatVisibility();
                showDetailButton.removeCallbacks(chatVisibilityTask);
                showDetailButton.postDelayed(chatVisibilityTask, 2000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mediaAdapter.notifyDataSetChanged();

        // Setup syncing horizontal thumbnail pager, which is invisible (actually hidden)
        PhotoPagerAdapter dummyPagerAdapter = new PhotoPagerAdapter(imageUrls);
        // Never added to a layout. It exists only so CirclePageIndicator has a ViewPager to
        // follow.
        horizontalPager = new ViewPager(getApplicationContext());
        horizontalPager.setAdapter(dummyPagerAdapter);

        // Setup CirclePageIndicator, which is sync with horizontal syncing pager
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(horizontalPager);
        // Shifts the indicator left by half the device width and back right by 15 dp. On a 1080 px
        // wide screen where 15 dp is 45 px, X becomes -540 + 45 = -495.
        pageIndicator.setX(DeviceInfo.getDeviceWidth() / 2 * -1 + DisplayUtils.DpToPixel(getApplicationContext(), 15));
        //Periscope
        periscope = (PeriscopeLayout) findViewById(R.id.periscope);
        touchZone = (FrameLayout) findViewById(R.id.flTouchZone);
        touchZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-down events in live mode send a heart, at most one per 150 ms.
                // Returning false lets the touch continue to the views underneath.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isLive) {
                    long tapTimeStamp = System.currentTimeMillis();
                    if (tapTimeStamp - lastTouchTime > 150) {
                        sendHearts(1);
                        lastTouchTime = tapTimeStamp;
                    }
                }
                return false;
            }
        });
        // Setup other views
        closeButton = (ImageView) findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);

        showDetailButton = (ImageView) findViewById(R.id.ivShowDetail);
        showDetailButton.setOnClickListener(this);

        detailLayout = (LinearLayout) findViewById(R.id.llProductDetail);
        detailLayout.setVisibility(View.GONE);
        detailLayout.setOnClickListener(this);

        GartavioScrollView svProduct = (GartavioScrollView) findViewById(R.id.svProduct);
        svProduct.setOnScrollChangedListener(new GartavioScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                // At the very top (t = 0) no show or hide runs. dist = oldt - t is positive when
                // scrolling back up: oldt 400 and t 380 give 20, which shows the buttons. Moves of
                // 10 px or less are ignored.
                if (t > 0) {
                    int dist = oldt - t;
                    if (Math.abs(dist) > 10) {
                        if (dist > 0) {
                            if (!animating && buttonGroup.getVisibility() == View.INVISIBLE) {
                                buttonGroup.setVisibility(View.VISIBLE);
                                buttonGroup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_up_in));
                                buttonGroup.getAnimation().setAnimationListener(animationListener);
                            }
                        } else {
                            if (!animating && buttonGroup.getVisibility() == View.VISIBLE) {
                                buttonGroup.setVisibility(View.INVISIBLE);
                                buttonGroup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_down_out));
                                buttonGroup.getAnimation().setAnimationListener(animationListener);
                            }
                        }
                    }
                }
                // Detect whether the scroll reached the bottom
                View view = who.getChildAt(who.getChildCount() - 1);
                int diff = (view.getBottom() - (who.getHeight() + who.getScrollY() + FIX_BOTTOM));
                if (diff == 0) {
                    LogHelper.writeLogDebug("ProductDetailActivity",
                            "MyScrollView: Bottom has been reached");
                    buttonGroup.setVisibility(View.VISIBLE);
                    buttonGroup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_up_in));
                    buttonGroup.getAnimation().setAnimationListener(animationListener);
                }
            }

            @Override
            public void onScrollStart(ScrollView who, int scrollX) {

            }

            @Override
            public void onScrollEnded(ScrollView who, int scrollY) {

            }
        });

        // Setup bottom part of product layout
        buttonGroup = (LinearLayout) findViewById(R.id.llButtonGroup);

        inCartText = (TextView) findViewById(R.id.tvInCart);
        addCartButton = (LinearLayout) findViewById(R.id.llAddCart);
        addCartButton.setOnClickListener(this);
        // Needs inCartText and addCartButton, both assigned just above.
        refreshCartState();

        wishListIcon = (ImageView) findViewById(R.id.ivWishList);
        LinearLayout llAddList = (LinearLayout)findViewById(R.id.llAddList);
        llAddList.setOnClickListener(this);

        followLayout = (LinearLayout) findViewById(R.id.llFollow);
        followLayout.setOnClickListener(this);

        followIcon = (ImageView) findViewById(R.id.ivFollow);
        followText = (TextView) findViewById(R.id.tvFollow);

        // Initial follow state comes from the repository's cached follows and overrides whatever
        // isFollow the JSON carried.
        VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(product.vendor.vendor_id);

        if (vendorFollow != null) {
            product.vendor.vendor_follow_id = vendorFollow.vendor_follow_id;
            product.vendor.isFollow = true;
        } else {
            product.vendor.isFollow = false;
        }

        refreshFollowState();

        // Runs last because it reads wishListIcon, showDetailButton, pageIndicator and
        // verticalPager, all set up above.
        bindProductDetails();
    }

    /**
     * Chat is shown only on page 0, the video page when there is one, and hidden on every other
     * page.
     */
    private void updateChatVisibility() {
        // Check which page is showed
        if (isLive) {
        }
        if (verticalPager.getCurrentItem() == 0) {
            findViewById(R.id.llChatLayout).setVisibility(View.VISIBLE);
            if (isLive) {
            }
        } else {
            findViewById(R.id.llChatLayout).setVisibility(View.GONE);
            if (isLive) {
            }
        }
    }

    /**
     * Same page-0 rule as updateChatVisibility, but it does nothing when tax_class_id is "12". For
     * those products bindProductDetails disables paging.
     */
    private void refreshChatVisibilityForTax() {
        if (!product.tax_class_id.equals("12")) {
            if (isLive) {
            }
            if (verticalPager.getCurrentItem() == 0) {
                findViewById(R.id.llChatLayout).setVisibility(View.VISIBLE);
                if (isLive) {
                }
            } else {
                findViewById(R.id.llChatLayout).setVisibility(View.GONE);
                if (isLive) {
                }
            }
        }
    }

    private void bindProductDetails() {
        // set brand
        TextView tvBrandName = (TextView) findViewById(R.id.tvBrand);
        tvBrandName.setText(product.manufacturer);

        //set product name
        TextView tvProdName = (TextView) findViewById(R.id.tvProdName);
        tvProdName.setText(product.getName());

        // set product quantity
        TextView tvProdQty = (TextView) findViewById(R.id.tvProdQty);
        tvProdQty.setText(product.getUnit());

        // set product amount or original or discount
        TextView tvProdAmt = (TextView) findViewById(R.id.tvProdAmt);
        TextView tvProdDisAmt = (TextView) findViewById(R.id.tvProdDisAmt);
        // Without a special price, only the regular price is shown. With one, the special price is
        // the main amount and the regular price appears beside it struck through.
        if (StringUtils.IsNullOrEmpty(product.special_formated)) {
            tvProdAmt.setText(product.price_formated);
            tvProdAmt.setTextColor(getResources().getColor(R.color.white));
            tvProdDisAmt.setVisibility(View.GONE);
        } else {
            tvProdAmt.setText(product.special_formated);
            tvProdAmt.setTextColor(getResources().getColor(R.color.white));
            tvProdDisAmt.setText(product.price_formated);
            tvProdDisAmt.setTextColor(getResources().getColor(R.color.white));
            tvProdDisAmt.setPaintFlags(tvProdDisAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // set stock status
        TextView tvStockStatus = (TextView) findViewById(R.id.tvStockStatus);
        tvStockStatus.setText(product.stock_status);

        // set vendor name
        if (product.vendor != null) {
            // Set vendor brand image
            ImageView ivVendorUser = (ImageView) findViewById(R.id.ivVendorUser);
            ivVendorUser.setOnClickListener(this);
            // The vendor avatar is cropped to a 50 dp square. Tapping it opens the vendor profile
            // through onClick.
            int vendorImageSize = DisplayUtils.DpToPixel(getApplicationContext(), 50);
            ImageLoader.setProductCropImage(ivVendorUser,
                    R.drawable.place_holder_product_small,
                    product.vendor.vendor_image,
                    vendorImageSize, vendorImageSize);

            TextView tvVendorName = (TextView) findViewById(R.id.tvVendorName);
            tvVendorName.setText(product.vendor.getVendorName());
        }

        // set shipping
        ImageView ivShippingType = (ImageView) findViewById(R.id.ivShippingType);
        TextView tvShippingText = (TextView) findViewById(R.id.tvShippingText);
        TextView tvShippingCourier = (TextView) findViewById(R.id.tvShippingCourier);

        // A null shipping_type becomes "", because switching on a null String throws
        // NullPointerException. Codes outside 0 to 3 leave the layout's default icon.
        switch (product.shipping_type == null ? "" : product.shipping_type) {
            // 0: national, 1: international, 2: national free, 3: international free
            case "0":
                ivShippingType.setImageResource(R.drawable.national_shipping_icn);
                break;
            case "1":
                ivShippingType.setImageResource(R.drawable.international_shipping_icn);
                break;
            case "2":
                ivShippingType.setImageResource(R.drawable.national_free_shipping_icn);
                break;
            case "3":
                ivShippingType.setImageResource(R.drawable.international_free_shipping_icn);
                break;
        }

        tvShippingText.setText(product.shipping_text);
        tvShippingCourier.setText(product.shipping_courier);

        // set product content
        contentWebView = (WebView) findViewById(R.id.wvContent);
        contentWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = contentWebView.getSettings();
        // Pop-up windows and plugins are enabled before the HTML description is loaded.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // The description is loaded 100 ms later through the view's queue, as plain HTML with no
        // base URL.
        contentWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentWebView.loadDataWithBaseURL(null, product.description, "text/html", "UTF-8", null);
            }
        }, 100);

        // A blank description, or one that is exactly "<p><br></p>", hides both the web view and
        // the divider line above it.
        if (StringUtils.IsNullOrWhiteSpace(product.description) || (!StringUtils.IsNullOrWhiteSpace(product.description) && product.description.equals("<p><br></p>"))) {
            contentWebView.setVisibility(View.GONE);
            ImageView igvLine = (ImageView)findViewById(R.id.lvLine);
            igvLine.setVisibility(View.GONE);
        }

        // Setup bottom part layout
        userCountLayout = (LinearLayout) findViewById(R.id.llUserCount);
        // Hidden by default; only the live branch below makes the viewer count visible.
        userCountLayout.setVisibility(View.INVISIBLE);

        bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        // Without a live stream, the bottom chat bar is hidden. A recorded video still gets a
        // read-only replay of stored chat. A live stream gets the input bar and socket instead.
        if (!isLive) {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.INVISIBLE);
            }
            if (hasVideo ) {
                loadChatMessages();
            }
        } else {
            // Setup chat input
            userCountLayout.setVisibility(View.VISIBLE);
            setupChatInput();
        }

        refreshWishListState();

        // For tax_class_id "12", the indicator and detail button are hidden and the vertical
        // pager's paging is disabled.
        if (product.tax_class_id.equals("12")) {
            pageIndicator.setVisibility(View.INVISIBLE);
            showDetailButton.setVisibility(View.INVISIBLE);
            verticalPager.setPagingDisabled();
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves every clickable view that registers this activity, dispatched by view
        // id.
        switch (v.getId()) {
            case R.id.ivClose:
                onBackPressed();
                break;

            case R.id.ivShowDetail:
                // The sheet's background is applied only after the slide-in ends. Hiding it in the
                // llProductDetail case clears the background first.
                detailLayout.setVisibility(View.VISIBLE);
                detailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_up_in));
                detailLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailLayout.setBackgroundResource(R.drawable.bg_product_detail_header);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;

            case R.id.llProductDetail:
                // Tapping the open sheet closes it with the same steps as onBackPressed.
                if (this.detailLayout.getVisibility() == View.VISIBLE) {
                    detailLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                    detailLayout.setVisibility(View.GONE);
                    detailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_down_out));
                    detailLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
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
                break;

            case R.id.llAddList:
                toggleWishList();
                break;
            case R.id.tvShowEdit:
                // Opens the compose bar. The touch zone is hidden while typing, so taps there send
                // no hearts.
                touchZone.setVisibility(View.INVISIBLE);
                showDetailButton.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                bottomSendLayout.setVisibility(View.VISIBLE);
                messageInput.requestFocus();
                inputMethodManager.showSoftInput(messageInput, 0);
                break;

            case R.id.ivSendEnter:
                sendChatMessage(messageInput.getText().toString());
                break;

            case R.id.ivSendClose:
                touchZone.setVisibility(View.VISIBLE);
                showDetailButton.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                bottomSendLayout.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                break;

            case R.id.llFollow:
                // Following requires a login; without one, the intro screen opens and nothing is
                // sent.
                if(!ConfigHelper.isLogin()) {
                    Intent intent = new Intent(this, IntroActivity.class);
                    startActivity(intent);
                    break;
                }

                // The request reflects the state before the flip below. The button changes
                // immediately, and vendorFollowCallback.Failure flips it back.
                if (product.vendor.isFollow) {
                    ApiClient.instance().unFollowVendor(product.vendor.vendor_follow_id, vendorFollowCallback);
                } else {
                    VendorFollow f = new VendorFollow();
                    f.vendor_id = product.vendor.vendor_id;
                    ApiClient.instance().followVendor(f, vendorFollowCallback);
                }

                product.vendor.isFollow = !product.vendor.isFollow;
                refreshFollowState();
                break;

            case R.id.llAddCart:
                openPaymentDialog();
                break;

            case R.id.ivVendorUser:
                // The vendor is passed to BrandProfileActivity as JSON under "code_vendor".
                Gson vendorGson = StringUtils.CreateGsonBuilder();
                String jsonVendor = vendorGson.toJson(product.vendor);

                Intent vendorIntent = new Intent(getApplicationContext(), BrandProfileActivity.class);
                vendorIntent.putExtra("code_vendor", jsonVendor);
                startActivityForResult(vendorIntent, ActivityType.BrandProfile.getValue());

                return;
            default:
                break;
        }
    }

    /**
     * Shared by every buttonGroup show and hide animation, so animating stays true from start to
     * end of whichever is running.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void finish() {
        // All cleanup shares one try. An exception skips the remaining steps, but super.finish
        // always runs.
        try {
            disconnectChat();

            contentWebView.clearFormData();

            if (connectionThread != null) {
                connectionThread.interrupt();
            }

            // Pending restart, progress and expiry tasks are removed before the player is
            // released, so none of them runs against a released player.
            if (hlsHandler != null) {
                hlsHandler.removeCallbacks(hlsTimeoutTask);
            }
            cancelMessageExpiry();
            cancelProgressUpdate();
            if (mediaPlayer != null) {
                // stop and reset throw IllegalStateException when the player is in a state that
                // does not allow them; release runs either way.
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } catch (IllegalStateException ignored) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // cartListener may be registered with either repository, so it is removed from both.
            CartRepository.removeShopListener(cartListener);
            WishListRepository.removeShopListener(cartListener);
        } catch (Exception ignored) {

        }

        super.finish();
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
    }

    @Override
    public void onBackPressed() {
        // Back closes the detail sheet first, then the open compose bar, and only then leaves the
        // screen.
        if (this.detailLayout.getVisibility() == View.VISIBLE) {
            detailLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            detailLayout.setVisibility(View.GONE);
            detailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.product_down_out));
            detailLayout.getAnimation().setAnimationListener(new Animation.AnimationListener() {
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
        } else if (bottomSendLayout != null && bottomSendLayout.getVisibility() == View.VISIBLE) {
            touchZone.setVisibility(View.VISIBLE);
            showDetailButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomSendLayout.setVisibility(View.INVISIBLE);
            inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        } else {
            finish();
        }
    }

    // ----- shop stuff

    private void refreshCartState() {
        // Quantity "0" disables adding to cart. Otherwise the count shows only in cart mode with
        // the product actually in the cart; in that case the button is also explicitly enabled.
        if (product.quantity.equals("0")) {
            addCartButton.setEnabled(false);
        } else {
            CartSelect.Product selectCart = CartRepository.getInstance().getCartProduct(product.id);

            if (!inCartMode || selectCart == null) {
                inCartText.setText(String.valueOf("0"));
                inCartText.setVisibility(View.INVISIBLE);
            } else {
                inCartText.setText(String.valueOf(selectCart.quantity));
                inCartText.setVisibility(View.VISIBLE);
                addCartButton.setEnabled(true);
            }
        }
    }

    private void openPaymentDialog() {
        // The dialog receives the chat socket, which is null unless live chat was set up.
        ProductOptionDialog dialog = ProductOptionDialog.newInstance(product, socket);
        dialog.show(getSupportFragmentManager(), "");
    }

    private void refreshWishListState() {
        // Sets both inWishList and the icon from the repository's cached list; toggleWishList
        // relies on this flag to choose add or remove.
        WishList.Product selectWish = WishListRepository.getInstance().getWishLists(product.id);

        if (selectWish != null) {
            inWishList = true;
            wishListIcon.setImageResource(R.drawable.image_my_list_on);
        } else {
            inWishList = false;
            wishListIcon.setImageResource(R.drawable.image_my_list_off);
        }
    }

    private void toggleWishList() {
        // Requires a login; otherwise the intro screen opens and no request or progress dialog
        // starts.
        if (!ConfigHelper.isLogin()) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            return;
        }

        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_Wait), true);

        ApiClient client = ApiClient.instance();

        if (inWishList) {
            client.removeWishList(product.id, wishListCallback);
        } else {
            // Adding announces "==ADD LIST==" in chat first. sendChatMessage sends it only when
            // connected and logged in, and echoes it locally.
            sendChatMessage("==ADD LIST==");
            client.setWishList(product.id, "", wishListCallback);
        }
    }

    private void refreshFollowState() {
        // Both looks are set in full, so calling this after any flip brings the button in line
        // with isFollow.
        if (product.vendor.isFollow) {
            followLayout.setBackgroundResource(R.drawable.bg_button_following_b2s);
            followIcon.setImageResource(R.drawable.icn_following_b2s);
            followText.setTextColor(getResources().getColor(R.color.white));
            followText.setText("FOLLOWING");
        } else {
            followLayout.setBackgroundResource(R.drawable.bg_button_follow_b2s);
            followIcon.setImageResource(R.drawable.icn_follow_b2s);
            followText.setTextColor(getResources().getColor(R.color.baubox));
            followText.setText("FOLLOW");
        }
    }

    /**
     * Creates no views; it exists only to give CirclePageIndicator a page count equal to the
     * vertical pager's.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<String> photos;

        public PhotoPagerAdapter(ArrayList<String> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return (hasVideo ? 1 : 0) + photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }
    }

    // ----------------------------------------------------------------------------
    // ----- private classes
    private class MediaPagerAdapter extends PagerAdapter implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

        /**
         * Same list object as imageUrls. The adapter also listens to the MediaPlayer and the video
         * TextureView, so the whole player lifecycle runs through its callbacks.
         */
        private ArrayList<String> photos;
        /**
         * Poster image behind the video, loaded from the first photo. It is turned black on load
         * failure and for orientation "2" once playback starts.
         */
        private ImageView backgroundView;

        public MediaPagerAdapter(ArrayList<String> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return (hasVideo ? 1 : 0) + photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key, as instantiateItem returns the added view.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;

            // Page 0 is the video page only when hasVideo is set; every other position is a
            // zoomable photo.
            if (hasVideo && (position == 0)) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout videoLayout = (RelativeLayout) inflater.inflate(R.layout.include_product_video, null);
                view = videoLayout;
                // videoView, loadingLayout, errorText and backgroundView are activity-wide fields,
                // replaced each time page 0 is created.
                videoView = (TextureVideoView) videoLayout.findViewById(R.id.playback_live);
                videoView.setSurfaceTextureListener(mediaAdapter);

                // Set up loading indicator and seekbar
                loadingLayout = (LinearLayout) videoLayout.findViewById(R.id.llLoading);
                loadingLayout.setVisibility(View.VISIBLE);
                errorText = (TextView) videoLayout.findViewById(R.id.tvError);
                errorText.setText("");
                // The seek bar is looked up in the activity layout, not in the inflated video
                // page.
                seekBar = (SeekBar) findViewById(R.id.seekBar);
                seekBar.setVisibility(isLive ? View.INVISIBLE : View.INVISIBLE);
                seekBar.setProgress(0);
                seekBar.setMax(100);
                if (!isLive) {
                }

                ProgressBar loadProgress = (ProgressBar) videoLayout.findViewById(R.id.svp11);
                loadProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray2), PorterDuff.Mode.MULTIPLY);

                backgroundView = (ImageView) videoLayout.findViewById(R.id.ivBackground);
                // Playback waits for the poster: 1000 ms after it loads, or immediately if loading
                // fails. Without a photo, the background turns black and playback is not started
                // here.
                if (photos.size() > 0) {
                    ImageLoader.setProductDetailImageWithNoFade(backgroundView,
                            R.drawable.place_holder_product,
                            photos.get(0),
                            DeviceInfo.getDeviceWidth(),
                            DeviceInfo.getDeviceHeight(),
                            new ImageLoader.ImageLoadingListener() {
                                @Override
                                public void finish() {
                                    // Start video playback from picture load
                                    startVideoPlayback(1000);
                                }
                                @Override
                                public void error() {
                                    startVideoPlayback(0);
                                }
                            });
                } else {
                    backgroundView.setBackgroundResource(R.color.black);
                }
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                PhotoView photoView = new PhotoView(container.getContext());
                photoView.setBackgroundResource(R.color.white);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoView.setMinimumScale(1.0f);
                photoView.setMaximumScale(scale_size);
                // With a video at page 0, photo pages shift by one: position 2 shows photos[1].
                int index = position;
                if (hasVideo) {
                    index--;
                }
                String imagePath = photos.get(index);
                ImageLoader.setOriginalImage(photoView, imagePath, R.drawable.place_holder_product);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view = photoView;
            }

            return view;
        }

        /**
         * Sets the source and prepares asynchronously on the video view's queue after delayCount
         * ms. If the surface is not yet available, mediaPlayer is null and the exception lands in
         * the catch, which shows the loading error.
         */
        private void startVideoPlayback(int delayCount) {
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.setDataSource(streamUrl);
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        backgroundView.setImageResource(R.color.black);
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setText(R.string.product_video_loading_error);
                    }
                }
            }, delayCount);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Video Player Events
        // SurfaceTextureListener
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogHelper.writeLog("ProductDetailActivity", "onSurfaceTextureAvailable");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            videoView.setScaleType(TextureVideoView.ScaleType.None);
            if(!isLive) {
                if (product.video_orientation.equals("1"))
                    videoView.setScaleType(TextureVideoView.ScaleType.None);
            }
            if(!isLive) {
                if (product.video_orientation.equals("2"))
                    layoutParams.height = DisplayUtils.DpToPixel(getApplicationContext(), 250);
            }
            if(!isLive) {
                if (product.video_orientation.equals("3"))
                    videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
            }
            videoView.setLayoutParams(layoutParams);

            Surface surfaceVideo = new Surface(surface);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(mediaAdapter);
                mediaPlayer.setOnInfoListener(mediaAdapter);
                mediaPlayer.setOnBufferingUpdateListener(mediaAdapter);
                mediaPlayer.setOnPreparedListener(mediaAdapter);
                mediaPlayer.setOnCompletionListener(mediaAdapter);
                mediaPlayer.setOnVideoSizeChangedListener(mediaAdapter);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setWakeMode(ProductDetailActivity.this, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setSurface(surfaceVideo);
                LogHelper.writeLog("ProductDetailActivity", "streamURL:" + streamUrl);
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeLog("ProductDetailActivity", e.getMessage());
                loadingLayout.setVisibility(View.GONE);
                errorText.setText(R.string.product_video_loading_error);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The texture is released here; returning false tells TextureView not to release it
            // itself.
            surface.release();
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            LogHelper.writeLog("ProductDetailActivity", "onSurfaceTextureSizeChanged -> width:" + width + ", height:" + height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // In live mode, each of the first three frame updates re-arms a 1 s restart timeout.
            // If frames stop before the third, HlsTimeoutTask restarts the stream. The third hides
            // the overlay and cancels the timeout.
            if (isLive) {
                if (liveCounter != 3) {
                    liveCounter++;
                    hlsHandler.removeCallbacks(hlsTimeoutTask);
                    hlsHandler.postDelayed(hlsTimeoutTask, 1000);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    hlsHandler.removeCallbacks(hlsTimeoutTask);
                }
            }
        }

        // MediaPlayer Callbacks
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Clears the overlay and error. Recorded video seeks to resumePosition and restarts
            // the progress loop. liveCounter starts over at 0 before playback begins.
            loadingLayout.setVisibility(View.GONE);
            errorText.setText("");
            cancelProgressUpdate();

            if (!isLive) {
                mediaPlayer.seekTo(resumePosition);
                scheduleProgressUpdate();
            }
            liveCounter = 0;
            mediaPlayer.start();
            if(!isLive) {
                // Orientation "2" shows a 250 dp strip of video, so the poster is replaced with
                // black around it.
                if (product.video_orientation.equals("2"))
                    backgroundView.setImageResource(R.color.black);
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LogHelper.writeLog("ProductDetailActivity", "Buffering Update : " + Integer.toString(percent));
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogHelper.writeLog("ProductDetailActivity", "OnError - Error code: " + what + " Extra code: " + extra);
            // Both switches only log the codes.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;

                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_SERVER_DIED");
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_TIMED_OUT");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_MALFORMED");
                    break;

                case MediaPlayer.MEDIA_ERROR_IO:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_IO");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_ERROR_UNSUPPORTED");
                    break;
            }

            switch (extra) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_METADATA_UPDATE");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_BUFFERING_END");
                    break;

                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;

                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_NOT_SEEKABLE");
                    break;

                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_METADATA_UPDATE");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
            }

            // Only recorded video reacts on screen: the overlay hides, the preparation message
            // appears and progress updates stop. Codes equal to -38 are skipped.
            if (what != -38 ) {
                if (!isLive) {
                    loadingLayout.setVisibility(View.GONE);
                    errorText.setText(R.string.product_video_preparation);
                    cancelProgressUpdate();
                }
            }
            // Returning false makes the player call onCompletion next, which restarts live streams
            // through the timeout or releases a recorded player.
            return false; // true if the method handled the error, false if it didn't.
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_BUFFERING_START");
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_BUFFERING_END");
                    break;

                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;

                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_NOT_SEEKABLE");
                    break;

                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_METADATA_UPDATE");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;

                case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                    break;

                case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    LogHelper.writeLog("ProductDetailActivity", "MEDIA_INFO_SUBTITLE_TIMED_OUT");
                    break;
                default:
                    LogHelper.writeLog("ProductDetailActivity", "onInfo what: " + what + ",extra:" + extra);
                    // Besides logging, code 910 alone hides the overlay and shows the loading
                    // error.
                    if (what == 910) {
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setText(R.string.product_video_loading_error);
                    }
                    break;
            }
            return false; // true if the method handled the ongoing event, false if it didn't.
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LogHelper.writeLog("ProductDetailActivity", "onCompletion");
            // Live completion follows the same counter and timeout rule as frame updates. Recorded
            // video releases the player, which also stops the progress loop at its next null
            // check.
            if (isLive) {
                if (liveCounter != 3) {
                    liveCounter++;
                    hlsHandler.removeCallbacks(hlsTimeoutTask);
                    hlsHandler.postDelayed(hlsTimeoutTask, 1000);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    hlsHandler.removeCallbacks(hlsTimeoutTask);
                }
            } else {
                mediaPlayer.release();
                mediaPlayer = null;
                loadingLayout.setVisibility(View.GONE);
                hlsHandler.removeCallbacks(hlsTimeoutTask);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            LogHelper.writeLog("ProductDetailActivity", "onVideoSizeChanged width:" + width + ", height:" + height);
            // Hands the reported dimensions to the view, height first, so it can resize the
            // texture.
            videoView.updateTextureViewSize(height, width);
        }
    }

    /**
     * Restarts the stream in place: it shows the overlay, pauses, saves the position for recorded
     * video, resets, and prepares the same URL again. onPrepared resumes from there.
     */
    private class HlsTimeoutTask implements Runnable {
        @Override
        public void run() {
            LogHelper.writeLogError("ProductDetailActivity", "HLS Timeout");
            if (mediaPlayer != null) {
                try {
                    // A failure anywhere in the restart shows the loading error and stops progress
                    // updates.
                    loadingLayout.setVisibility(View.VISIBLE);
                    errorText.setText("");
                    mediaPlayer.pause();
                    if (!isLive) {
                        resumePosition = mediaPlayer.getCurrentPosition();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(streamUrl);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeLog("ProductDetailActivity", e.getMessage());
                    loadingLayout.setVisibility(View.GONE);
                    errorText.setText(R.string.product_video_loading_error);
                    cancelProgressUpdate();
                }
            }
        }
    }

    /**
     * Every 100 ms, updates the seek bar and replays at most one stored chat message whose time
     * has passed. It stops rescheduling once mediaPlayer is null.
     */
    private class PlaybackProgressTask implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                long total = mediaPlayer.getDuration();
                long current = mediaPlayer.getCurrentPosition();
                int progress = computeProgressPercent(current, total);
                seekBar.setProgress(progress);
                if (chatMessages != null && chatMessages.size() > 0) {
                    ChatMessage chatMessage = chatMessages.get(0);
                    // The head message is shown once playback passes its getDuration time. Several
                    // overdue messages come out one per 100 ms tick.
                    if (chatMessage.getDuration() < current) {
                        onNewChatMessage(chatMessage.getUserName(), chatMessage.getUserEmail(), chatMessage.getMessage());
                        chatMessages.remove(0);
                    }
                }
                progressHandler.postDelayed(progressTask, 100);
            }
        }
    }

    /**
     * removeCallbacks first keeps a single pending loop even if this is called repeatedly.
     */
    private void scheduleProgressUpdate() {
        progressHandler.removeCallbacks(progressTask);
        progressHandler.postDelayed(progressTask, 100);
    }

    private void cancelProgressUpdate() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressTask);
        }
    }

    /**
     * Compares whole seconds. 45,900 ms of 120,000 ms gives 45/120, which is 37 after truncation.
     * A total under one second divides by zero, giving NaN or infinity, which intValue turns into
     * 0 or Integer.MAX_VALUE.
     */
    private int computeProgressPercent(long current, long total) {
        long currentSeconds = (int) (current / 1000);
        long totalSeconds = (int) (total / 1000);
        Double percentage = ((double) currentSeconds / (double) totalSeconds) * 100;
        return percentage.intValue();
    }

    // ----- chat stuff

    private void loadChatMessages() {
        // The request runs asynchronously and the list view is set up at once. Replay begins only
        // after success stores chatMessages; on failure nothing is replayed.
        LogHelper.writeLogDebug("ProductDetailActivity", "product.video_chat ->" + product.video_chat);
        ApiClient client = ApiClient.instance();
        client.getMessage(product.video_chat, new retrofit.Callback<List<ChatMessage>>() {
            @Override
            public void success(List<ChatMessage> chatMessages, Response response) {
                ProductDetailActivity.this.chatMessages = chatMessages;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        setupChatList();
    }

    /**
     * Five placeholder rows of type -1 fill the list first, and MessageExpiryTask skips them.
     * Expiry ticking starts as soon as the list is attached.
     */
    private void setupChatList() {
        messageAdapter = new MessageAdapter(getApplicationContext(), messages);
        messages.add(new Message.Builder(-1).build());
        messages.add(new Message.Builder(-1).build());
        messages.add(new Message.Builder(-1).build());
        messages.add(new Message.Builder(-1).build());
        messages.add(new Message.Builder(-1).build());
        messageList = (GartavioRecyclerView) findViewById(R.id.messages);
        messageList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        messageList.setAdapter(messageAdapter);
        messageList.setItemAnimator(new MessageAdapter.MessageItemAnimator());
        messageList.setLayoutManager(new LinearLayoutManager(this));
        // Touch is disabled on the list, so taps reach what lies beneath it.
        messageList.setTouchDisabled();

        scheduleMessageExpiry();
    }

    /**
     * Every 500 ms, each non-placeholder message with time left loses 0.5 s and is hidden when it
     * lands exactly on 0; 3.0 takes six ticks. A value like 1.2 passes 0.2 to -0.3 without ever
     * being hidden.
     */
    private class MessageExpiryTask implements Runnable {
        @Override
        public void run() {
            int index = 0;
            for (Message message : messages) {
                // Placeholder messages (type -1) never expire
                if (message.getType() != -1 && message.showSecond > 0f) {
                    message.showSecond = message.showSecond - 0.5f;
                    if (message.showSecond == 0f) {
                        message.isHide = true;
                        final int i = index;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.notifyItemChanged(i);
                            }
                        });
                    }
                }
                index++;
            }
            // The task reschedules itself without end; only cancelMessageExpiry in finish stops
            // it.
            messageHandler.postDelayed(messageExpiryTask, 500);
        }
    }

    private void scheduleMessageExpiry() {
        messageHandler.removeCallbacks(messageExpiryTask);
        messageHandler.postDelayed(messageExpiryTask, 500);
    }

    private void cancelMessageExpiry() {
        if (messageHandler != null) {
            messageHandler.removeCallbacks(messageExpiryTask);
        }
    }

    /**
     * Join notices are type 1 entries. When the list reaches 10 after an add, the oldest entry is
     * removed, so it never exceeds nine; placeholders are pushed out first.
     */
    private void addJoinMessage(String email, String message) {
        messages.add(new Message.Builder(1).email(email).message(message).build());
        if (messages.size() >= 10) {
            messages.remove(0);
            messageAdapter.notifyItemRemoved(0);
        }
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollChatToBottom();
    }

    /**
     * Two control strings are handled specially. "==END LIVE==" ends the live session (and is
     * ignored otherwise). "==ADD HEART==" animates a heart when hearts are enabled. Everything
     * else becomes a visible type 0 message.
     */
    private void onNewChatMessage(String userName, String email, String message) {
        if (message.equals("==END LIVE==")) {
            if (isLive) {
                TextView tvLive = (TextView) findViewById(R.id.tvLive);
                tvLive.setText("OFF");
                touchZone.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                // Setting liveCounter to 3 means later frame updates only hide the overlay and
                // never re-arm a restart.
                liveCounter = 3;
                disconnectChat();
            }
        } else {
            // With heart animation disabled, a heart message falls through and is listed as
            // ordinary text.
            if (MainConfigStore.useHeartAnim() && message.equals("==ADD HEART==")) {
                if (periscope != null) {
                    periscope.addHeart();
                }
            } else {
                messages.add(new Message.Builder(0).username(userName).email(email).message(message).build());

                // Same nine-entry cap as addJoinMessage, with the removal notified before the
                // insertion.
                if (messages.size() >= 10) {
                    messages.remove(0);
                    messageAdapter.notifyItemRemoved(0);
                }
                messageAdapter.notifyItemInserted(messages.size() - 1);
                scrollChatToBottom();
            }
        }
    }

    private void scrollChatToBottom() {
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Wires the compose bar, the send and close icons, and the viewer count. It connects the
     * socket only when a chat server address is configured; otherwise socket stays null and
     * sending does nothing.
     */
    private void setupChatInput() {
        bottomSendLayout = (LinearLayout) findViewById(R.id.llBottomSend);
        TextView tvShowEdit = (TextView) findViewById(R.id.tvShowEdit);
        tvShowEdit.setOnClickListener(this);
        final ImageView ivSendClose = (ImageView) findViewById(R.id.ivSendClose);
        ivSendClose.setOnClickListener(this);
        final ImageView ivSendEnter = (ImageView) findViewById(R.id.ivSendEnter);
        ivSendEnter.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        messageInput = (EditText) findViewById(R.id.message_input);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Sends on the layout's send action or a plain Enter (IME_NULL). Text sent here is
                // trimmed, while the send icon sends it untrimmed.
                if (actionId == R.id.send || actionId == EditorInfo.IME_NULL) {
                    sendChatMessage(messageInput.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the close icon; any text swaps it for the send icon.
                if (messageInput.getText().length() == 0) {
                    ivSendClose.setVisibility(View.VISIBLE);
                    ivSendEnter.setVisibility(View.GONE);
                } else {
                    ivSendClose.setVisibility(View.GONE);
                    ivSendEnter.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userCountText = (TextView) findViewById(R.id.tvUserCnt);
        userCountText.setText("0");

        if (!StringUtils.IsNullOrWhiteSpace(ConfigHelper.getCHATServer())) {
            try {
                socket = IO.socket(ConfigHelper.getCHATServer());
                socket.connect();
            } catch (URISyntaxException e) {
                // A malformed server address is rethrown unchecked, so it ends onCreate with a
                // crash.
                throw new RuntimeException(e);
            }
            // ChatHelper routes socket events for the product's live_chat room to the listener
            // below; chatHelper.on() starts that routing.
            chatHelper = new ChatHelper(this, socket, product.live_chat);
            chatHelper.setChatListener(new ChatHelper.ChatListener() {
                @Override
                public void onConnection() {
                    Login login = ConfigHelper.getLogin(getApplicationContext());
                    // Joins the room only with a stored login. firstConnect is true only on the
                    // first connection, so reconnects report false.
                    if (login == null) {
                        return;
                    }
                    socket.emit("join room", product.live_chat, login.customer_id, login.firstname, login.email, firstConnect);
                    firstConnect = false;
                }

                // Login and user-left events only update the viewer count; a join also adds a
                // notice row.
                @Override
                public void onLogin(String userCount) {
                    userCountText.setText(userCount);
                }

                @Override
                public void onNewMessage(String username, String email, String message) {
                    onNewChatMessage(username, email, message);
                }

                @Override
                public void onUserJoined(String userCount, String email, String message) {
                    userCountText.setText(userCount);
                    addJoinMessage(email, message);
                }

                @Override
                public void onUserLeft(String userCount) {
                    userCountText.setText(userCount);
                }

                @Override
                public void onAddList(String userCount) {
                }

                @Override
                public void onAddCart(String userCount) {
                }
            });
            chatHelper.on();

            // The live chat list is built only when a server exists, so messageAdapter stays null
            // otherwise.
            setupChatList();
        }
    }

    private void disconnectChat() {
        // socket and chatHelper are created together, so a non-null socket means chatHelper exists
        // too.
        if (socket != null) {
            socket.disconnect();
            chatHelper.off();
        }
    }

    /**
     * Sends only on a connected socket with a stored login. socket is set only in
     * setupChatInput, so messageInput exists whenever this gets past the first check. The message
     * is echoed locally before it is emitted.
     */
    private void sendChatMessage(String message) {
        if (socket != null && socket.connected() && ConfigHelper.isLogin()) {
            if (TextUtils.isEmpty(message)) {
                messageInput.requestFocus();
            } else {
                messageInput.setText("");
                Login login = ConfigHelper.getLogin(this.getApplicationContext());
                onNewChatMessage(login.firstname, login.email, message);
                socket.emit("new message", message);
            }
        }
    }

    /**
     * Sends scale hearts, each animated locally and broadcast as "==ADD HEART==". Nothing happens
     * when hearts are disabled or the socket is absent or disconnected.
     */
    private void sendHearts(int scale) {
        if (MainConfigStore.useHeartAnim()) {
            for (int i = 0; i < scale; i++) {
                if (socket != null && socket.connected()) {
                    periscope.addHeart();
                    socket.emit("new message", "==ADD HEART==");
                }
            }
        }
    }

    /**
     * Requests the shop's product page with the product id, the platform and, when logged in, the
     * customer id. It only logs the response code, and any exception is printed and dropped.
     */
    private void startConnectionCheck() {
        connectionThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String strUrl = "";
                    strUrl = ConfigHelper.getShopAddress();
                    strUrl += "/index.php?route=product/product&product_id=" + product.id;
                    strUrl += "&platform=android";

                    Login login = ConfigHelper.getLogin(getApplicationContext());
                    if (login != null) {
                        strUrl += "&customer_id=" + login.customer_id;
                    }

                    URL url = new URL(strUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.connect();
                    int response = con.getResponseCode();
                    con.disconnect();

                    LogHelper.writeLogDebug("ProductDetailActivity", strUrl + " " + String.valueOf(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        connectionThread.start();
    }

    /**
     * Runs refreshChatVisibilityForTax once the 2 s delay after a page change passes.
     */
    private class ChatVisibilityTask implements Runnable {
        @Override
        public void run() {
            refreshChatVisibilityForTax();
        }
    }

}
