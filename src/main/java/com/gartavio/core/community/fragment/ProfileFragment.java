/*
 * Shows one customer's profile: a collapsing header with avatar, blurred background, name, id, sex
 * and counters, above a two-tab pager of thumbnail grids for that customer's videos and liked
 * videos. The Login object given to newInstance is shared state for everything here:
 * pull-to-refresh copies server fields into it, follow clicks and follow broadcasts change its
 * follow flag and counts, and bindProfile and updateFollowState redraw the views from it. editType
 * picks the mode: EDIT shows edit, invite and setting buttons and opens the bean and diamond
 * screens, while SELECT shows follow and more buttons, a back toolbar and a title in the collapsed
 * bar. The pager adapter creates each thumbnail fragment and starts its first-page load, and
 * refresh reloads only the tab on screen. newInstance and removePaddingBottom must run before
 * onCreateView so their fields are set when the views are built.
 */
package com.gartavio.core.community.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.GartavioViewPager;

import com.gartavio.core.ImagesActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.community.activity.AccountEditActivity;
import com.gartavio.core.community.activity.BeanActivity;
import com.gartavio.core.community.activity.DiamondActivity;
import com.gartavio.core.community.activity.FansActivity;
import com.gartavio.core.community.activity.FollowingActivity;
import com.gartavio.core.community.activity.SettingActivity;
import com.gartavio.core.community.fragment.child.ProductThumbFragment;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.AppBarStateChangeListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Implements View.OnClickListener so a single onClick switch on the view id handles every header
 * button and counter row registered in onCreateView.
 */
public class ProfileFragment extends CommunityBaseFragment implements View.OnClickListener {
    private SwipeRefreshLayout refreshLayout;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;

    private ImageView backgroundView;
    private CircleImageView avatarView;
    private Button editButton;
    private ImageButton inviteButton;
    private ImageButton settingButton;
    private Button barFollowButton;
    private Button followButton;
    private ImageButton moreButton;
    private TextView nameText;
    private TextView customerIdText;
    private TextView levelText;
    private TextView sexText;
    private LinearLayout followingLayout;
    private TextView followingText;
    private LinearLayout fansLayout;
    private TextView fansText;
    private LinearLayout beansLayout;
    private TextView beansText;
    private LinearLayout diamondLayout;
    private TextView diamondText;

    private TabLayout tabLayout;
    private GartavioViewPager productPager;

    /**
     * The profile being shown. Only newInstance and refreshCustomer set it, and no handler checks
     * it for null, so it must be set before the view is created.
     */
    private Login login;
    /**
     * Counts taps on the debug label; the server switch in onClick fires when it equals 10.
     */
    private int debugTapCount = 0;
    /**
     * Defaults to EDIT when the fragment is built without newInstance.
     */
    private EditType editType = EditType.EDIT;
    /**
     * Read once in onCreateView; removePaddingBottom clears it.
     */
    private boolean needsBottomPadding = true;
    /**
     * Cleared when the avatar image fails to load, which stops SELECT-mode avatar taps from
     * opening the image viewer.
     */
    private boolean imageEnabled = true;
    /**
     * Absolute app bar offset from the previous offsetChanged call, used to tell scroll direction.
     */
    private int lastOffset = 0;
    /**
     * Direction of the last app bar movement, written by offsetChanged and read by stateRepeater
     * to decide which way to snap.
     */
    private AppBarStateChangeListener.State appBarState = AppBarStateChangeListener.State.IDLE;
    /**
     * Both thumbnail fragments stay null until the pager adapter's getItem creates them.
     */
    private ProductThumbFragment videoFragment;
    private ProductThumbFragment likeFragment;
    /**
     * These list instances are passed to ProductThumbFragment.newInstance. Refresh clears them
     * here, and activate prepends to videoProducts before notifying the fragment.
     */
    private List<Product> videoProducts = new ArrayList<>();
    private List<Product> likeProducts = new ArrayList<>();

    /**
     * The fields are set directly instead of through an arguments Bundle, so this factory is the
     * only path that sets login and editType.
     */
    public static ProfileFragment newInstance(Login customer, EditType editType) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.login = customer;
        fragment.editType = editType;
        return fragment;
    }

    /**
     * Created with the looper of the thread that builds the fragment. It carries the delayed
     * stateRepeater posts.
     */
    private Handler handler = new Handler();
    /**
     * Snaps the app bar fully open or fully shut in the last direction of travel. Every
     * intermediate offset change removes and reposts it with a 50 ms delay, so it runs only after
     * scrolling pauses for 50 ms. For example, offsets 40 then 80 record COLLAPSED, and the bar is
     * then collapsed with animation.
     */
    final Runnable stateRepeater = new Runnable() {
        @Override
        public void run() {
            LogHelper.writeLogError("AccountNewFragment", "repeatAction " + appBarState);

            switch (appBarState) {
                case COLLAPSED:
                    appBarLayout.setExpanded(false, true);
                    break;
                case EXPANDED:
                    appBarLayout.setExpanded(true, true);
                    break;
                case IDLE:
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the follow button and counters in sync with follow changes made elsewhere. onReceive
     * only defers to the superclass; the result handling is in onFollowResult.
     */
    FollowBroadcastReceiver followReceiver = new FollowBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        protected void onFollowResult(CustomerFollow networkResult) {
            LogHelper.writeLog("AccountNewFragment", "onReceive");
            // A follow result applies only when its vendor and customer ids both match this
            // profile. Its new follow id is stored so a later unfollow click can send it.
            if (networkResult.isResultFollow) {
                String vendorId = networkResult.requestVendorId;
                String customerId = networkResult.requestCustomerId;
                String followId = networkResult.resultFollowId;
                // vendor_id is null-checked because a profile may have no vendor; customer_id is
                // assumed non-null.
                if (login.vendor_id != null && login.vendor_id.equals(vendorId) && login.customer_id.equals(customerId)) {
                    login.isFollow = true;
                    login.vendor_follow_id = followId;
                }
            } else if (!networkResult.isResultFollow) {
                String followId = networkResult.requestFollowId;
                if (login.vendor_follow_id != null && login.vendor_follow_id.equals(followId)) {
                    login.isFollow = false;
                    login.vendor_follow_id = "";
                }
            }

            // Counts from the broadcast replace the shown ones only in EDIT mode. In SELECT mode a
            // broadcast can change only the follow flag.
            if (editType == EditType.EDIT) {
                login.followCnt = networkResult.followCnt;
                login.fanCnt = networkResult.fanCnt;
            }

            // Runs even when no id matched, so the buttons are redrawn from whatever login
            // currently holds.
            updateFollowState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered against the activity for the fragment's whole lifetime; onDestroy unregisters
        // it with the same receiver instance.
        getActivity().registerReceiver(followReceiver, new IntentFilter("ACTION_FOLLOW_BROADCAST_RECEIVER"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_community_new_account, container, false);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        // A refresh runs two independent jobs: a customer-info reload and a reload of the visible
        // tab only. The spinner stops in the info call's Finish, whatever the result.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ApiClient.instance().getCustomerInfo(login.customer_id, new ApiCallback<Login>() {
                    @Override
                    public void Success(Login result, Response response) {
                        // Fields are copied one by one into the existing object, not replaced, so
                        // customer_id and any field not listed keep their values. The receiver and
                        // click handlers keep using the same object.
                        login.firstname = result.firstname;
                        login.lastname = result.lastname;
                        login.level = result.level;
                        login.level_color = result.level_color;
                        login.bean = result.bean;
                        login.bean_unit = result.bean_unit;
                        login.diamond = result.diamond;
                        login.diamond_unit = result.diamond_unit;
                        login.followCnt = result.followCnt;
                        login.fanCnt = result.fanCnt;
                        login.birthday = result.birthday;
                        login.sex = result.sex;
                        login.vendor_use = result.vendor_use;
                        login.vendor_id = result.vendor_id;
                        login.vendor_live = result.vendor_live;
                        login.image = result.image;
                        login.country_image = result.country_image;

                        login.vendor_follow_id = result.vendor_follow_id;
                        login.isFollow = result.isFollow;

                        bindProfile();
                    }

                    @Override
                    public void Failure(ApiCallback.ApiError error) {
                    }

                    @Override
                    public void Finish(boolean success) {
                        refreshLayout.setRefreshing(false);
                    }
                });

                // Position 0 is the video tab and 1 the like tab. The tab not on screen keeps its
                // items, and clearing both the list and the fragment makes the reload start from
                // an empty grid.
                if (productPager.getCurrentItem() == 0) {
                    videoProducts.clear();
                    videoFragment.clear();
                    loadVideos();
                }
                if (productPager.getCurrentItem() == 1) {
                    likeProducts.clear();
                    likeFragment.clear();
                    loadLikeVideos();
                }
            }
        });

        coordinatorLayout = (CoordinatorLayout) root.findViewById(R.id.clRoot);

        // Drops all root padding, not just the bottom, when removePaddingBottom was called before
        // the view was created.
        if (!needsBottomPadding) {
            coordinatorLayout.setPadding(0, 0, 0, 0);
        }

        collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.collapsing_toolbar);

        appBarLayout = (AppBarLayout) root.findViewById(R.id.appBar);
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void offsetChanged(AppBarLayout appBarLayout, State state, int verticalOffset) {
                // verticalOffset is zero or negative, so its absolute value runs from 0 (expanded)
                // to getTotalScrollRange() (collapsed).
                int offset = Math.abs(verticalOffset);
                // Only partway positions count; reaching either end schedules no snap. With a
                // range of 300, going from 120 to 150 records COLLAPSED, and going from 150 to 130
                // records EXPANDED.
                if (offset != 0 && offset != ProfileFragment.this.appBarLayout.getTotalScrollRange()) {
                    // An unchanged offset keeps the previous direction but still restarts the 50
                    // ms timer.
                    if (offset > lastOffset) {
                        appBarState = State.COLLAPSED;
                    } else if (offset < lastOffset) {
                        appBarState = State.EXPANDED;
                    }

                    handler.removeCallbacks(stateRepeater);
                    handler.postDelayed(stateRepeater, 50);

                    lastOffset = offset;
                }
            }

            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                LogHelper.writeLog("AccountNewFragment", "state " + state.toString() + " scroll " + appBarLayout.getTotalScrollRange());

                // Swipe-to-refresh works only when the bar is fully expanded, so a pull gesture
                // cannot start a refresh while the header is collapsed. On IDLE any pending snap
                // is cancelled.
                switch (state) {
                    case COLLAPSED:
                        refreshLayout.setEnabled(false);
                        break;
                    case EXPANDED:
                        refreshLayout.setEnabled(true);
                        break;
                    case IDLE:
                    default:
                        handler.removeCallbacks(stateRepeater);
                        break;
                }

                // In SELECT mode the collapsed bar shows the name and the bar follow button, and
                // the expanded bar hides both. The title is set to a single space rather than an
                // empty string. A GONE button marks the viewer's own profile (set in bindProfile)
                // and is left hidden.
                if (editType == EditType.SELECT) {
                    switch (state) {
                        case COLLAPSED:
                            if (barFollowButton.getVisibility() != View.GONE)
                                barFollowButton.setVisibility(View.VISIBLE);
                            collapsingToolbar.setTitle(login.firstname);
                            break;
                        case EXPANDED:
                            if (barFollowButton.getVisibility() != View.GONE)
                                barFollowButton.setVisibility(View.INVISIBLE);
                            collapsingToolbar.setTitle(" ");
                            break;
                        case IDLE:
                        default:
                            break;
                    }
                }


            }
        });

        backgroundView = (ImageView) root.findViewById(R.id.ivBackground);
        avatarView = (CircleImageView) root.findViewById(R.id.ivUser);
        avatarView.setOnClickListener(this);
        editButton = (Button) root.findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this);
        inviteButton = (ImageButton) root.findViewById(R.id.btnInvite);
        inviteButton.setOnClickListener(this);
        settingButton = (ImageButton) root.findViewById(R.id.btnSetting);
        settingButton.setOnClickListener(this);
        barFollowButton = (Button) root.findViewById(R.id.barFollow);
        barFollowButton.setOnClickListener(this);
        followButton = (Button) root.findViewById(R.id.btnFollow);
        followButton.setOnClickListener(this);
        moreButton = (ImageButton) root.findViewById(R.id.ibMore);
        moreButton.setOnClickListener(this);
        nameText = (TextView) root.findViewById(R.id.tvName);
        customerIdText = (TextView) root.findViewById(R.id.tvCustomerId);
        levelText = (TextView) root.findViewById(R.id.tvLevel);
        sexText = (TextView) root.findViewById(R.id.tvSex);
        followingLayout = (LinearLayout) root.findViewById(R.id.llFollowing);
        followingLayout.setOnClickListener(this);
        followingText = (TextView) root.findViewById(R.id.tvFollowing);
        fansLayout = (LinearLayout) root.findViewById(R.id.llFans);
        fansLayout.setOnClickListener(this);
        fansText = (TextView) root.findViewById(R.id.tvFans);
        beansLayout = (LinearLayout) root.findViewById(R.id.llBeans);
        beansLayout.setOnClickListener(this);
        beansText = (TextView) root.findViewById(R.id.tvBeans);
        diamondLayout = (LinearLayout) root.findViewById(R.id.llDiamond);
        diamondLayout.setOnClickListener(this);
        diamondText = (TextView) root.findViewById(R.id.tvDiamond);


        // The tab views are inflated without a parent and labelled from resources. Their order
        // must match the adapter positions: 0 for videos, 1 for likes.
        RelativeLayout tab1 = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_item_profile, null);
        TextView text1 = (TextView) tab1.findViewById(R.id.tvText);
        text1.setText(getString(R.string.tab_item_profile_video));
        RelativeLayout tab2 = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_item_profile, null);
        TextView text2 = (TextView) tab2.findViewById(R.id.tvText);
        text2.setText(getString(R.string.tab_item_profile_like));

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab1));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab2));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Selecting a tab moves the pager; the TabLayoutOnPageChangeListener added below keeps the
        // tabs in step when the pager is swiped.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                productPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // tabCount 2 limits getItem to positions 0 and 1.
        ProductPagerAdapter adapter = new ProductPagerAdapter(getChildFragmentManager(), 2);
        productPager = (GartavioViewPager) root.findViewById(R.id.vpProduct);
        productPager.setAdapter(adapter);
        productPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Swipe-to-refresh is turned off while the pager moves sideways and back on once a page is
        // selected, whatever the app bar state is at that moment.
        productPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onPageSelected(int position) {
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The label starts empty and reads "DEBUG" only when the debug flag is set; tapping it
        // feeds the counter in onClick.
        TextView debugText = (TextView) root.findViewById(R.id.tvDebug);
        debugText.setOnClickListener(this);
        debugText.setText("");
        if (ConfigHelper.getDebug(getActivity()))
            debugText.setText("DEBUG");

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        // Runs last so every view field used by bindProfile and updateFollowState is already
        // assigned.
        bindProfile();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(followReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.barFollow:
            case R.id.btnFollow:
                // Optimistic toggle: the flag flips and the buttons redraw before the request, and
                // a failure flips them back. Unfollow sends vendor_follow_id; follow sends vendor
                // and customer ids. The follow call's String result is not read here, so the new
                // follow id reaches login only through the follow broadcast handler.
                if (login.isFollow) {
                    login.isFollow = false;
                    updateFollowState();
                    ApiClient.instance().setCustomerUnFollow(login.vendor_follow_id, new ApiCallback<Void>() {
                        @Override
                        public void Failure(ApiError error) {
                            login.isFollow = true;
                            updateFollowState();
                        }
                    });
                } else {
                    VendorFollow follow = new VendorFollow();
                    follow.vendor_id = login.vendor_id;
                    follow.customer_id = login.customer_id;
                    login.isFollow = true;
                    updateFollowState();
                    ApiClient.instance().setCustomerFollow(follow, new ApiCallback<String>() {
                        @Override
                        public void Failure(ApiError error) {
                            login.isFollow = false;
                            updateFollowState();
                        }
                    });
                }
                break;
            case R.id.btnEdit:
            case R.id.ivUser:
                // In EDIT mode the avatar and edit button open the account editor, with the result
                // going to the activity. Otherwise they open the image viewer, unless the avatar
                // failed to load.
                if (editType == EditType.EDIT) {
                    Intent accountEdit = new Intent(getActivity(), AccountEditActivity.class);
                    getActivity().startActivityForResult(accountEdit, ActivityType.AccountEdit.getValue());
                } else {
                    if (imageEnabled) {
                        ArrayList<String> tmp = new ArrayList<>();
                        tmp.add(login.image);

                        Intent intent = new Intent(getActivity(), ImagesActivity.class);
                        // The viewer gets a one-item list holding login.image, with start index 0
                        // under both key spellings.
                        intent.putExtra("Index", 0);
                        intent.putExtra("INDEX", 0);
                        intent.putExtra("Photo", tmp);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.btnInvite:
                // Invite shares a plain-text message through a system chooser. The result goes to
                // the activity under the Outer_Invite code.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fragment_invite_message));
                Intent chooser = Intent.createChooser(emailIntent, getString(R.string.fragment_invite_title));
                getActivity().startActivityForResult(chooser, ActivityType.Outer_Invite.getValue());
                break;
            case R.id.btnSetting:
                Intent setting = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivityForResult(setting, ActivityType.Setting.getValue());
                break;
            case R.id.ibMore:
                // The menu items come from ReportRepository for this customer. Any item leads to
                // the same confirmation, because which is not used. Confirming sends setBlock with
                // vendor_id and an empty string, and the progress dialog closes in Finish whether
                // the call succeeds or fails.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(ReportRepository.getInstance().getBlocks(getActivity(), login.customer_id), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmDialog blockDialog = new ConfirmDialog(getActivity());
                        blockDialog.show(getString(R.string.dialog_block_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                        blockDialog.setConfirmListener(new ConfirmListenerAdapter() {
                            @Override
                            public void confirm() {
                                final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getActivity().getText(R.string.progress_Wait), true);
                                ApiClient.instance().setBlock(login.vendor_id, "", new ApiCallback<Void>() {
                                    @Override
                                    public void Finish(boolean success) {
                                        processDialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                });
                builder.show();
                break;
            // The following and fans lists are started from the fragment, not the activity, so
            // their results come back to this fragment. Each list is keyed by the shown customer's
            // id.
            case R.id.llFollowing: {
                Intent followingIntent = new Intent(getActivity(), FollowingActivity.class);
                followingIntent.putExtra("customer_id", login.customer_id);
                startActivityForResult(followingIntent, ActivityType.Following.getValue());
                break;
            }
            case R.id.llFans: {
                Intent fansIntent = new Intent(getActivity(), FansActivity.class);
                fansIntent.putExtra("customer_id", login.customer_id);
                startActivityForResult(fansIntent, ActivityType.Fans.getValue());
                break;
            }
            // Beans and diamonds open only in EDIT mode; in SELECT mode the tap does nothing.
            case R.id.llBeans: {
                if (editType == EditType.EDIT) {
                    Intent incomeIntent = new Intent(getActivity(), BeanActivity.class);
                    startActivityForResult(incomeIntent, ActivityType.Income.getValue());
                }
                break;
            }
            case R.id.llDiamond: {
                if (editType == EditType.EDIT) {
                    Intent diamondIntent = new Intent(getActivity(), DiamondActivity.class);
                    startActivityForResult(diamondIntent, ActivityType.Diamond.getValue());
                }
                break;
            }
            case R.id.tvDebug:
                // Taps count only while LogHelper.DEBUG() is true.
                if (LogHelper.DEBUG())
                    this.debugTapCount++;

                // On exactly the tenth counted tap, the debug flag is inverted, the shop address
                // is cleared and the app restarts. The toast shows the new flag value.
                if (debugTapCount == 10) {
                    boolean debug = !ConfigHelper.getDebug(getActivity());
                    Toast.makeText(getActivity(), "The server is changed. (" + debug + ")", Toast.LENGTH_LONG).show();
                    ConfigHelper.setShopAddress(getActivity(), "");
                    ConfigHelper.setDebug(getActivity(), debug);
                    //restart
                    StringUtils.restart(getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void activate() {
        super.activate();
        if (videoFragment != null && editType == EditType.EDIT) {
            Product activityStory = ConfigHelper.getStory(getContext());
            if (activityStory != null) {
                boolean isNew = true;
                if (videoProducts.isEmpty()) {
                    isNew = true;
                } else {
                    isNew = !activityStory.id.equals(videoProducts.get(0).id);
                }

                if (isNew) {
                    videoProducts.add(0, activityStory);
                    videoFragment.notifyDataSetChanged();
                }
            }
        }
    }

    public void removePaddingBottom() {
        // Takes effect only if called before onCreateView, which reads the flag once.
        this.needsBottomPadding = false;
    }


    /**
     * Redraws the whole header from login. It is called when the view is created, after a refresh,
     * and from refreshCustomer.
     */
    private void bindProfile() {
        // The avatar is requested at 80 dp converted to pixels for both width and height.
        int avatarSize = StringUtils.DpToPixel(getActivity(), 80);
        ImageLoader.setUserImage(avatarView, login.image, R.drawable.ic_img_signin_defaultavatar, avatarSize, avatarSize, new ImageLoader.ImageLoadingListener() {
            @Override
            public void finish() {

            }

            @Override
            public void error() {
                // After a failed avatar load, the viewer tap is disabled and the background
                // becomes the blurred default image. The swap is posted to backgroundView, so it
                // runs on the UI thread in a later message and clears the view before loading the
                // default.
                imageEnabled = false;
                backgroundView.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.clear(backgroundView);
                        ImageLoader.setBlurImage(backgroundView, R.drawable.ic_img_signin_background, 25);
                    }
                });
            }
        });
        // The background is the same user image, blurred with radius 25.
        ImageLoader.setBlurImage(backgroundView, login.image, 25);

        // SELECT mode swaps the owner buttons for follow and more, and shows a toolbar whose
        // tinted back icon calls onBackEvent.
        if (editType == EditType.SELECT) {
            this.editButton.setVisibility(View.GONE);
            this.inviteButton.setVisibility(View.GONE);
            this.settingButton.setVisibility(View.GONE);
            this.followButton.setVisibility(View.VISIBLE);
            this.moreButton.setVisibility(View.VISIBLE);

            toolbar.setVisibility(View.VISIBLE);
            Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_back_24dp));
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.theme_font_color));
            toolbar.setNavigationIcon(drawable);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackEvent();
                }
            });

            // This local shadows the field, so this.login is the profile shown and login is the
            // signed-in user. On one's own profile, follow and more become invisible and barFollow
            // becomes GONE, which onStateChanged never overrides.
            Login login = ConfigHelper.getLogin(getContext());
            if (login.customer_id.equals(this.login.customer_id)) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.moreButton.setVisibility(View.INVISIBLE);
                this.barFollowButton.setVisibility(View.GONE);
            }
        }

        this.nameText.setText(login.firstname);
        this.customerIdText.setText(getString(R.string.fragment_community_new_account_id) + ": " + login.customer_id);

        // The level label is hidden in every mode.
        levelText.setVisibility(View.GONE);

        // sex 0 shows male, any positive value shows female, and a negative value hides the label.
        // For example, sex 1 shows the female string after the sex prefix.
        if (login.sex >= 0) {
            int sexStringId = login.sex == 0 ? R.string.fragment_community_new_account_sex_male : R.string.fragment_community_new_account_sex_female;
            this.sexText.setText(getString(R.string.fragment_community_new_account_sex) + ": " + getString(sexStringId));
        } else {
            sexText.setVisibility(View.INVISIBLE);
        }

        this.followingText.setText(login.followCnt);
        this.fansText.setText(login.fanCnt);
        this.beansText.setText(login.bean_unit);
        this.diamondText.setText(login.diamond_unit);

        // updateFollowState also sets the following and fan counters again.
        updateFollowState();
    }

    /**
     * Resets the fragment's paging, then after 50 ms requests page 1 with 18 items per page. A
     * failure shows the fragment's no-data state.
     */
    private void loadVideos() {
        this.videoFragment.pageClear();

        coordinatorLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiClient.instance().getCustomerVideo(login.customer_id, 18, 1, new ApiCallback<List<Product>>() {
                    @Override
                    public void Success(List<Product> result, Response response) {
                        videoFragment.notifyDataSet(result);
                    }

                    @Override
                    public void Failure(ApiError error) {
                        videoFragment.noData();
                    }
                });
            }
        }, 50);
    }

    /**
     * The same as loadVideos for liked videos, but delayed by 150 ms. getItem can call both loads
     * close together.
     */
    private void loadLikeVideos() {
        this.likeFragment.pageClear();

        coordinatorLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiClient.instance().getCustomerLikeVideo(login.customer_id, 18, 1, new ApiCallback<List<Product>>() {
                    @Override
                    public void Success(List<Product> result, Response response) {
                        likeFragment.notifyDataSet(result);
                    }

                    @Override
                    public void Failure(ApiError error) {
                        likeFragment.noData();
                    }
                });
            }
        }, 150);
    }

    /**
     * Blanks both images first so the old picture does not stay up while the new one loads. Unlike
     * refresh, this replaces the login object itself, so later broadcasts and clicks use the new
     * one. The views must already exist.
     */
    public void refreshCustomer(Login login) {
        avatarView.setImageBitmap(null);
        backgroundView.setImageBitmap(null);
        this.login = login;
        bindProfile();
    }

    // Updates the follow buttons and the following/fan counters
    private void updateFollowState() {
        // Both follow buttons always get the same background and text; only the follow flag
        // chooses between the two pairs.
        if (login.isFollow) {
            barFollowButton.setBackgroundResource(R.drawable.bg_button_profile);
            barFollowButton.setText(getString(R.string.list_item_vendor_header_following));
            followButton.setBackgroundResource(R.drawable.bg_button_profile);
            followButton.setText(getString(R.string.list_item_vendor_header_following));
        } else {
            barFollowButton.setBackgroundResource(R.drawable.bg_button_profile_follow);
            barFollowButton.setText(getString(R.string.list_item_vendor_header_follow));
            followButton.setBackgroundResource(R.drawable.bg_button_profile_follow);
            followButton.setText(getString(R.string.list_item_vendor_header_follow));
        }
        followingText.setText(login.followCnt);
        fansText.setText(login.fanCnt);
    }

    /**
     * Each getItem call builds a new thumbnail fragment, stores it in the matching field, attaches
     * a paging listener and starts a fresh first-page load.
     */
    private class ProductPagerAdapter extends FragmentStatePagerAdapter {

        private int tabCount;

        ProductPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public ProductThumbFragment getItem(final int position) {
            switch (position) {
                case 0: {
                    videoFragment = ProductThumbFragment.newInstance(videoProducts);

                    ProductThumbFragment.ThumbLoadListener videoListener = new ProductThumbFragment.ThumbLoadListener() {
                        @Override
                        public void loadMore(int page) {
                            // Loads the requested page at 18 items per page from the same endpoint
                            // as loadVideos. A failure shows no data.
                            ApiClient.instance().getCustomerVideo(login.customer_id, 18, page, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> result, Response response) {
                                    videoFragment.notifyDataSet(result);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    videoFragment.noData();
                                }
                            });
                        }
                    };
                    videoFragment.setListener(videoListener);

                    loadVideos();

                    return videoFragment;
                }
                case 1: {
                    likeFragment = ProductThumbFragment.newInstance(likeProducts);

                    ProductThumbFragment.ThumbLoadListener likeListener = new ProductThumbFragment.ThumbLoadListener() {
                        @Override
                        public void loadMore(int page) {
                            // Liked-video paging works the same as video paging, with the same
                            // page size.
                            ApiClient.instance().getCustomerLikeVideo(login.customer_id, 18, page, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> result, Response response) {
                                    likeFragment.notifyDataSet(result);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    likeFragment.noData();
                                }
                            });
                        }
                    };
                    likeFragment.setListener(likeListener);

                    loadLikeVideos();

                    return likeFragment;
                }
                default:
                    // Unreachable while getCount returns 2, since the pager asks only for
                    // positions below the count.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
