/*
 * Runs a vendor's live broadcast screen: the user picks a category, an origin server is chosen by
 * pinging candidates, and camera and microphone are streamed to it through a streaming library
 * while chat, viewer avatars, a countdown ring and gift animations update the overlay. Granted
 * permissions lead to initStreaming, which starts the pinging and the category loading.
 * surfaceCreated builds the streamer, and configureVideo runs only after video capture has started
 * and an origin has been chosen. The start button opens the stream connection and chat and
 * registers the session with the backend. Closing a live session asks first, then tears down
 * connections, chat and the backend session before finishing.
 */
package com.gartavio.core;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gartavio.library.layout.GartavioRecyclerView;
import gartavio.library.layout.BackPressEditText;
import gartavio.library.layout.CircleProgressBar;
import gartavio.library.layout.bezier.PeriscopeLayout;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.adapter.CategoryAdapter;
import com.gartavio.core.adapter.ChatMessageAdapter;
import com.gartavio.core.adapter.UserAvatarAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.CustomTypefaceSpan;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.wmspanel.CameraInfo;
import com.gartavio.core.helper.wmspanel.CameraManager2;
import com.gartavio.core.helper.wmspanel.ScalableSurfaceView;
import com.gartavio.core.helper.wmspanel.StreamLocale;
import com.gartavio.core.helper.wmspanel.StreamSettings;
import com.gartavio.core.helper.wmspanel.StreamStats;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.CollectLiveData;
import com.gartavio.core.models.DvrModel;
import com.gartavio.core.models.Level;
import com.gartavio.core.models.MCC;
import com.gartavio.core.models.Origin;
import com.gartavio.core.models.socketioModel.MessageNew;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.StreamerBuilder;
import com.wmspanel.libstream.StreamerGL;
import com.wmspanel.libstream.StreamerGLBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.client.Response;

/**
 * Serves as the surface callback that builds and releases the streamer along with the preview
 * surface. It is also the click handler for the close, flash, flip, start, chat, background and
 * send views, and the streaming library's listener for capture, connection and record state
 * changes.
 */
public class LiveCategoryActivity extends AbstractBaseActivity implements SurfaceHolder.Callback, View.OnClickListener, Streamer.Listener
{
    public static final String TAG = "LiveCategoryActivity";
    public static final boolean LOG_STATES = true;

    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Shared by both gift scale animators, so each shrink speeds up toward its end instead of
     * moving at a constant rate.
     */
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Null until connectChat creates it and null again after disconnectChat, which is why the send
     * click checks it before sending.
     */
    ChatNewHelper chatHelper;

    GartavioRecyclerView chatRecycler;
    ChatMessageAdapter chatAdapter;

    RecyclerView categoryRecycler;
    CategoryAdapter categoryAdapter;
    /**
     * Set by a category click and read by startStreaming for the channel title and by both DVR
     * requests for the single category id, so a category must be picked before starting.
     */
    Category selectedCategory;

    private Handler mainHandler;
    private SurfaceHolder surfaceHolder;
    private boolean cameraApi2;
    private long lastConnectTime;
    /**
     * Created in onResume and cancelled and cleared in onPause, so the pair must stay balanced
     * across the lifecycle.
     */
    private Timer countdownTimer;

    private StreamLocale localeHelper;
    ScalableSurfaceView previewView;

    private Origin origin;

    private boolean scoConnected;
    private boolean bluetoothScoStarted;

    private ProgressBar spinner;

    private EditText hashtagEdit;

    private FrameLayout mainLayout;
    private FrameLayout liveCategoryLayout;

    private Button startButton;

    /**
     * Assigned only in initStreaming, so the tracker calls in onClick rely on permissions having
     * been granted and that method having run.
     */
    private ShopApplication app2;

    private Login login;
    private String customerId;
    private String vendorId;
    /**
     * Stays empty until dvrStartNewProduct succeeds, so the stream and chat begin before the
     * backend id exists. Live reports and the cancel request then use whatever value it holds at
     * that moment.
     */
    private String productId = "";
    /**
     * Set once, on the first STARTED video capture state. configureVideo needs both this and
     * originReady, so whichever of the two events arrives second triggers it.
     */
    private boolean videoStarted = false;
    /**
     * Becomes true only when the fastest origin pings under 300 ms, in sortPing's post-execute
     * step.
     */
    private boolean originReady = false;
    /**
     * True from startStreaming until the quit dialog is confirmed. It decides whether closing asks
     * first, whether startStreamer reconnects after a rebuild, and whether the timed live reports
     * still fire.
     */
    private boolean liveStarted = false;
    private boolean pendingStart = false;
    /**
     * Bean balance read in onCreate and updated by add_bean, which measures changes against it.
     */
    private int bean = 0;
    /**
     * Bound to this activity through Glide.with(this), so gift image loads follow the activity's
     * lifecycle.
     */
    private RequestManager glideRequests;
    /**
     * True from the moment a gift image reports its size until its shrink animation ends. Gift
     * URLs that arrive during that window go to giftQueue instead of being shown.
     */
    private boolean giftAnimating = false;
    /**
     * A Stack, so pop returns the most recently queued gift first. For example, if A and then B
     * arrive during an animation, B plays next.
     */
    private Stack<String> giftQueue = new Stack<>();

    /**
     * Built in startStreamer and set back to null by releaseStreamer. Every method that touches it
     * after a pause or surface loss has to handle null.
     */
    protected StreamerGL streamer;
    /**
     * ReconnectTask keeps retrying only while this is true, and stopAllConnections clears it first
     * so retries that are already posted become no-ops.
     */
    protected boolean streaming;
    /**
     * Kept after startStreaming so startStreamer can re-add the same connection when the streamer
     * is rebuilt after a pause.
     */
    private StreamSettings liveConnection;

    CircleProgressBar progressBar;
    TextView countdownText;
    PeriscopeLayout periscopeLayout;
    CircleImageView userImage;
    TextView userNameText;
    TextView viewsText;
    ImageView giftImage;
    TextView beansText;
    TextView likesText;
    LinearLayout bottomLayout;
    LinearLayout rightLayout;

    InputMethodManager inputMethodManager;
    LinearLayout chatLayout;
    LinearLayout bottomSendLayout;
    BackPressEditText messageEdit;
    ImageButton sendButton;
    RecyclerView userListRecycler;
    UserAvatarAdapter userListAdapter;

    /**
     * Matched against the request code in onRequestPermissionsResult, so other permission results
     * fall through that switch untouched.
     */
    private final int permissionRequestCode = 123;
    private StreamerBuilder streamerBuilder = new StreamerBuilder();

    /**
     * Counts ReconnectTasks that have been posted but have not yet run. It goes up before each
     * post and down at the start of each run. DISCONNECTED handling stops everything only when no
     * connection is left and this count is zero.
     */
    protected AtomicInteger pendingReconnects = new AtomicInteger();
    /**
     * Keyed by the id the library returns from createConnection. ConcurrentHashMap iterators are
     * weakly consistent, so stopAllConnections can remove entries while walking keySet without a
     * ConcurrentModificationException.
     */
    private Map<Integer, StreamSettings> connections = new ConcurrentHashMap<Integer, StreamSettings>();
    /**
     * Holds the last state reported for each connection id and is cleared together with
     * connections in releaseConnection.
     */
    private Map<Integer, Streamer.CONNECTION_STATE> connectionStates = new ConcurrentHashMap<Integer, Streamer.CONNECTION_STATE>();
    /**
     * Byte and time baselines per connection: they are created in addConnection and reset when the
     * connection reports CONNECTED.
     */
    private Map<Integer, StreamStats> connectionStats = new ConcurrentHashMap<Integer, StreamStats>();

    /**
     * Both states start as FAILED, so isStreamerReady refuses until the library actually reports
     * STARTED for each one.
     */
    Streamer.CAPTURE_STATE videoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    Streamer.CAPTURE_STATE audioCaptureState = Streamer.CAPTURE_STATE.FAILED;

    /**
     * Advanced by 0.5 on each chat tick while chat is connected. confirmQuit turns it into the
     * experience amount sent to the backend.
     */
    float elapsedSeconds = 0;

    /**
     * Starts at 72 to match the label set in initViews and drops by 0.5 each tick. It carries on
     * below zero so the ring can count back up.
     */
    private double countdownValue = 72;
    /**
     * Flips to true when countdownValue reaches exactly zero. From then on the tick shows the
     * negated value, so the label counts up again.
     */
    private boolean countingUp = false;
    private boolean countdownRunning = true;

    /**
     * Backs the avatar strip. Joins append to it, leaves remove from it, and disconnectChat clears
     * it.
     */
    List<String> userIds = new ArrayList<>();
    /**
     * Backs the chat overlay; trimChatMessages drops the oldest entry so the list stays short.
     */
    List<MessageNew> chatMessages = new ArrayList<>();

    /**
     * A single reused instance, so removeCallbacks in scheduleTick and cancelTick can find and
     * drop the pending post.
     */
    Runnable tickTask = new ProgressTickTask();
    /**
     * Created during field initialisation, which happens on the main thread for an activity, so
     * ticks run on the UI thread and can touch views directly.
     */
    Handler tickHandler = new Handler();

    /**
     * Filled from the network operator code in findOrigin, then sent to getOrigin and both DVR
     * requests. It keeps its defaults when the operator string is blank.
     */
    private MCC mccInfo = new MCC();

    /**
     * Never reassigned in this class, so both video configs always swap width and height into a
     * portrait frame.
     */
    private boolean portrait = true;
    /**
     * Formed as vendorId + "-a" + a 14-digit timestamp. It is the stream path appended to the
     * origin URL, the chat room id and the VOD id sent to the backend.
     */
    private String productIdTemp;
    /**
     * Restarts microphone capture once Bluetooth SCO audio reports connected; onPause unregisters
     * it when bluetoothScoStarted is set.
     */
    protected BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is absent, which matches no case, so nothing happens.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    if (null != streamer)
                        streamer.startAudioCapture();
                    break;
            }
        }
    };
    /**
     * Filled by getMyChannel and shared with CategoryAdapter, which is why the selection flags are
     * toggled directly on these objects.
     */
    List<Category> categories = new ArrayList<>();
    /**
     * -1 means nothing has been picked yet; after a click it always holds the last clicked
     * position.
     */
    int selectedIndex = -1;
    /**
     * Accumulates chat, view, heart and gift counts plus elapsed time, and is posted to the
     * backend by reportCollect.
     */
    CollectLiveData collectData = new CollectLiveData();
    /**
     * Lock held while a ping result or timeout is stored and finishedPingCount is bumped.
     */
    private final Object syncLock = "sync";
    /**
     * The number of origins whose ping has either finished or timed out. sortPing's background
     * task waits until it equals the origin count.
     */
    private int finishedPingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for the whole broadcast, because the screen would otherwise dim
        // and sleep during a long stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_live_category);
        getSupportActionBar().hide();
        DeviceInfo.setFullScreen(this, true);

        // Needs a stored login: vendor, customer and bean values are copied from it here and used
        // by every later request.
        login = ConfigHelper.getLogin(getApplicationContext());
        vendorId = login.vendor_id;
        customerId = login.customer_id;
        bean = login.bean;

        ImageButton ibClose = (ImageButton) findViewById(R.id.ibClose);
        ibClose.setOnClickListener(this);

        // Must come before initStreaming, because findOrigin hides startButton and the sort step
        // writes to views that initViews has already looked up.
        initViews();

        // Runtime permissions exist only from API 23. Below that they are granted at install, so
        // streaming setup goes ahead directly.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            checkPermissions();
        } else {
            initStreaming();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(), orientation=" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart(), orientation=" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(), orientation=" + getResources().getConfiguration().orientation);

        // A surface that survived the pause is still held here. The streamer released in onPause
        // is rebuilt on it, because surfaceCreated will not fire again.
        if (surfaceHolder != null) {
            Log.d(TAG, "Resuming after pause");
            startStreamer(surfaceHolder);
        }

        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause(), orientation=" + getResources().getConfiguration().orientation);

        countdownTimer.cancel();
        countdownTimer = null;

        // onLiveStateChanged has an empty body in this class, so releaseStreamer is the step that
        // does the actual teardown.
        onLiveStateChanged(false);
        // Drops all connections and camera and microphone capture. liveStarted and liveConnection
        // are left alone, so the next startStreamer can reconnect the same stream.
        releaseStreamer();

        // The receiver is unregistered only when SCO was started, because unregistering a receiver
        // that was never registered throws.
        if (bluetoothScoStarted) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (null != am)
                am.stopBluetoothSco();
            unregisterReceiver(scoReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop(), orientation=" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy(), orientation=" + getResources().getConfiguration().orientation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibClose:
                // Closing goes through confirmQuit so a live session gets a confirmation dialog,
                // while the setup screen simply finishes.
                app2.sendTrackerScreenEvent("Streaming", "Stop");

                confirmQuit();
                break;
            case R.id.ivFlash:
                // Torch and camera flip are only sent once video capture is running, since before
                // that the streamer may be null or have no camera open.
                if (null != streamer && Streamer.CAPTURE_STATE.STARTED == videoCaptureState) {
                    streamer.toggleTorch();
                }
                break;
            case R.id.ivReverse:
                if (null != streamer && Streamer.CAPTURE_STATE.STARTED == videoCaptureState) {
                    streamer.flip();
                }
                break;
            case R.id.btnStart:
                app2.sendTrackerScreenEvent("Streaming", "Start");

                startDvrSession();
                break;
            case R.id.llChat:
                showChat();
                break;
            case R.id.vBackground:
                // A tap on the background only does something while the send bar is open: it hides
                // the keyboard and restores the overlay.
                if (bottomSendLayout.getVisibility() == View.VISIBLE) {
                    inputMethodManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
                    hideChat();
                }
                break;
            case R.id.ibSendEnter:
                // Whitespace-only text is not sent, even though any non-empty text enables the
                // button. After a send the field is cleared, which disables the button again.
                if (chatHelper != null && !StringUtils.IsNullOrWhiteSpace(messageEdit.getText().toString())) {
                    chatHelper.sendMessage(messageEdit.getText().toString());
                    messageEdit.setText("");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the close button, so a live stream cannot be left without the
        // same confirmation.
        confirmQuit();
    }

    @TargetApi(23)
    private void checkPermissions() {
        // If any one of the three permissions is missing, all three are requested together. Only
        // when all are already granted does setup continue right away.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        } else {
            initStreaming();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // Fewer than three results, as when the request is interrupted and the array comes
                // back empty, counts as a denial and closes the screen.
                if (grantResults.length < 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED
                        || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission always deny");
                    finish();
                } else {
                    initStreaming();
                    // If a surface has already been stored, the streamer is built now instead of
                    // waiting for surfaceCreated.
                    if (surfaceHolder != null) {
                        Log.d(TAG, "Resuming after pause");
                        startStreamer(surfaceHolder);
                    }
                }
            }
        }
    }

    private void initViews() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-BoldItalic.ttf");

        SpannableString s = new SpannableString(getString(R.string.activity_live_category_title));
        // Spans the whole title string, from 0 to its length, with the asset typeface, so no part
        // of the title keeps the default font.
        s.setSpan(new CustomTypefaceSpan("", tf), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(s);

        liveCategoryLayout = (FrameLayout) findViewById(R.id.flLiveCategory);

        spinner = (ProgressBar) findViewById(R.id.spinner);
        // Tints the indeterminate spinner; it stays visible until the category list loads
        // successfully.
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray2), PorterDuff.Mode.MULTIPLY);

        hashtagEdit = (EditText) findViewById(R.id.etHashtag);

        startButton = (Button) findViewById(R.id.btnStart);
        startButton.setOnClickListener(this);

        mainLayout = (FrameLayout) findViewById(R.id.flLiveMain);

        ImageButton ibFollow = (ImageButton) findViewById(R.id.ibFollow);
        ibFollow.setVisibility(View.INVISIBLE);

        LinearLayout llReview = (LinearLayout) findViewById(R.id.llReview);
        llReview.setVisibility(View.INVISIBLE);

        ImageView ivReverse = (ImageView) findViewById(R.id.ivReverse);
        ivReverse.setVisibility(View.VISIBLE);
        ivReverse.setClickable(true);
        ivReverse.setOnClickListener(this);

        ImageView ivFlash = (ImageView) findViewById(R.id.ivFlash);
        ivFlash.setVisibility(View.VISIBLE);
        ivFlash.setClickable(true);
        ivFlash.setOnClickListener(this);

        giftImage = (ImageView) findViewById(R.id.ivGift);
        FrameLayout flGift = (FrameLayout) findViewById(R.id.flGift);
        flGift.setVisibility(View.GONE);

        FrameLayout flCountDown = (FrameLayout) findViewById(R.id.flCountDown);
        flCountDown.setVisibility(View.VISIBLE);

        progressBar = (CircleProgressBar) findViewById(R.id.cpbLiveCountDown);
        // Starts the ring full and the label at 72, matching countdownValue before the first tick
        // lowers both.
        progressBar.setProgress(100.0f);
        countdownText = (TextView) findViewById(R.id.tvLiveCountDown);
        countdownText.setText("72");

        periscopeLayout = (PeriscopeLayout) findViewById(R.id.periscope);

        userImage = (CircleImageView) findViewById(R.id.ivUserImage);
        // Loads the broadcaster's own avatar at 30 dp square, with a default drawable as the
        // placeholder.
        ImageLoader.setUserImage(userImage, ConfigHelper.getUserImageById(login.customer_id), R.drawable.ic_img_signin_defaultavatar, StringUtils.DpToPixel(getApplicationContext(), 30), StringUtils.DpToPixel(getApplicationContext(), 30));

        userNameText = (TextView) findViewById(R.id.tvUserName);
        userNameText.setText(login.firstname);
        viewsText = (TextView) findViewById(R.id.tvViews);
        // All three counters start at zero, and chat callbacks later replace them with server
        // values.
        viewsText.setText("0");
        beansText = (TextView) findViewById(R.id.tvBeans);
        beansText.setText("0");
        likesText = (TextView) findViewById(R.id.tvLikes);
        likesText.setText("0");

        bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
        rightLayout = (LinearLayout) findViewById(R.id.llRight);

        LinearLayoutManager userListLayoutManager = new LinearLayoutManager(getApplicationContext());
        userListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        userListAdapter = new UserAvatarAdapter(getApplicationContext(), userIds);
        // A tap on an avatar looks up the id at that position in userIds and opens the customer
        // info dialog for that user.
        userListAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                String customer_id = userIds.get(position);
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(customer_id, "");
                dialog.show(getFragmentManager(), null);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        userListRecycler = (RecyclerView) findViewById(R.id.rvUserList);
        userListRecycler.setHasFixedSize(true);
        userListRecycler.setLayoutManager(userListLayoutManager);
        userListRecycler.setAdapter(userListAdapter);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        chatLayout = (LinearLayout) findViewById(R.id.llChatLayout);
        bottomSendLayout = (LinearLayout) findViewById(R.id.llBottomSend);

        sendButton = (ImageButton) findViewById(R.id.ibSendEnter);
        sendButton.setOnClickListener(this);

        messageEdit = (BackPressEditText) findViewById(R.id.etMessage);
        messageEdit.setOnBackPressListener(new BackPressEditText.BackPressListener() {
            @Override
            public void onBackPress() {
                hideChat();
            }
        });
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables sending only while the field holds text; onClick still filters out
                // whitespace-only input.
                sendButton.setEnabled(messageEdit.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean handled = false;
                // Both the IME send action and IME_NULL, which a hardware Enter key produces, take
                // the same path as tapping the send button.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    sendButton.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        chatAdapter = new ChatMessageAdapter(getApplicationContext(), chatMessages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(false);
        // Stacks from the end, so new messages appear at the bottom and older ones are pushed
        // upward.
        linearLayoutManager.setStackFromEnd(true);
        chatRecycler = (GartavioRecyclerView) findViewById(R.id.rvChat);
        chatRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        chatRecycler.setAdapter(chatAdapter);
        chatRecycler.setItemAnimator(new ChatMessageAdapter.ChatItemAnimator());
        // This second layout manager replaces the plain one set earlier, so it is the one that
        // lays out the chat.
        chatRecycler.setLayoutManager(linearLayoutManager);
        chatRecycler.setTouchDisabled();

        glideRequests = Glide.with(this);

        LinearLayout llChat = (LinearLayout) findViewById(R.id.llChat);
        llChat.setClickable(true);
        llChat.setOnClickListener(this);

        View vBackground = findViewById(R.id.vBackground);
        // The background view is the tap target that closes the chat input, handled by the
        // vBackground case in onClick.
        vBackground.setOnClickListener(this);
    }

    private void initStreaming() {
        // The only place app2 gets a value; the tracker calls in onClick depend on it.
        app2 = (ShopApplication) getApplication();

        app2.sendTrackerScreenEvent("Streaming", "View");

        previewView = (ScalableSurfaceView) findViewById(R.id.surface_view);
        // A local variable that shadows the field. The field is filled only in surfaceCreated,
        // which is what marks the surface as usable.
        SurfaceHolder surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);

        Date myDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(myDate);
        Date time = calendar.getTime();
        // Uses hh, a 12-hour clock, so a time of 14:05:09 contributes 020509 to the id.
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyyMMddhhmmss");
        productIdTemp = vendorId + "-a" + outputFmt.format(time);

        // Returned from getHandler to the streaming library. ReconnectTasks are also posted on it,
        // so retries run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        localeHelper = new StreamLocale(getResources().getConfiguration().locale);

        // Starts the asynchronous origin search, which later sets originReady and may trigger
        // configureVideo.
        findOrigin();

        loadCategories();
    }

    private void configureVideo() {
        // Runs only once both the first video capture start and the origin choice have happened;
        // calls that come earlier do nothing.
        if (videoStarted && originReady) {
            LogHelper.writeLog(TAG, "initLive");

            cameraApi2 = allowCamera2Support(this);

            final List<CameraInfo> cameraList = CameraManager2.getCameraList(this, cameraApi2);
            final CameraInfo cameraInfo = pickCamera(cameraList);

            String network = getNetType(getApplicationContext());
            // Compares the active network label, such as "WIFI" or "4G", case-insensitively with
            // each origin network model. The first match wins. With no match, the streamer keeps
            // the defaults set in startStreamer.
            for (Origin.NetworkModel model : origin.getNetwork()) {
                if (model.getType().toUpperCase().equals(network.toUpperCase())) {
                    com.wmspanel.libstream.VideoConfig videoConfig = new com.wmspanel.libstream.VideoConfig();
                    final Streamer.Size videoSize = findVideoSize(cameraInfo, model.getWidth(), model.getHeight());
                    Log.d(TAG, "Stream size: "
                            + Integer.toString(model.getWidth())
                            + "x" + Integer.toString(model.getHeight()));
                    // Portrait passes the model's height as width and its width as height: a
                    // 640-wide, 480-high model becomes a 480 by 640 frame. The size found on the
                    // camera is used only outside portrait.
                    videoConfig.videoSize = portrait ? new Streamer.Size(model.getHeight(), model.getWidth()) : videoSize;
                    videoConfig.fps = model.getFrameRate();
                    videoConfig.keyFrameInterval = 2;
                    videoConfig.bitRate = model.getBit_rate();

                    // Resizes the preview to the new frame before the streamer changes, so the
                    // preview's aspect follows the stream size.
                    previewView.setPreviewSize(videoConfig.videoSize.width, videoConfig.videoSize.height);
                    streamer.changeVideoConfig(videoConfig);
                    break;
                }
            }

            System.gc();
            Runtime.getRuntime().gc();
        }
    }

    private void startStreaming() {
        // Set before anything else, so confirmQuit, the live reports and any streamer rebuild
        // already treat the session as live.
        liveStarted = true;

        liveCategoryLayout.setVisibility(View.INVISIBLE);
        mainLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.flBlind).setVisibility(View.INVISIBLE);

        TextView tvChannel = (TextView) findViewById(R.id.tvChannel);
        tvChannel.setText(selectedCategory.name);

        // The stream URL is the origin's RTMP base followed by productIdTemp. parseUrl moves any
        // user:password part out of it into separate fields.
        UrlParts result = parseUrl(getApplicationContext(), origin.getRtmp() + productIdTemp);
        StreamSettings connection = new StreamSettings("72CAST", "");
        connection.active = true;
        connection.url = result.url;
        connection.username = result.username;
        connection.password = result.password;

        liveConnection = connection;
        // Must be true before addConnection, because ReconnectTask does nothing once streaming is
        // false.
        streaming = true;
        // Assumes the streamer exists, since createConnection is called on it directly. A -1 id
        // leaves the connection unregistered.
        addConnection(connection);
        startStreamIfReady();

        // Chat joins the room named by productIdTemp and starts the tick that drives the countdown
        // ring.
        connectChat();
    }

    private void confirmQuit() {
        // Only a live session needs confirmation; on the setup screen the activity closes at once.
        if (liveStarted) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.show(getString(R.string.activity_streaming_quit_stream), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
            dialog.setConfirmListener(new ConfirmListenerAdapter() {
                @Override
                public void confirm() {
                    liveStarted = false;

                    liveCategoryLayout.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);

                    findViewById(R.id.flBlind).setVisibility(View.VISIBLE);

                    // Streaming stops before chat so no retries re-add the connection.
                    // cancelDvrSession goes last because its Finish callback closes the activity.
                    stopAllConnections();
                    disconnectChat();
                    cancelDvrSession();

                    // The integer part of elapsedSeconds + 1 is divided by 60 and then by 10 using
                    // integer division. For example, 1799.5 s gives 1800, then 30, then 3.
                    ApiClient.instance().setExpDynamic(1, (int) (elapsedSeconds + 1) / 60 / 10, "", new ApiCallback<Level>() {
                        @Override
                        public void Success(Level data, Response response) {
                            Login login = ConfigHelper.getLogin(getApplicationContext());
                            // The level is stored only when the server's level is higher, and the
                            // level-up flag is set for other screens to read.
                            if (login.level < data.user_level) {
                                login.level = data.user_level;
                                login.level_color = data.level_color;
                                ConfigHelper.setLevelUp(true);
                                ConfigHelper.setLogin(getApplicationContext(), login);
                            }
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        // A second surfaceCreated without a destroy in between is logged and ignored, so only one
        // streamer is ever built on the surface.
        if (null != surfaceHolder) {
            Log.e(TAG, "SurfaceHolder already exists");
        } else {
            surfaceHolder = holder;
            startStreamer(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged() " + width + "x" + height);
        // Forwards each new surface size to the running streamer; before the streamer exists the
        // size is taken from the preview view in startStreamer.
        if (null != streamer) {
            streamer.setSurfaceSize(new Streamer.Size(width, height));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        // Cleared before the release so a later onResume does not try to build a streamer on a
        // surface that no longer exists.
        surfaceHolder = null;
        releaseStreamer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null == streamer) {
            return;
        }
    }

    private void startStreamer(SurfaceHolder holder) {
        Log.d(TAG, "createStreamer()");

        // Camera2 is chosen again for each build, so the camera list below matches the API the
        // streamer will use.
        cameraApi2 = allowCamera2Support(this);
        StreamerGLBuilder builder = new StreamerGLBuilder();

        List<CameraInfo> cameraList = CameraManager2.getCameraList(this, cameraApi2);
        // With no camera at all, an error dialog is shown and confirming it routes through
        // confirmQuit, which finishes the setup screen.
        if (null == cameraList || cameraList.size() == 0) {
            String message = getString(R.string.activity_streaming_stream_error);
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.show(message);
            confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                @Override
                public void confirm() {
                    confirmQuit();
                }
            });
        } else {
            final CameraInfo cameraInfo = pickCamera(cameraList);
            builder.setContext(this);
            builder.setListener(this);

            builder.setUserAgent("Larix/1.0.29");

            com.wmspanel.libstream.AudioConfig audioConfig = buildAudioConfig();
            builder.setAudioConfig(audioConfig);

            builder.setCamera2(cameraApi2);

            com.wmspanel.libstream.VideoConfig videoConfig = new com.wmspanel.libstream.VideoConfig();
            // Asks for a 480-high, 640-wide record size. If the camera lacks it, findVideoSize
            // falls back to 240 wide by 320 high.
            final Streamer.Size videoSize = findVideoSize(cameraInfo, 480, 640);
            Log.d(TAG, "Stream size: "
                    + Integer.toString(videoSize.width)
                    + "x" + Integer.toString(videoSize.height));
            videoConfig.videoSize = portrait ? new Streamer.Size(videoSize.height, videoSize.width) : videoSize;
            // Starting values only: configureVideo later replaces fps and bit rate with the chosen
            // origin's settings for the current network.
            videoConfig.fps = 30;
            videoConfig.keyFrameInterval = 2;
            videoConfig.bitRate = 2000000;
            builder.setVideoConfig(videoConfig);

            builder.setSurface(holder.getSurface());
            previewView.setPreviewSize(videoConfig.videoSize.width, videoConfig.videoSize.height);
            // Uses the preview view's current dimensions; surfaceChanged updates the size once the
            // surface reports its own.
            builder.setSurfaceSize(new Streamer.Size(previewView.getWidth(), previewView.getHeight()));

            builder.setVideoOrientation(StreamerGL.ORIENTATIONS.PORTRAIT);
            builder.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());

            // Camera "0" is registered as the main camera with the size found on the camera
            // pickCamera returned. addCameras then adds one other camera for flipping.
            String cameraId = "0";
            com.wmspanel.libstream.CameraConfig cameraConfig = new com.wmspanel.libstream.CameraConfig();
            cameraConfig.cameraId = cameraId;
            cameraConfig.videoSize = videoSize;
            builder.addCamera(cameraConfig);
            builder.setCameraId(cameraId);
            Log.d(TAG, "Camera #" + cameraId + " size: "
                    + Integer.toString(videoSize.width)
                    + "x" + Integer.toString(videoSize.height));
            addCameras(cameraList, cameraInfo, cameraId, videoSize, builder);

            streamer = builder.build();
            if (null != streamer) {
                // Capture is started right after the build. Readiness only counts once the
                // listener reports STARTED for both video and audio.
                streamer.startVideoCapture();
                streamer.startAudioCapture();
                // On a rebuild during a live session the saved connection is re-added through a
                // ReconnectTask. The counter goes up before the post to match the decrement at the
                // start of run.
                if (liveStarted && null != liveConnection) {
                    streaming = true;
                    pendingReconnects.incrementAndGet();
                    mainHandler.post(new ReconnectTask(liveConnection));
                }
            }
        }
    }

    /**
     * Prefers the camera with id "0" and otherwise takes the first in the list. It returns null
     * for an empty or null list.
     */
    private static CameraInfo pickCamera(List<CameraInfo> cameraList) {
        CameraInfo cameraInfo = null;
        if (null == cameraList || cameraList.size() == 0) {
            Log.e(TAG, "no camera found");
        } else {
            String defaultCamera = "0";
            for (final CameraInfo cursor : cameraList) {
                if (cursor.cameraId.equals(defaultCamera))
                    cameraInfo = cursor;
            }
            if (null == cameraInfo) {
                cameraInfo = cameraList.get(0);
            }
        }
        return cameraInfo;
    }

    /**
     * Takes height before width. The first record size matching both exactly is kept; otherwise a
     * 240 by 320 fallback is used. It returns null when the camera or its size list is absent.
     */
    private static Streamer.Size findVideoSize(final CameraInfo cameraInfo, int height, int width) {
        Streamer.Size videoSize = null;
        if (null != cameraInfo && null != cameraInfo.recordSizes && 0 != cameraInfo.recordSizes.length) {
            for (final Streamer.Size size : cameraInfo.recordSizes) {
                if (size.height == height
                        && size.width == width) {
                    videoSize = size;
                    break;
                }
            }
            if (null == videoSize) {
                videoSize = new Streamer.Size(240, 320); // Just get very small format
            }
            // Caps oversized requests: a size taller than 1920 or wider than 1088 is replaced by a
            // 1920-high size that is 1080 or 1088 wide, if the camera offers one.
            if (videoSize.height > 1920 || videoSize.width > 1088) {
                for (final Streamer.Size size : cameraInfo.recordSizes) {
                    if (size.height == 1920) {
                        if (size.width == 1080 || size.width == 1088) {
                            videoSize = size; // fall back to 1080p
                            Log.d(TAG, "Reduce 4K to " + size.height + "p");
                            break;
                        }
                    }
                }
            }
        }
        return videoSize;
    }

    /**
     * Looks for a second camera for the flip button. Only ids other than the main one are
     * considered, and the last one examined becomes the flip camera.
     */
    private void addCameras(List<CameraInfo> cameraList, CameraInfo cameraInfo, String cameraId, Streamer.Size videoSize, StreamerGLBuilder builder) {
        Streamer.Size flipSize = null;
        String flipCameraId = null;

        if (cameraList.size() > 1) {
            boolean found = false;
            for (int i = 0; i < cameraList.size(); i++) {
                CameraInfo cameraInfo1 = cameraList.get(i);
                if (cameraInfo1.cameraId.equals(cameraId))
                    continue;
                flipCameraId = cameraInfo1.cameraId;
                int ii;
                // The first choice is a record size exactly equal to the main camera's size.
                for (ii = 0; ii < cameraInfo1.recordSizes.length; ii++) {
                    if (cameraInfo1.recordSizes[ii].width == videoSize.width
                            && cameraInfo1.recordSizes[ii].height == videoSize.height
                            ) {
                        flipSize = new Streamer.Size(cameraInfo1.recordSizes[ii].width, cameraInfo1.recordSizes[ii].height);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (ii = 0; ii < cameraInfo1.recordSizes.length; ii++) {
                        // The next choice is a narrower size whose aspect is within 1% of the
                        // target. For a 640 by 480 target, 320 by 240 gives a difference of 0 and
                        // is taken. 352 by 288 gives 1.333/1.222 - 1, about 0.09, and is rejected.
                        if (cameraInfo1.recordSizes[ii].width < videoSize.width
                                ) {
                            final double mTargetAspect = (double) videoSize.width / videoSize.height;
                            final double viewAspectRatio = (double) cameraInfo1.recordSizes[ii].width / cameraInfo1.recordSizes[ii].height;
                            final double aspectDiff = mTargetAspect / viewAspectRatio - 1;
                            if (Math.abs(aspectDiff) < 0.01) {
                                flipSize = new Streamer.Size(cameraInfo1.recordSizes[ii].width, cameraInfo1.recordSizes[ii].height);
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (!found) {
                    for (ii = 0; ii < cameraInfo1.recordSizes.length; ii++) {
                        // Then any size that fits within the target on both sides, in list order.
                        if (cameraInfo1.recordSizes[ii].height <= videoSize.height
                                && cameraInfo1.recordSizes[ii].width <= videoSize.width
                                ) {
                            flipSize = new Streamer.Size(cameraInfo1.recordSizes[ii].width, cameraInfo1.recordSizes[ii].height);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // As a last resort the camera's first record size is used, so that list must
                    // not be empty.
                    flipSize = new Streamer.Size(cameraInfo1.recordSizes[0].width, cameraInfo1.recordSizes[0].height);
                }
            }

            if (null != flipSize) {
                com.wmspanel.libstream.CameraConfig flipCameraConfig = new com.wmspanel.libstream.CameraConfig();
                flipCameraConfig.cameraId = flipCameraId;
                flipCameraConfig.videoSize = flipSize;
                builder.addCamera(flipCameraConfig);
                Log.d(TAG, "Camera #" + flipCameraId + " size: "
                        + Integer.toString(flipSize.width) + "x" + Integer.toString(flipSize.height));
            }

            // The flip button is shown only when a flip camera was registered; with a single
            // camera it is hidden.
            ImageView ivReverse = (ImageView) findViewById(R.id.ivReverse);
            ivReverse.setVisibility(null == flipSize ? View.INVISIBLE : View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.ivReverse)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a fresh 44.1 kHz mono microphone config each call.
     */
    protected com.wmspanel.libstream.AudioConfig buildAudioConfig() {
        com.wmspanel.libstream.AudioConfig audioConfig = new com.wmspanel.libstream.AudioConfig();
        audioConfig.sampleRate = 44100;
        audioConfig.channelCount = 1;
        audioConfig.audioSource = MediaRecorder.AudioSource.MIC;
        audioConfig.bitRate = com.wmspanel.libstream.AudioConfig.calcBitRate(audioConfig.sampleRate, audioConfig.channelCount, 2);

        return audioConfig;
    }

    /**
     * Ready means a streamer exists, video capture has started, audio counts as started and an
     * active network is connected. Each check short-circuits the ones after it.
     */
    protected boolean isStreamerReady() {
        if (null == streamer)
            return false;

        final boolean videoReady = (videoCaptureState == Streamer.CAPTURE_STATE.STARTED);
        final boolean audioReady = isAudioStarted();
        if (!videoReady || !audioReady) {
            Log.d(TAG, "AudioCaptureState=" + audioCaptureState);
            Log.d(TAG, "VideoCaptureState=" + videoCaptureState);
            return false;
        } else {
            return isNetworkConnected();
        }
    }

    protected boolean startStreamIfReady() {
        // Requires at least one registered connection in addition to readiness. On success it only
        // records lastConnectTime and reports true.
        if (isStreamerReady() && false == connections.isEmpty()) {
            lastConnectTime = System.currentTimeMillis();
            return true;
        } else
            return false;
    }

    protected int addConnection(StreamSettings connection) {
        com.wmspanel.libstream.ConnectionConfig config = new com.wmspanel.libstream.ConnectionConfig();
        config.uri = connection.url;
        // Mode and auth are stored as ordinals and indexed into the enum values, so a value
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        config.mode = Streamer.MODE.values()[connection.mode];
        config.auth = Streamer.AUTH.values()[connection.auth];
        config.username = connection.username;
        config.password = connection.password;

        // A returned -1 means the library refused the connection. Nothing is stored then, and
        // ReconnectTask treats -1 as a reason to retry.
        int connectionId = streamer.createConnection(config);

        if (connectionId != -1) {
            connections.put(connectionId, connection);
            connectionStats.put(connectionId, new StreamStats());
        }
        return connectionId;
    }

    protected void stopAllConnections() {
        // Cleared first so that any ReconnectTask already posted sees streaming false and does
        // nothing.
        streaming = false;

        for (final Integer connectionId : connections.keySet()) {
            releaseConnection(connectionId);
        }

        // Posted tasks still run and decrement the counter afterwards; zeroing it here lets
        // DISCONNECTED's empty check pass at once.
        pendingReconnects.set(0);
        // Called on the streamer without a null check, so callers must reach this while a streamer
        // exists.
        streamer.stopRecord();

        if (scoConnected) {
        }
    }

    protected void releaseConnection(int connectionId) {
        // A -1 id or a missing streamer is ignored. Otherwise all three maps drop the id before
        // the library releases it, so late callbacks for it are filtered out.
        if (null != streamer && connectionId != -1) {
            connections.remove(connectionId);
            connectionStates.remove(connectionId);
            connectionStats.remove(connectionId);
            streamer.releaseConnection(connectionId);
        }
    }

    protected void releaseStreamer() {
        if (null != streamer) {
            // Connections go first, then recording, audio, video and the streamer itself. Setting
            // the field to null makes the later null checks skip work.
            stopAllConnections();

            streamer.stopRecord();
            streamer.stopAudioCapture();
            streamer.stopVideoCapture();
            streamer.release();
            streamer = null;
        }
    }

    protected boolean isAudioStarted() {
        boolean result = false;
        // Audio counts as started when capture reports STARTED, or when it is STOPPED while
        // Bluetooth SCO is connected.
        if (audioCaptureState == Streamer.CAPTURE_STATE.STARTED)
            result = true;
        else if (audioCaptureState == Streamer.CAPTURE_STATE.STOPPED && true == scoConnected) {
            result = true;
        }
        return result;
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not yet connected, which also
        // blocks ReconnectTask from adding a connection.
        return null != activeNetwork && activeNetwork.isConnected();
    }

    /**
     * Allows Camera2 only when no camera reports LEGACY hardware support. For example, one FULL
     * camera and one LEGACY camera give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean allowCamera2Support(Context context) {
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;
        Log.d(TAG, manufacturer + " " + model);
        // One specific manufacturer and model pair is refused outright, before any camera is
        // queried.
        if (manufacturer.equalsIgnoreCase("motorola") && model.equalsIgnoreCase("clark_retus")) {
            return false;
        }

        boolean allowSupport = true;

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // The switch below only logs the level. Any value other than FULL, LIMITED or
                // LEGACY is logged under the LEVEL_3 message.
                int support = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                switch (support) {
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    default:
                        Log.d(TAG, "Camera " + id + " has LEVEL_3 or greater Camera2 support");
                        break;
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        Log.d(TAG, "Camera " + id + " has FULL Camera2 support");
                        break;
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        Log.d(TAG, "Camera " + id + " has LIMITED Camera2 support");
                        break;
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        Log.d(TAG, "Camera " + id + " has LEGACY Camera2 support");
                        break;
                }

                if (support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    allowSupport = false;
                }
            }
        } catch (CameraAccessException e) {
            // A camera access failure also disables Camera2, so the streamer uses the older camera
            // API.
            Log.e(TAG, Log.getStackTraceString(e));
            allowSupport = false;
        }
        return allowSupport;
    }

    /**
     * The fields the parser cannot fill stay null; a null url means the input was rejected.
     */
    public static class UrlParts {
        String url;
        String scheme;
        String host;
        String username;
        String password;
    }

    /**
     * Fills host, scheme, username, password and a URL without credentials. Only rtmp and rtsp get
     * a url, and for any other scheme only the host is set.
     */
    public static UrlParts parseUrl(Context context, String originalUri) {
        UrlParts connection = new UrlParts();
        String newUri = originalUri;
        Uri uri = Uri.parse(originalUri);
        String host = uri.getHost();
        if (null == host)
            return connection;

        connection.host = host;
        String scheme = uri.getScheme();
        if (null != scheme && (scheme.equalsIgnoreCase("rtmp") || scheme.equalsIgnoreCase("rtsp"))) {
            if (scheme.equalsIgnoreCase("rtmp")) {
                String[] splittedPath = originalUri.split("/");
                if (splittedPath.length < 5)
                    return connection;
            }
            connection.scheme = scheme;
            String userInfo = uri.getUserInfo();

            if (null != userInfo) {
                // Credentials are taken only from a single "user:pass" pair. Other forms are
                // dropped, but they are still removed from the URL.
                final String[] userInfoList = userInfo.split(":");
                if (2 == userInfoList.length) {
                    connection.username = userInfoList[0];
                    connection.password = userInfoList[1];
                }

                final int pos = originalUri.indexOf("@");
                if (pos != -1)
                    newUri = scheme + "://" + originalUri.substring(pos + 1);
            }
            connection.url = newUri;
        }
        return connection;
    }

    protected void onLiveStateChanged(boolean started) {
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status);

        // Ignores callbacks for ids that have already been released, or that arrive once the
        // streamer is gone.
        if (null == streamer || !connections.keySet().contains(connectionId))
            return;

        connectionStates.put(connectionId, state);
        switch (state) {
            case CONNECTED:
                final long time = System.currentTimeMillis();
                final StreamStats statistics = connectionStats.get(connectionId);
                if (null != statistics) {
                    statistics.startTime = time;
                    statistics.prevTime = time;
                    // Records the bytes already sent when the connection comes up, so later rate
                    // figures start from this baseline.
                    statistics.prevBytes = streamer.getBytesSent(connectionId);
                }
                break;
            case DISCONNECTED:
                // The settings are read before releaseConnection removes them, because the retry
                // task needs them.
                final StreamSettings connection = connections.get(connectionId);
                releaseConnection(connectionId);
                if (Streamer.STATUS.CONN_FAIL == status || Streamer.STATUS.AUTH_FAIL == status) {
                }
                // Every disconnect except an authentication failure is retried after 3 s. Retrying
                // with the same credentials would not get past an AUTH_FAIL.
                if (Streamer.STATUS.AUTH_FAIL != status) {
                    mainHandler.postDelayed(new ReconnectTask(connection), 3000);
                    pendingReconnects.incrementAndGet();
                }
                // With one connection that fails authentication, nothing is left and no retry is
                // pending, so everything stops.
                if (connections.isEmpty() && 0 == pendingReconnects.get()) {
                    stopAllConnections();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each run uses up one pending count. While streaming is on, it re-adds the connection, or, if
     * the streamer is not ready or the add returns -1, posts itself again after 3 s.
     */
    protected class ReconnectTask implements Runnable {
        private StreamSettings connection;

        public ReconnectTask(StreamSettings connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            int connectionId = -1;
            pendingReconnects.decrementAndGet();
            if (streaming) {
                if (isStreamerReady()) {
                    connectionId = addConnection(connection);
                }
                if (-1 == connectionId) {
                    mainHandler.postDelayed(new ReconnectTask(connection), 3000);
                    pendingReconnects.incrementAndGet();
                }
            }
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        // Stored before the switch so isStreamerReady sees the new state during configureVideo.
        videoCaptureState = state;
        switch (state) {
            case STARTED:
                // Only the first STARTED runs configureVideo; later restarts keep the video config
                // already applied.
                if (!videoStarted) {
                    videoStarted = true;
                    configureVideo();
                }
                break;
            // A stopped camera is started again immediately.
            case STOPPED:
                // Try to restart
                if (null != streamer)
                    streamer.startVideoCapture();
                break;
            default:
                // Any other state, such as a failure, stops recording and video capture; nothing
                // restarts them here.
                if (null != streamer) {
                    streamer.stopRecord();
                    streamer.stopVideoCapture();
                }
                break;
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        audioCaptureState = state;
        switch (state) {
            case STARTED:
            // A STOPPED microphone is left alone: with SCO connected, isAudioStarted still counts
            // it as ready, and scoReceiver restarts capture.
            case STOPPED:
                // do nothing
                break;
            default:
                if (null != streamer) {
                    streamer.stopRecord();
                    streamer.stopAudioCapture();
                }
                break;
        }
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        switch (state) {
            default:
                break;
        }
    }

    private void loadCategories() {
        categoryAdapter = new CategoryAdapter(getApplicationContext(), categories);
        categoryAdapter.setClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onClick(int position, Category category) {
                selectedCategory = category;

                // Toggles the clicked row, then clears the highlight of the previous row if it was
                // a different one. For example, tapping 2 and then 5 leaves only 5 highlighted.
                category.isSelect = !category.isSelect;
                categoryAdapter.notifyItemChanged(position);

                if (selectedIndex >= 0 && position != selectedIndex) {
                    if (categories.get(selectedIndex).isSelect) {
                        categories.get(selectedIndex).isSelect = false;
                    }
                    categoryAdapter.notifyItemChanged(selectedIndex);
                }

                // Always records the last position clicked. A second tap on the same row toggles
                // its highlight off, while selectedCategory and the enabled button stay as they
                // were.
                selectedIndex = position;
                if (selectedIndex >= 0) {
                    startButton.setEnabled(true);
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        categoryRecycler = (RecyclerView) findViewById(R.id.rvCategory);
        categoryRecycler.setLayoutManager(linearLayoutManager);
        categoryRecycler.setAdapter(categoryAdapter);

        // The result is appended to the list the adapter already holds. The spinner is hidden only
        // on success, while a failure shows a dialog that leads to confirmQuit.
        ApiClient.instance().getMyChannel(new ApiCallback<List<Category>>() {
            @Override
            public void Success(List<Category> data, Response response) {
                categories.addAll(data);
                categoryAdapter.notifyDataSetChanged();
                spinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                ConfirmDialog confirmDialog = new ConfirmDialog(LiveCategoryActivity.this);
                confirmDialog.show(error.message);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        confirmQuit();
                    }
                });
            }
        });
    }

    private void showChat() {
        // Both overlay bars slide out. Only the bottom bar's animation end reveals the send bar
        // and keyboard, so the input appears after the slide.
        rightLayout.setVisibility(View.INVISIBLE);
        rightLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_right_out));
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_down_out));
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

    private void hideChat() {
        // Restores the overlay immediately, with no animation, in contrast to showChat.
        bottomSendLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void connectChat() {
        // Creates at most one helper per session; disconnectChat resets it to null, which allows a
        // later reconnect.
        if (chatHelper == null) {
            chatHelper = new ChatNewHelper(this, ConfigHelper.getCHATServer(), productIdTemp, login.customer_id, login.firstname, new ChatNewHelper.ChatListener() {
                @Override
                public void connect() {
                    // Once connected, the room is created with the broadcaster's level, bean count
                    // and the chosen origin's duration, so the origin must already be set.
                    chatHelper.createRoom(login.level, login.level_color, login.bean, origin.getDuration());
                }

                @Override
                public void reconnect(String response) {
                }

                @Override
                public void reconnectAttempt(int retry) {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public void login(int numUsers) {
                    viewsText.setText(String.valueOf(numUsers));
                }

                @Override
                public void new_message(String account_id, String user_name, String message, String country_code, String level, String level_color) {
                    // Builder type 0 produces a normal chat entry. It is appended, the oldest
                    // entry may be trimmed, and the chat count goes up.
                    MessageNew messageNew = new MessageNew.Builder(0).build();
                    messageNew.userId = account_id;
                    messageNew.userLevel = level;
                    messageNew.userLevelColor = level_color;
                    messageNew.username = user_name;
                    messageNew.message = message;

                    chatMessages.add(messageNew);
                    chatAdapter.notifyItemInserted(chatMessages.size() - 1);

                    trimChatMessages();

                    collectData.chatCnt++;
                }

                @Override
                public void user_joined(int numUsers, String account_id, String user_name, String country_code, String level, String level_color) {
                    viewsText.setText(String.valueOf(numUsers));

                    // The join notice uses builder type 3 with system and message ids 99. It is
                    // added even when the user is already listed.
                    MessageNew messageNew = new MessageNew.Builder(3).build();
                    messageNew.userId = account_id;
                    messageNew.userLevel = level;
                    messageNew.userLevelColor = level_color;
                    messageNew.username = user_name;
                    messageNew.message = user_name + " joined";

                    messageNew.systemId = 99;
                    messageNew.messageId = 99;

                    chatMessages.add(messageNew);
                    chatAdapter.notifyItemInserted(chatMessages.size() - 1);

                    boolean isJoin = false;
                    for (String userId : userIds) {
                        if (userId.equals(account_id)) {
                            isJoin = true;
                            break;
                        }
                    }

                    // A repeat join returns before the trim and the view count, so viewCnt goes up
                    // only when a new id enters the list.
                    if (isJoin) {
                        return;
                    }
                    userIds.add(account_id);
                    userListAdapter.notifyDataSetChanged();

                    trimChatMessages();

                    collectData.viewCnt++;
                }

                @Override
                public void user_join_left(int numUsers, String account_id) {
                    viewsText.setText(String.valueOf(numUsers));

                    // Removes the first matching id, and the view count goes down on every leave
                    // event, even for ids not in the list.
                    userIds.remove(account_id);
                    userListAdapter.notifyDataSetChanged();

                    collectData.viewCnt--;
                }

                @Override
                public void user_join_list(List<String> data) {
                    // Adds the server's list as-is and removes only the first occurrence of the
                    // broadcaster's own id.
                    userIds.addAll(data);
                    userIds.remove(customerId);
                    userListAdapter.notifyDataSetChanged();
                }

                @Override
                public void new_system(int systemId, int messageId, String userId, String price, String message) {
                    // Only trims the chat; the system message itself is not added to the list.
                    trimChatMessages();
                }

                @Override
                public void event_list() {
                }

                @Override
                public void event_cart() {
                }

                @Override
                public void event_heart(String responseText) {
                    if (periscopeLayout != null) {
                        // Each heart event adds a floating heart using the text the server sent.
                        periscopeLayout.addHeart(responseText);
                    }
                }

                @Override
                public void add_list(String responseText) {
                }

                @Override
                public void add_cart(String responseText) {
                }

                @Override
                public void add_heart(String responseText) {
                    // The server sends the running like total, which replaces the label, while
                    // heartCnt counts events.
                    likesText.setText(responseText);
                    collectData.heartCnt++;
                }

                @Override
                public void add_bean(String responseText) {
                    if (!StringUtils.IsNullOrWhiteSpace(responseText)) {
                        beansText.setText(responseText);
                        login.bean_unit = responseText;
                        login.bean = Integer.parseInt(responseText);
                        ConfigHelper.setLogin(getApplicationContext(), login);

                        // bean holds the previous balance and is then updated, so each update
                        // adds the gap between the previous balance and the new one. For
                        // example, starting at 100, an update to 90 adds 10. parseInt throws on
                        // non-numeric text after the label has already been set.
                        collectData.giftCnt += bean - Integer.parseInt(responseText);
                        bean = login.bean;
                    }
                }

                @Override
                public void end_live() {
                }

                @Override
                public void new_live_item(String responseText) {
                    // Shown at once or queued, depending on whether a gift animation is running.
                    showGiftItem(responseText);
                }

                @Override
                public void sendMessageAck() {
                }
            });
            // Connects, then starts the 500 ms tick that fades chat entries and drives the
            // countdown ring.
            chatHelper.connect();

            scheduleTick();
        }
    }

    private void disconnectChat() {
        if (chatHelper != null) {
            // Sends the end_live message name into the room before disconnecting, so viewers are
            // told the stream has ended.
            chatHelper.sendMessage(ChatNewHelper.MessageType.end_live.toString());
            chatHelper.disconnect();
            chatHelper = null;
        }

        if (userListAdapter != null) {
            userIds.clear();
            userListAdapter.notifyDataSetChanged();
        }

        // Stops the tick so the countdown and message fading do not continue after the session.
        cancelTick();
    }

    private void trimChatMessages() {
        // Removes one oldest entry per call. Called after each add, it takes a list that has
        // reached 10 entries back to 9.
        if (chatMessages.size() >= 10) {
            chatMessages.remove(0);
            chatAdapter.notifyItemRemoved(0);
        }
    }

    private void scheduleTick() {
        // Removes any pending tick first so repeated calls never leave two tick chains running.
        tickHandler.removeCallbacks(tickTask);
        tickHandler.postDelayed(tickTask, 500);
    }

    private void cancelTick() {
        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickTask);
        }
    }

    /**
     * Every 500 ms, counts down each message's display time, moves the countdown ring and adds to
     * elapsedSeconds.
     */
    private class ProgressTickTask implements Runnable {
        @Override
        public void run() {
            try {
                int index = 0;
                for (final MessageNew message : chatMessages) {
                    if (message.getType() != -1) {
                        // A message starting at 3 seconds reaches exactly 0 after six ticks and is
                        // then marked hidden and redrawn. Type -1 entries are skipped.
                        if (message.showSecond > 0) {
                            message.showSecond -= 0.5f;
                            if (message.showSecond == 0) {
                                message.isHide = true;
                                final int i = index;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatAdapter.notifyItemChanged(i);
                                    }
                                });
                            }
                        }
                    }
                    index++;
                }

                if (countdownRunning) {
                    countdownValue -= 0.5;
                    // The ring fills in proportion to the remaining value out of 72, scaled to 93.
                    // At 36 it is (int)(0.5 × 93) = 46 and the label reads "36".
                    int newProgress = (int) ((countdownValue / 72.0) * 93.0);
                    String value = String.valueOf((int) countdownValue);

                    // Past zero both values are negated. At -36 the ring shows 46 again and the
                    // label "36", so the ring refills as the label counts up.
                    if (countingUp) {
                        newProgress *= -1;
                        value = String.valueOf((int) countdownValue * -1);
                    }
                    progressBar.setProgress(newProgress);
                    countdownText.setText(value);
                }

                // Steps of 0.5 from 72 are exact in double, so this equality is reached after 144
                // ticks, about 72 s.
                if (countdownValue == 0) {
                    countingUp = true;
                }

                // The ring and label disappear once the value drops below -72, which happens at
                // -72.5, 289 ticks (about 144.5 s) after the start.
                if (countdownValue < -72 && countingUp) {
                    progressBar.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);
                    countdownRunning = false;
                }

                elapsedSeconds += 0.5;
            } catch (Exception ex) {
                // skip this tick; the next one is still scheduled
                return;
            } finally {
                // finally also runs after the catch's return, so the only way to stop this chain
                // is cancelTick.
                tickHandler.postDelayed(tickTask, 500);
            }
        }
    }

    private void showGiftItem(String imageUrl) {
        // Blank URLs are ignored. While an animation is running, the URL is pushed onto giftQueue
        // instead.
        if (!StringUtils.IsNullOrWhiteSpace(imageUrl)) {

            if (giftAnimating) {
                giftQueue.add(imageUrl);
            } else {
                // The animation starts only when Glide reports the target's size, so the image is
                // loading into giftImage by then.
                glideRequests.load(imageUrl).into(giftImage).getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        giftAnimating = true;

                        // An alpha of 204 out of 255 makes the gift 80% opaque; the drawable and
                        // background are set too, so all layers match.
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
                        // The gift stays for 2.5 s, then jumps to 1.5 times its size and shrinks
                        // to nothing over 500 ms.
                        giftImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator scaleOnX = ObjectAnimator.ofFloat(giftImage, "scaleX", 1.5f, 0.0f);
                                scaleOnX.setDuration(500);
                                scaleOnX.setInterpolator(accelerateInterpolator);

                                ObjectAnimator scaleOnY = ObjectAnimator.ofFloat(giftImage, "scaleY", 1.5f, 0.0f);
                                scaleOnY.setDuration(500);
                                scaleOnY.setInterpolator(accelerateInterpolator);

                                AnimatorSet scaleSet = new AnimatorSet();
                                scaleSet.playTogether(scaleOnX, scaleOnY);
                                scaleSet.start();

                                scaleSet.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // When the shrink ends, the view is hidden, the flag is
                                        // cleared and the newest queued gift is shown, so queued
                                        // gifts play one after another.
                                        giftImage.setVisibility(View.INVISIBLE);
                                        giftAnimating = false;
                                        if (!giftQueue.empty()) {
                                            showGiftItem(giftQueue.pop());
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
     * Runs after a successful DVR start. It sends a live notice 10 s later if still live, and the
     * first stats report after 15 s.
     */
    private void scheduleLiveReport() {
        startButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (liveStarted) {
                    ApiClient.instance().sendLiveNotify(productId, new ApiCallback<Void>() {
                        @Override
                        public void Finish(boolean succeed) {

                        }
                    });
                }
            }
        }, 10000);

        collectData.setProductId(productId);
        // The first report covers 15 seconds, the delay before it is sent.
        collectData.addTime(15);

        startButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportCollect();
            }
        }, 15000);
    }

    private void reportCollect() {
        // Each report schedules the next one 30 s after its response finishes, adding 30 s to the
        // collected time. The chain ends once liveStarted is false.
        if (liveStarted) {
            ApiClient.instance().setLiveCollect(collectData, new ApiCallback<Void>() {
                @Override
                public void Finish(boolean succeed) {
                    startButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collectData.addTime(30);
                            reportCollect();
                        }
                    }, 30000);
                }
            });
        }
    }

    private void startDvrSession() {
        // Relies on origin and selectedCategory being set. The start button is shown only after an
        // origin is chosen and is enabled by a category click.
        DvrModel model = new DvrModel();
        model.setCustomer_id(customerId);
        model.setVendorId(vendorId);
        model.setProductId(productId);
        model.setVodId(productIdTemp);
        model.setPlayback(origin.getPlayback());
        model.setHls_playback(origin.getHls_playback());
        model.setNetwork(getNetType(getApplicationContext()));
        model.setMcc(mccInfo.getMcc());
        model.setMnc(mccInfo.getMnc());
        model.setDevice("Android OS " + Build.VERSION.SDK_INT + "," + Build.MODEL + ", " + Build.CPU_ABI);
        model.setVersion("2.0.058");
        // The hashtag is sent exactly as typed, even if it is empty.
        model.setHashtag(hashtagEdit.getText().toString());
        model.setCategories(Collections.singletonList(selectedCategory.category_id));

        // Streaming starts before the backend replies, so productId is still empty while the
        // connection and chat come up.
        startStreaming();

        ApiClient.instance().dvrStartNewProduct(model, new ApiCallback<DvrModel>() {
            @Override
            public void Success(DvrModel model, Response response) {
                // Only now does productId hold the backend id, which the live reports read.
                productId = model.getProduct_id();

                scheduleLiveReport();
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                // The server's message is shown if there is one, otherwise a generic error.
                // Confirming goes through confirmQuit, which asks because the session is already
                // live.
                String message = getString(R.string.activity_streaming_stream_error);
                if (!StringUtils.IsNullOrWhiteSpace(error.message)) {
                    message = error.message;
                }
                ConfirmDialog confirmDialog = new ConfirmDialog(LiveCategoryActivity.this);
                confirmDialog.show(message);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        confirmQuit();
                    }
                });
            }
        });
    }

    private void cancelDvrSession() {
        // An empty vendorId returns before the request, so the finish() in its Finish callback
        // never runs.
        if (vendorId == null || vendorId.equals("")) {
            return;
        }

        DvrModel model = new DvrModel();
        model.setCustomer_id(customerId);
        model.setVendorId(vendorId);
        model.setProductId(productId);
        model.setVodId(productIdTemp);
        model.setPlayback(origin.getPlayback());
        model.setHls_playback(origin.getHls_playback());
        model.setNetwork(getNetType(getApplicationContext()));
        model.setMcc(mccInfo.getMcc());
        model.setMnc(mccInfo.getMnc());
        model.setDevice("Android OS " + Build.VERSION.SDK_INT + "," + Build.MODEL + ", " + Build.CPU_ABI);
        model.setVersion("2.0.058");
        model.setHashtag(hashtagEdit.getText().toString());
        model.setCategories(Collections.singletonList(selectedCategory.category_id));

        // Finish is called on both success and failure, so the activity closes whatever the
        // backend answers.
        ApiClient.instance().dvrCancelNewProduct(model, new ApiCallback<DvrModel>() {
            @Override
            public void Success(DvrModel model, Response response) {
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
            }

            @Override
            public void Finish(boolean succeed) {
                finish();
            }
        });
    }

    /**
     * Returns "no" without an available network and "WIFI" for type 1. Type 0, the mobile network,
     * maps to "2G", "3G", "4G" or "unknown" by subtype. These labels are matched against the
     * origin network types in configureVideo.
     */
    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        String s1 = "";
        if (info == null || !info.isAvailable()) {
            s1 = "no";
        } else {
            if (info.getType() == 1) {
                s1 = "WIFI";
            } else if (info.getType() == 0) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        s1 = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        s1 = "4G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        s1 = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        s1 = "unknown";
                }
            } else {
                s1 = "unknown";
            }
        }
        return s1;
    }

    public void findOrigin() {
        //get Operator
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is split into a 3-digit MCC and the rest as the MNC: "12345" gives 123
        // and 45. A blank code leaves the defaults in place.
        String networkOperator = telephonyManager.getNetworkOperator();
        if (!StringUtils.IsNullOrWhiteSpace(networkOperator)) {
            mccInfo.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
            mccInfo.setMnc(Integer.parseInt(networkOperator.substring(3)));
            LogHelper.writeLog(TAG, "mcc -> " + mccInfo.getMcc());
            LogHelper.writeLog(TAG, "mnc -> " + mccInfo.getMnc());
        }

        //findOrigin
        startButton.setVisibility(View.INVISIBLE);
        ApiClient.instance().getOrigin(mccInfo, new ApiCallback<List<Origin>>() {
            @Override
            public void Success(List<Origin> data, Response response) {
                LogHelper.writeLog(TAG, "public void Success(List<Origin> origins, Response response)");
                sortPing(data);
            }

            // On failure the start button stays hidden and the init button shows the error text,
            // so no stream can be started.
            @Override
            public void Failure(ApiCallback.ApiError error) {
                ((Button) findViewById(R.id.btnInitServer)).setText("Internet to connection not established");
            }
        });
    }

    /**
     * Pings every origin on its own thread, limits the wait to 2.5 s, then picks the lowest
     * average in the background task's post-execute step.
     */
    public void sortPing(final List<Origin> origins) {
        for (Origin origin : origins) {
            PingThread thread = new PingThread(origin);
            thread.start();
        }

        // After 2.5 s, any origin still unfinished gets 999 and is counted as finished, so the
        // wait below ends even when a ping hangs.
        startButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (syncLock) {
                    for (Origin origin : origins) {
                        if (!origin.isFinish()) {
                            origin.setAvgPing(999.0d);
                            origin.setFinish(true);
                            finishedPingCount++;
                        }

                    }
                }
            }
        }, 2500);

        AsyncTask sortTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Polls every 100 ms until the number of finished origins reaches the list size;
                // with an empty list it returns at once.
                while (origins.size() > finishedPingCount) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                LogHelper.writeLog(TAG, "origins.size() == isFinishCnt, " + origins.size() + " <= " + finishedPingCount);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                try {
                    // Sorts by average ping in ascending order and takes the first. For averages
                    // of 45, 120 and 999, the 45 ms origin is chosen.
                    Collections.sort(origins, new OriginPingComparator());
                    Origin[] buffer = origins.toArray(new Origin[origins.size()]);
                    for (Origin o : buffer) {
                        LogHelper.writeLog(TAG, "buffer " + "서버:" + o.getName() + ", 평균 값:" + o.getAvgPing());
                    }

                    Origin origin = buffer[0]; //Best Ping
                    LiveCategoryActivity.this.origin = origin;

                    TextView tvOrigin = (TextView) findViewById(R.id.tvOrigin);
                    tvOrigin.setText(origin.getName());
                    // Only an origin under 300 ms is accepted. If every ping timed out at 999, the
                    // error text is shown. An empty list throws on buffer[0] and reaches the catch
                    // below.
                    if (origin.getAvgPing() < 300) {
                        findViewById(R.id.btnInitServer).setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);

                        originReady = true;
                        configureVideo();
                    } else {
                        ((Button) findViewById(R.id.btnInitServer)).setText("Internet to connection not established");
                    }

                } catch (Exception ex) {
                    ((Button) findViewById(R.id.btnInitServer)).setText("Internet to connection not established");
                    LogHelper.writeLogError(TAG, ex.getMessage());
                }
            }
        };
        sortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Measures one origin with three ICMP pings from the system ping binary and stores the average
     * under syncLock.
     */
    private class PingThread extends Thread {
        Origin origin;

        PingThread(Origin origin) {
            this.origin = origin;
        }

        public void run() {
            super.run();

            double avgTime = 0;
            int okCount = 0;
            long startTime = System.currentTimeMillis();
            try {
                // Keeps the start time as a double for the fallback when no reply can be parsed.
                double okCount2 = startTime;
                // host passed as a single argument so it cannot add extra options
                String[] command = {"/system/bin/ping", "-c", "3", String.valueOf(origin.getPing())};
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    try {
                        String target = "time=";
                        // Takes the text from the last "time=" up to the last "ms" and strips the
                        // label. "...ttl=57 time=23.4 ms" gives "23.4". Lines without these
                        // markers throw and are skipped.
                        String data = inputLine.substring(inputLine.lastIndexOf(target), inputLine.lastIndexOf("ms")).trim().replace(target, "");
                        double result = Double.parseDouble(data);
                        okCount++;
                        avgTime = avgTime + result;
                    } catch (Exception ex) {

                    }
                }
                reader.close();

                // Averages the parsed replies: 20, 30 and 40 ms give 30. Without any parsed reply,
                // the elapsed milliseconds are used instead.
                if (okCount > 0) {
                    avgTime = (avgTime / (double) okCount);
                } else {
                    avgTime = System.currentTimeMillis() - okCount2;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Checked under the lock so a ping that finishes after the 2.5 s timeout neither
            // overwrites the 999 nor counts the origin twice.
            synchronized (syncLock) {
                if (!origin.isFinish()) {
                    origin.setAvgPing(avgTime);
                    origin.setFinish(true);
                    finishedPingCount++;
                }
            }

            LogHelper.writeLog(TAG, "서버:" + origin.getName() + ", 평균 값:" + origin.getAvgPing());
        }
    }

    /**
     * Orders origins by ascending average ping. Collections.sort is stable, so origins with equal
     * averages keep the server's order.
     */
    private static class OriginPingComparator implements Comparator<Origin> {
        @Override
        public int compare(Origin arg0, Origin arg1) {
            return arg0.getAvgPing() < arg1.getAvgPing() ? -1 : arg0.getAvgPing() > arg1.getAvgPing() ? 1 : 0;
        }
    }
}
