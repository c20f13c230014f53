/*
 * Shows a community search screen: a RecyclerView of hashtags loaded page by page, whose header
 * holds a search entry, an auto-advancing endless banner carousel and a horizontal vendor strip.
 * Results arrive through ApiClient callbacks into the shared lists hashTags, vendors and banners.
 * The adapters read those lists directly, so each callback clears or appends and then notifies its
 * adapter. createHeaderView runs inside onCreateView before the hashtag adapter is built, and it
 * creates the handler that onResume, onPause and the touch listener later use to schedule
 * bannerRunnable.
 */
package com.gartavio.core.community.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.layout.EndlessScrollListener;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.CrewActivity;
import com.gartavio.core.MusicActivity;
import com.gartavio.core.SearchResultActivity;
import com.gartavio.core.WebViewActivity;
import com.gartavio.core.adapter.HashTagAdapter;
import com.gartavio.core.adapter.VendorAdapter2;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Banner;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommunitySearchFragment extends CommunityBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CommunityBaseFragment.CommunityFragmentListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessScrollListener endlessScrollListener;

    private RecyclerView vendorList;
    private VendorAdapter2 vendorAdapter;

    private Handler handler;
    private CirclePageIndicator pageIndicator;
    private ViewPager bannerPager;
    private LinearLayout searchLayout;

    private RecyclerView searchList;
    private HashTagAdapter hashTagAdapter;

    private List<VendorData> vendors = new ArrayList<>();
    private List<Banner> banners = new ArrayList<>();
    private List<HashTag> hashTags = new ArrayList<>();

    /**
     * currentPage is the hashtag page most recently requested. loading is set by loadHashTags and
     * cleared on success or refresh, so scroll events cannot start a second request while one is
     * pending.
     */
    private int currentPage = 1;
    private boolean loading = false;

    /**
     * On page 1 the list is emptied before appending, so a refresh replaces the hashtags instead
     * of stacking a second copy; later pages are appended after the existing items.
     */
    ApiCallback<List<HashTag>> hashTagCallback = new ApiCallback<List<HashTag>>() {
        @Override
        public void Success(List<HashTag> mHashTagLists, Response response) {
            if (currentPage == 1) {
                hashTags.clear();
                hashTagAdapter.notifyDataSetChanged();
            }
            hashTags.addAll(mHashTagLists);
            hashTagAdapter.notifyDataSetChanged();
            loading = false;
        }

        @Override
        public void Failure(ApiError error) {
            super.Failure(error);
        }

        @Override
        public void Finish(boolean success) {
            // The refresh spinner is stopped here rather than in Success, so it is stopped in
            // Finish whether or not Success ran.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Each success replaces the whole vendor strip; this request has no paging.
     */
    ApiCallback<List<VendorData>> vendorCallback = new ApiCallback<List<VendorData>>() {
        @Override
        public void Success(List<VendorData> vendors, Response response) {
            CommunitySearchFragment.this.vendors.clear();
            vendorAdapter.notifyDataSetChanged();

            CommunitySearchFragment.this.vendors.addAll(vendors);
            vendorAdapter.notifyDataSetChanged();
        }

        @Override
        public void Finish(boolean success) {

        }
    };

    /**
     * The name travels in the arguments bundle under "section_name", so it survives the fragment
     * being recreated by the system.
     */
    public static CommunitySearchFragment newInstance(String name) {
        CommunitySearchFragment fragment = new CommunitySearchFragment();
        Bundle args = new Bundle();
        args.putString("section_name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_community_search, container, false);
        // The header is built first because HashTagAdapter takes it as a constructor argument;
        // building it also creates the handler and starts the banner request.
        View headerView = createHeaderView(container);

        hashTagAdapter = new HashTagAdapter(getContext(), getActivity(), hashTags, headerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        searchList = (RecyclerView) rootView.findViewById(R.id.rvSearch);
        searchList.setAdapter(hashTagAdapter);
        searchList.setLayoutManager(layoutManager);

        // The listener supplies its own page counter; calls are dropped while loading is true, and
        // onRefresh resets the listener with clear().
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if (!loading) {
                    loadHashTags(current_page);
                }
            }
        };
        searchList.addOnScrollListener(endlessScrollListener);

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.apptheme_primary,
                R.color.apptheme_primary_dark,
                R.color.apptheme_primary);
        swipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list refreshes automatically only while nothing has been loaded, so returning to the
        // screen keeps the list already shown.
        if ((hashTags != null) && (hashTags.isEmpty())) {
            startRefreshing();
        }
        // Auto-advance resumes only with two or more banners; removing first keeps a second copy
        // of the runnable from being queued.
        if (banners.size() > 1) {
            handler.removeCallbacks(bannerRunnable);
            handler.postDelayed(bannerRunnable, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(bannerRunnable);
    }

    @Override
    public void onRefresh() {
        // A non-null adapter means onCreateView has run, so the views and endlessScrollListener
        // exist. loading is reset so the page-1 request is not blocked by an earlier pending load.
        if(hashTagAdapter != null){
            loading = false;
            endlessScrollListener.clear();
            currentPage = 1;
            loadHashTags(1);
            // The vendor request is made only while the strip is visible.
            if(vendorList.getVisibility() == View.VISIBLE) {
                ApiClient.instance().getCustomerTop(vendorCallback);
            }
        }
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public boolean onBackPressed() {
        // Child fragments on the inherited fragmentStack handle back first; returning true tells
        // the caller the press was consumed.
        if(!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.peek();
            fragment.onBackEvent();
            return true;
        }
        return false;
    }

    @Override
    public void onBackEvent()
    {
        // Pops and hides the top child fragment; with an empty stack the base class handles the
        // event.
        if(!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.pop();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.hide(fragment);

            fragmentTransaction.commit();
        }
        else {
            super.onBackEvent();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llSearch:
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                startActivity(intent);
                break;
        }

    }

    /**
     * setRefreshing(true) only shows the spinner and does not call the listener, so onRefresh is
     * called directly afterwards.
     */
    private void startRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void clearVendorSelection(){
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createHeaderView(ViewGroup container){
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.list_header_community_search, container, false);

        LinearLayout llTopBJ = (LinearLayout) headerView.findViewById(R.id.llTopBJ);
        // With this row hidden, the check near the end of this method also hides vendorList, which
        // in turn makes onRefresh skip the vendor request.
        llTopBJ.setVisibility(View.GONE);

        searchLayout = (LinearLayout) headerView.findViewById(R.id.llSearch);
        searchLayout.setOnClickListener(this);

        handler = new Handler();
        pageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.indicator);

        bannerPager = (ViewPager) headerView.findViewById(R.id.vpBanner);
        bannerPager.setClickable(true);

        // The adapter reports three copies of the banners, and the pager is kept inside the middle
        // copy. With 4 banners (12 pages), reaching 8 jumps silently to 4 and reaching 3 jumps to
        // 7, both showing the same banner. The indicator receives position modulo the banner
        // count.
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageSelected(int position) {
                int COUNT = banners.size();
                // Outside the middle copy, jump back into it for an endless effect
                if (position < COUNT) {
                    bannerPager.setCurrentItem(position + COUNT, false);
                } else if (position >= COUNT * 2) {
                    bannerPager.setCurrentItem(position - COUNT, false);
                }
                pageIndicator.onPageSelected(position % banners.size());
            }
        });
        // Auto-advance pauses while a finger is down and restarts with a fresh 5000 ms delay on
        // release or cancel. Returning false leaves the swipe to the ViewPager.
        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(bannerRunnable);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(bannerRunnable);
                        handler.postDelayed(bannerRunnable,5000);
                        break;
                }
                return false;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        vendorAdapter = new VendorAdapter2(getContext(), vendors);
        // Opens a customer dialog for the tapped vendor. The follow and unfollow callbacks update
        // that VendorData object in place, so the list item reflects the new state without a
        // reload.
        vendorAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                clearVendorSelection();
                final VendorData vendor = vendors.get(position);
                    CustomerInfoDialog dialog = new CustomerInfoDialog();
                    dialog.setData(vendor.customer_id,"");
                    dialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
                        @Override
                        public void follow(String id) {
                            vendor.isFollow = true;
                            vendor.vendor_follow_id = id;
                        }

                        @Override
                        public void unfollow() {
                            vendor.isFollow = false;
                        }
                    });
                    dialog.show(getActivity().getFragmentManager(), null);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        vendorList = (RecyclerView) headerView.findViewById(R.id.rvTopBJ);
        vendorList.setHasFixedSize(true);
        vendorList.setLayoutManager(linearLayoutManager);
        vendorList.setAdapter(vendorAdapter);

        vendorList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Pull-to-refresh is disabled while the horizontal strip is scrolling, so sideways
                // drags are not taken as a refresh gesture.
                swipeRefreshLayout.setEnabled((newState == RecyclerView.SCROLL_STATE_IDLE));
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        if(llTopBJ.getVisibility() == View.GONE){
            vendorList.setVisibility(View.GONE);
        }

        // Only banners of type -1, 0, 1 and 99 are kept; any other type is dropped before the
        // carousel is built.
        ApiClient.instance().getBanner(new ApiCallback<List<Banner>>() {
            @Override
            public void Success(List<Banner> items, Response response) {
                banners.clear();
                for (Banner banner : items) {
                    switch (banner.type){
                        case "-1":
                        case "0":
                        case "1":
                        case "99":
                            banners.add(banner);
                            break;
                    }
                }

                // getCount triples the banner count and getItem maps each page back with a modulo;
                // with 3 banners, page 7 shows banner 1. The banner is also written as JSON into
                // the arguments, so BannerFragment can rebuild it if the system recreates the
                // fragment without the field.
                bannerPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        BannerFragment fragmentImageView = new BannerFragment();
                        fragmentImageView.banner = banners.get(position % banners.size());
                        Bundle args = new Bundle();
                        args.putString("banner", StringUtils.CreateGsonBuilder().toJson(fragmentImageView.banner));
                        fragmentImageView.setArguments(args);
                        return fragmentImageView;
                    }

                    @Override
                    public int getCount() {
                        return banners.size() * 3;
                    }
                });
                // Starts at the first page of the middle copy, so the user can swipe backwards at
                // once.
                bannerPager.setCurrentItem(banners.size());

                handler.removeCallbacks(bannerRunnable);
                handler.postDelayed(bannerRunnable,5000);

                // This pager is never added to a layout. It only gives CirclePageIndicator a page
                // count equal to the real banner count, so the dots are not tripled; the carousel
                // listener forwards the selected position by hand.
                ViewPager pager = new ViewPager(getContext());
                pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        return new Fragment();
                    }

                    @Override
                    public int getCount() {
                        return banners.size();
                    }
                });
                pageIndicator.setViewPager(pager);

                // A single banner shows no dots, and onResume and bannerRunnable do not reschedule
                // auto-advance for it.
                if(banners.size() == 1){
                    pageIndicator.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        return headerView;
    }

    /**
     * Advances the carousel one page every 5000 ms; the middle-copy jump in onPageSelected keeps
     * it from running off the end. It reposts itself only while there are two or more banners.
     */
    final Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            if(bannerPager != null) {
                bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
                if (banners.size() > 1) {
                    handler.removeCallbacks(bannerRunnable);
                    handler.postDelayed(bannerRunnable, 5000);
                }
            }
        }
    };

    /**
     * Records the page before the request so hashTagCallback can tell page 1 from later pages;
     * each request asks for 10 items.
     */
    private void loadHashTags(int page) {
        loading = true;
        currentPage = page;

        ApiClient.instance().getSearchTagList(10, currentPage, hashTagCallback);
    }

    /**
     * banner is set directly by the carousel adapter. onCreate restores it from the JSON argument
     * only when the field is null, as after the system recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    public static class BannerFragment extends Fragment{
        Banner banner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (banner == null && getArguments() != null) {
                banner = StringUtils.CreateGsonBuilder().fromJson(getArguments().getString("banner"), Banner.class);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.list_item_banner, container, false);
            ImageView ivBanner = (ImageView)root.findViewById(R.id.ivBanner);
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 0 opens the crew screen with the filter as JSON, type 1 opens the music
                    // screen with the music as JSON, and type 99 opens a web view. For type 99,
                    // link "42" on an English device gives the shop address +
                    // "/information/42/language/en". Type -1 is shown but does nothing on tap.
                    switch (banner.type){
                        case "0":
                            Gson gsonc  = StringUtils.CreateGsonBuilder();
                            String crew = gsonc.toJson(banner.filter);
                            Intent intent = new Intent(getActivity(), CrewActivity.class);
                            intent.putExtra("crew", crew);
                            startActivity(intent);
                            break;

                        case "1":
                            Gson gsonm   = StringUtils.CreateGsonBuilder();
                            String music = gsonm.toJson(banner.music);
                            Intent i = new Intent(getActivity(), MusicActivity.class);
                            i.putExtra("music", music);
                            startActivity(i);
                            break;

                        case "99":
                            Intent intent1 = new Intent(getActivity(), WebViewActivity.class);
                            intent1.putExtra("webview_title", banner.title);
                            intent1.putExtra("webview_url", ConfigHelper.getShopAddress() + "/information/" + banner.link + "/language/" + Locale.getDefault().getLanguage());
                            intent1.putExtra("webview_id", banner.link);
                            startActivityForResult(intent1, ActivityType.WebView.getValue());
                            break;
                    }
                }
            });

            // The image is scaled to the device width and a fixed height of 175 dp converted to
            // pixels.
            ImageLoader.setOriginalImage(ivBanner, banner.image, DeviceInfo.getDeviceWidth(), StringUtils.DpToPixel(getContext(), 175));
            return root;
        }
    }
}
