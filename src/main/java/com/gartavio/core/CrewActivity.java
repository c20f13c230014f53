/*
 * Shows one crew, a HashTag passed as JSON in the intent, and finishes if none arrives. It loads
 * the owner's avatar, blurred background and name from ApiClient, and shows two tabs of product
 * thumbnails in a pager. The app bar offset listener works out which way the user last scrolled.
 * After 50 ms with no further mid-range movement it snaps the bar fully open or shut, and it hides
 * the record button while the bar is collapsed. Tabs and pager drive each other in both
 * directions. Each page fragment receives its first page from a delayed request and later pages
 * through its loadMore listener.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.layout.GartavioViewPager;
import gartavio.library.layout.hashtag.views.HashTagView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.child.ProductThumbFragment;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AppBarStateChangeListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class CrewActivity extends AbstractBaseActivity implements View.OnClickListener {
    /**
     * Intent extra key. Its value must be a HashTag serialized as JSON, which onCreate parses with
     * the Gson built by StringUtils.
     */
    public static final String TAG_CREW = "crew";

    /**
     * Set only in onCreate. The API callbacks, the pager adapter and the click handler all read it
     * after onCreate has already finished the activity when it stayed null.
     */
    private HashTag crew;

    private ImageButton btnRecord;
    private GartavioViewPager viewPager;

    private AppBarLayout appBar;
    /**
     * Absolute app bar offset from the previous mid-range callback, used to find the scroll
     * direction. For example, with 40 here and a new offset of 55 the bar is moving toward
     * collapsed.
     */
    private int lastOffset = 0;
    /**
     * Starts as IDLE, so repeatRunnable does nothing until a mid-range scroll has set a direction.
     */
    private AppBarStateChangeListener.State scrollState = AppBarStateChangeListener.State.IDLE;
    /**
     * Created while the activity is constructed on the main thread, so the posted snap runs on the
     * UI thread.
     */
    private Handler handler = new Handler();

    // Finishes the app bar scroll in the direction it was last moving
    final Runnable repeatRunnable = new Runnable() {
        public void run() {
            LogHelper.writeLogError("CrewActivity", "repeatAction " + String.valueOf(scrollState));
            switch (scrollState) {
                case EXPANDED:
                    appBar.setExpanded(true, true);
                    break;
                case COLLAPSED:
                    appBar.setExpanded(false, true);
                    break;
                case IDLE:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crew);

        getSupportActionBar().hide();

        if (getIntent() != null) {
            String data = getIntent().getStringExtra(TAG_CREW);
            // A missing or blank extra leaves crew null. Malformed JSON makes Gson's fromJson
            // throw.
            if (!StringUtils.IsNullOrWhiteSpace(data)) {
                Gson gson = StringUtils.CreateGsonBuilder();
                crew = gson.fromJson(data, HashTag.class);
            }
        }

        // finish() does not return from onCreate, so the else branch is what keeps the setup below
        // from running without a crew.
        if (crew == null) {
            finish();
        } else {
            appBar = (AppBarLayout) findViewById(R.id.appBar);
            appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
                @Override
                public void offsetChanged(AppBarLayout appBarLayout, State state, int verticalOffset) {
                    // The AppBarLayout offset is 0 when fully expanded and falls to minus the
                    // total scroll range when fully collapsed. The absolute value is therefore the
                    // distance scrolled, from 0 to the range.
                    int dx = Math.abs(verticalOffset);
                    // At either end the bar has already settled. No snap is scheduled and
                    // lastOffset keeps its previous value.
                    if (dx == 0 || dx == appBar.getTotalScrollRange())
                        return;

                    // An equal offset leaves the previous direction unchanged.
                    if (dx > lastOffset) {
                        scrollState = State.COLLAPSED;
                    } else if (dx < lastOffset) {
                        scrollState = State.EXPANDED;
                    }

                    // Removing before re-posting debounces the snap. It runs only 50 ms after the
                    // last mid-range offset, so it never fights a drag that is still moving.
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, 50);

                    lastOffset = dx;
                }

                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    LogHelper.writeLog("CrewActivity", "state " + state.toString() + " scroll " + appBarLayout.getTotalScrollRange());

                    // Any non-IDLE state cancels a pending snap. An IDLE state leaves it queued.
                    if (state != State.IDLE) {
                        handler.removeCallbacks(repeatRunnable);
                    }

                    switch (state) {
                        case COLLAPSED:
                            // When collapsed, the record button slides 100 dp down and fades out.
                            // Every other state brings it back to its place at full opacity.
                            btnRecord.animate().setDuration(200).withLayer().translationY(StringUtils.DpToPixel(CrewActivity.this, 100)).alpha(0.0f);
                            break;
                        default:
                            btnRecord.animate().setDuration(200).translationY(0.0f).alpha(1.0f);
                            break;
                    }
                }
            });

            setupToolbar(crew.getName(getApplicationContext()));
            findViewById(R.id.toolbarTitle).setSelected(true);

            btnRecord = (ImageButton) findViewById(R.id.ibRecord);
            btnRecord.setOnClickListener(this);
            findViewById(R.id.ivLine).setBackgroundResource(R.color.line_color);
            findViewById(R.id.tvTitle).setOnClickListener(this);

            HashTagView hashTagView = (HashTagView) findViewById(R.id.tvDescription);
            hashTagView.setText(crew.description);

            // Fetches the crew owner by filter_id. Only success hides the loading overlay; failure
            // finishes the activity.
            ApiClient.instance().getCrewInfo(crew.filter_id, new ApiCallback<HashTag>() {
                @Override
                public void Success(HashTag data, Response response) {
                    // Converts 80 dp to pixels and uses it as both the width and height of the
                    // avatar request.
                    int size = StringUtils.DpToPixel(getApplicationContext(), 80);

                    ImageLoader.setUserImage((CircleImageView) findViewById(R.id.ivUser), ConfigHelper.getUserImageById(data.customer_id), R.drawable.ic_img_signin_defaultavatar, size, size);
                    ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
                    // The blurred background is sized to the collapsing toolbar's measured height.
                    // That height is 0 if the toolbar has not been measured yet.
                    ivBackground.getLayoutParams().height = findViewById(R.id.collapsing_toolbar).getMeasuredHeight();
                    ImageLoader.setBlurImage(ivBackground, ConfigHelper.getUserImageById(data.customer_id), 25);
                    ((TextView) findViewById(R.id.tvTitle)).setText(data.firstname);

                    findViewById(R.id.rlLoading).setVisibility(View.INVISIBLE);
                    findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);// 프로그레스
                }

                @Override
                public void Failure(ApiError error) {
                    finish();
                }
            });

            // Both tab views inflate the same layout and differ only in their label string.
            RelativeLayout tvTab1 = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_item_profile, null);
            ((TextView) tvTab1.findViewById(R.id.tvText)).setText(getString(R.string.tab_item_profile_hot));
            RelativeLayout tvTab2 = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_item_profile, null);
            ((TextView) tvTab2.findViewById(R.id.tvText)).setText(getString(R.string.tab_item_profile_new));

            // Initializing TabLayout and setting labels for each tab
            final TabLayout tabs =
                    (TabLayout) findViewById(R.id.tabs);
            tabs.addTab(tabs.newTab().setCustomView(tvTab1));
            tabs.addTab(tabs.newTab().setCustomView(tvTab2));

            tabs.setTabGravity(TabLayout.GRAVITY_FILL);
            tabs.setTabMode(TabLayout.MODE_FIXED);

            // Handles the tab-to-pager direction. The TabLayoutOnPageChangeListener added to the
            // pager handles pager-to-tab.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tabs.getSelectedTabPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Creating the pager adapter
            CrewPagerAdapter crewPagerAdapter = new CrewPagerAdapter(getSupportFragmentManager(), 2);
            viewPager = (GartavioViewPager) findViewById(R.id.vpProduct);

            // The count of 2 passed to the adapter must match the two cases in getItem and the two
            // tabs added above.
            viewPager.setAdapter(crewPagerAdapter);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibRecord: {
                // The crew reaches RecordReadyActivity through a static field on RecordModel, not
                // the intent. This activity's onActivityResult only calls super, so the result is
                // not acted on here.
                RecordModel.tempCrew = crew;
                Intent i = new Intent(this, RecordReadyActivity.class);
                startActivityForResult(i, ActivityType.RecordReady.getValue());
                break;
            }
            case R.id.tvTitle: {
                // Opens the owner's info dialog for crew.customer_id. Its follow and unfollow
                // callbacks do nothing.
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(crew.customer_id, null);
                dialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
                    @Override
                    public void follow(String name) {

                    }

                    @Override
                    public void unfollow() {

                    }
                });

                dialog.show(getFragmentManager(), null);
                break;
            }
        }
    }

    /**
     * Each getItem call builds a new fragment with an empty list, then schedules its first fetch.
     * It also attaches a loadMore listener that fetches any later page by number, 18 items per
     * page.
     */
    private class CrewPagerAdapter extends FragmentStatePagerAdapter {
        int tabCount;

        public CrewPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);

            this.tabCount = tabCount;
        }

        @Override
        public ProductThumbFragment getItem(int position) {
            // Stays null for positions other than 0 and 1. getCount keeps the pager within that
            // range.
            ProductThumbFragment f = null;
            switch (position) {
                case 0: {
                    List<Product> myProduct = new ArrayList<>();
                    final ProductThumbFragment myVideoFragment = ProductThumbFragment.newInstance(myProduct);

                    // Posting through btnRecord runs the first-page request on the UI thread after
                    // this fragment has been returned. It uses a 50 ms delay, against 300 ms for
                    // the second tab, which staggers the two requests.
                    btnRecord.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiClient.instance().getCrewInfoTop(crew.filter_id, 18, 1, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> data, Response response) {
                                    // The first page's results and failures reach the fragment
                                    // through notifyDataSet and noData.
                                    myVideoFragment.notifyDataSet(data);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    myVideoFragment.noData();
                                }
                            });
                        }
                    }, 50);

                    // The fragment supplies the page number. Each later page is sent to the same
                    // notifyDataSet and noData as the first one.
                    myVideoFragment.setListener(new ProductThumbFragment.ThumbLoadListener() {
                        @Override
                        public void loadMore(int page) {
                            ApiClient.instance().getCrewInfoTop(crew.filter_id, 18, page, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> data, Response response) {
                                    myVideoFragment.notifyDataSet(data);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    myVideoFragment.noData();
                                }
                            });
                        }
                    });
                    f = myVideoFragment;
                    break;
                }
                case 1: {
                    List<Product> likeProduct = new ArrayList<>();
                    final ProductThumbFragment likeVideoFragment = ProductThumbFragment.newInstance(likeProduct);
                    btnRecord.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The second tab uses getCrewInfoNew where the first uses
                            // getCrewInfoTop. Otherwise the paging arguments and callbacks are the
                            // same.
                            ApiClient.instance().getCrewInfoNew(crew.filter_id, 18, 1, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> data, Response response) {
                                    likeVideoFragment.notifyDataSet(data);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    likeVideoFragment.noData();
                                }
                            });
                        }
                    }, 300);

                    likeVideoFragment.setListener(new ProductThumbFragment.ThumbLoadListener() {
                        @Override
                        public void loadMore(int page) {
                            ApiClient.instance().getCrewInfoNew(crew.filter_id, 18, page, new ApiCallback<List<Product>>() {
                                @Override
                                public void Success(List<Product> data, Response response) {
                                    likeVideoFragment.notifyDataSet(data);
                                }

                                @Override
                                public void Failure(ApiError error) {
                                    likeVideoFragment.noData();
                                }
                            });
                        }
                    });
                    f = likeVideoFragment;
                    break;
                }
            }

            return f;
        }

        @Override
        public int getCount() {
            // Returns the count given at construction, 2 here.
            return tabCount;
        }
    }
}
