/*
 * Shows a paged, pull-to-refresh RecyclerView of products, vendors or brands, and picks its
 * layout, header and API call from the ProductType set through newInstance. On resume, onDataLoad
 * calls loadProducts, which sends the request to one of three ApiCallback inner classes; each
 * appends rows to the shared products list and then hides the logo. EndlessScrollListener asks for
 * later pages through page and the loading flag, and the visibility calculator with the single
 * video player manager activates the row in view whenever scrolling stops. Row and header clicks
 * are passed to the ProductActionListener given to setBauShopListener. The current query lives in
 * search, and its Gson snapshot searchJson is what filter reset restores and what filter apply is
 * compared against.
 */
package com.gartavio.core.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.layout.EndlessScrollListener;
import gartavio.library.layout.TypefaceTextView;
import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.IntroActivity;
import com.gartavio.core.RecordActivity;
import com.gartavio.core.ReviewActivity;
import com.gartavio.core.adapter.ProductAdapter;
import com.gartavio.core.adapter.StoryAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.adapter.product.ProductListenerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.dialog.FilterDialog;
import com.gartavio.core.dialog.ProductOptionDialog;
import com.gartavio.core.dialog.listener.SearchFilterListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.SpeedyLinearLayoutManager;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.BrandList;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Serves as its own listener three ways: onRefresh for the swipe, onClick(View) for header widgets
 * and the refresh button, and onClick(View, int) / onLongClick for list rows reported by
 * ProductAdapter.
 */
public class ProductListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ItemClickListener {
    private ImageView ivLogo;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView productRecycler;
    private LinearLayout emptyLayout;

    /**
     * Chosen in onCreateView as a two-column grid or a vertical linear manager, and shared by the
     * endless scroll listener and ScrollHelper, so both measure positions on the same manager.
     */
    private RecyclerView.LayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    private ProductAdapter productAdapter;
    /**
     * The constructor hands this same list to the visibility calculator, and onCreateView hands it
     * to ProductAdapter; the callbacks append to it directly, so replacing the reference would
     * leave those holders reading a stale list.
     */
    private ArrayList<AbsListItem> products;

    /**
     * Created only when the Community_P1 header is bound; loadStory checks it for null so other
     * types never fetch stories.
     */
    private RecyclerView storyRecycler;
    private ArrayList<AbsListItem> storyItems;
    private StoryAdapter storyAdapter;

    /**
     * Decides which row counts as active (the one whose video plays) from the first and last
     * visible positions that scrollHelper reports.
     */
    private com.volokh.danylo.visibility_utils.calculator.ListItemsVisibilityCalculator visibilityCalculator;
    /**
     * Single-player manager shared with every loaded Product through setVideoPlayerManager, so at
     * most one row plays at a time; onStop and onRefresh reset it.
     */
    private com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoManager;
    /**
     * ScrollHelper over productRecycler, built in onCreateView; its header count shifts product
     * indexes to adapter positions.
     */
    private com.volokh.danylo.visibility_utils.scroll_utils.ItemsPositionGetter scrollHelper;

    /**
     * Last state seen by onScrollStateChanged, passed to the calculator on every onScrolled call.
     */
    private int scrollState;
    /**
     * 1 page has 20 items
     */
    private int pageSize = 20;
    /**
     * Page sequence
     */
    private int page = 1;
    /**
     * True from the moment loadProducts starts until one of the callbacks' success paths sets it
     * back to false; onLoadMore does nothing while it is true, which keeps requests for the next
     * page from piling up.
     */
    private boolean loading = true;
    /**
     * Gson snapshot of the baseline query, written by setSearch and refreshVendorFollow; the
     * filter dialog's reset rebuilds search from it and apply compares its own JSON to it.
     */
    private String searchJson = "";
    /**
     * Query passed to getProducts for every page of the default product types; replaced by
     * setSearch, filter apply/reset and refreshVendorFollow.
     */
    private Search search = new Search();
    /**
     * If true, it will be loaded automatically in fragment onResume
     */
    public boolean AutoLoading = true;
    /**
     * If it is true, the first data loading has already been started.
     */
    private boolean dataLoaded = false;
    public String name;
    /**
     * Type of the items shown in this list
     */
    private ProductType productType;
    /**
     * Delay for loading products
     */
    private int refreshDelay;
    /**
     * Enabling refresh, showing product list directly
     */
    private boolean refreshEnabled;
    /**
     * Showing filter
     */
    private boolean showFilter = true;
    /**
     * True when the last applied filter serializes differently from searchJson; read by getFilter.
     */
    private boolean filterChanged;

    /**
     * One callback instance per response kind, reused for every page; each reads the fragment's
     * page field when its answer arrives to decide whether to clear the list first.
     */
    private ProductListCallback productCallback = new ProductListCallback();
    private VendorListCallback vendorCallback = new VendorListCallback();
    private BrandListCallback brandCallback = new BrandListCallback();

    public FilterDialog.FilterType filterType = FilterDialog.FilterType.Main;
    private com.gartavio.core.listener.ProductActionListener shopListener;

    /**
     * Vendor data, used by the vendor header (vendor follow, vendor profile part)
     */
    private VendorData vendor;
    /**
     * Follow widgets of the vendor header, bound in bindVendorHeader and restyled by
     * updateFollowState after each follow change.
     */
    private TextView followText;
    private ImageView followIcon;
    private LinearLayout followLayout;
    /**
     * Brand banner widgets, bound in bindBrandHeader and filled by BrandListCallback when the
     * brand list arrives.
     */
    private ViewFlipper brandFlipper;
    private CirclePageIndicator brandIndicator;

    /**
     * When true, setSearch registers a VendorFollowShopListener, so it has to be set before
     * setSearch is called.
     */
    public boolean isFeed = false;
    /**
     * addHeaders reads this inside onCreateView, so clearing it only works before the view is
     * created.
     */
    public boolean isHeader = true;

    /**
     * The name and type go into the arguments, under "section_name" and "product_type". Delay and
     * refresh flag are kept in fields only.
     */
    public static ProductListFragment newInstance(String name, ProductType productType, int delay, boolean isRefresh) {
        // If the system recreates the fragment through the no-argument constructor, refreshDelay
        // falls back to 0 and refreshEnabled to false, because only name and type survive in the
        // arguments.
        ProductListFragment productListFragment = new ProductListFragment();
        productListFragment.name = name;
        productListFragment.productType = productType;
        productListFragment.refreshDelay = delay;
        productListFragment.refreshEnabled = isRefresh;

        Bundle args = new Bundle();
        args.putString("section_name", name);
        args.putSerializable("product_type", productType);
        productListFragment.setArguments(args);

        return productListFragment;
    }

    /**
     * Wires the calculator to the products list and creates the single video player manager; its
     * item-change listener only logs, so player changes have no other effect here.
     */
    public ProductListFragment() {
        products = new ArrayList<>();
        visibilityCalculator = new com.volokh.danylo.visibility_utils.calculator.SingleListViewItemActiveCalculator(new com.volokh.danylo.visibility_utils.calculator.DefaultSingleItemCalculatorCallback(), products);
        // The manager instance lives as long as the fragment object, so a view recreated by
        // onCreateView keeps the same player.
        videoManager = new com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager(new com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener() {
            @Override
            public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.meta.MetaData metaData) {
                com.volokh.danylo.video_player_manager.utils.Logger.v("ProdListFragment", "onPlayerItemChanged " + metaData);
            }
        });
        storyItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prod_list, container, false);
        // The section name is restored from the arguments newInstance set.
        if (savedInstanceState != null && getArguments() != null) {
            name = getArguments().getString("section_name");
        }
        // The type comes from the arguments only when the field is null, i.e. after recreation;
        // newInstance sets the field directly.
        if (productType == null && getArguments() != null) {
            productType = (ProductType) getArguments().getSerializable("product_type");
        }

        ivLogo = (ImageView) rootView.findViewById(R.id.ivLogo);

        // Layout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.apptheme_primary, R.color.apptheme_primary_dark, R.color.apptheme_primary);
        refreshLayout.setOnRefreshListener(this);
        // The refresh container starts hidden and swipe stays disabled unless refreshEnabled; the
        // callbacks make it visible once data or an answer arrives.
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setEnabled(refreshEnabled);
        // With refreshing enabled, the list area and spinner appear at once instead of waiting for
        // the first response.
        if (refreshEnabled) {
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
        }

        // The empty panel stays hidden until a callback finds no rows or a first-page request
        // fails; its refresh button calls onRefresh.
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.llEmptyProd);
        emptyLayout.setVisibility(View.GONE);
        Button btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        // Product
        productAdapter = new ProductAdapter(getActivity(), products, productType);
        productAdapter.setProductListener(new ProductListener());
        productAdapter.setClickListener(this);

        // P2 and Vendor_2way get a two-column grid; every other type uses a vertical linear
        // manager.
        if (productType == ProductType.P2 || productType == ProductType.Vendor_2way) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            // Header rows take the full span count (2), so the vendor header fills the width; each
            // product takes one column, giving two products per row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return productAdapter.isHeader(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
            layoutManager = gridLayoutManager;
        } else {
            // Scrolled to position 0 before it is attached, so a freshly created view opens at the
            // top.
            SpeedyLinearLayoutManager linearLayoutManager = new SpeedyLinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.scrollToPosition(0);
            layoutManager = linearLayoutManager;
        }

        scrollListener = new EndlessScrollListener(layoutManager) {
            // Each state change is recorded for onScrolled, and when scrolling stops on a
            // non-empty list the calculator re-picks the active row from the visible range.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !products.isEmpty()) {
                    visibilityCalculator.onScrollStateIdle(scrollHelper, scrollHelper.getFirstVisiblePosition(), scrollHelper.getLastVisiblePosition());
                }
            }

            // Passes the first visible position and the visible count; with positions 3 to 6 on
            // screen the count is 6 - 3 + 1 = 4.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!products.isEmpty()) {
                    visibilityCalculator.onScroll(scrollHelper, scrollHelper.getFirstVisiblePosition(),
                            scrollHelper.getLastVisiblePosition() - scrollHelper.getFirstVisiblePosition() + 1,
                            scrollState);
                }
            }

            // current_page comes from EndlessScrollListener near the end of the list; it is stored
            // before loadProducts because the callbacks read page to decide whether to clear.
            @Override
            public void onLoadMore(int current_page) {
                if (!loading) {
                    page = current_page;
                    loadProducts();
                }
            }
        };

        // scrollHelper has to exist before addHeaders, which calls setHeaderCount on it when a
        // header is added.
        productRecycler = (RecyclerView) rootView.findViewById(R.id.rvProducts);
        scrollHelper = new ScrollHelper(layoutManager, productRecycler);
        addHeaders();

        // Headers are added to the adapter before it is attached, so the first layout already
        // includes them.
        productRecycler.setAdapter(productAdapter);
        productRecycler.setLayoutManager(layoutManager);
        productRecycler.addOnScrollListener(scrollListener);

        // The recycler stays invisible behind the logo until hideLogo reveals it after the first
        // response.
        productRecycler.setVisibility(View.INVISIBLE);
        productAdapter.clear();
        // Each new view starts at page 1 with dataLoaded cleared, so the next onResume loads again
        // even though products survived in the fragment object.
        dataLoaded = false;
        page = 1;
        productAdapter.notifyDataSetChanged();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Landing behaviour when the fragment is opened for the first time,
        if (AutoLoading) {
            // onDataLoad runs on every resume, but its dataLoaded check limits it to one load per
            // created view.
            onDataLoad();
        }

        // Landing behaviour when the use navigates to this fragment after first opening.
        if (!products.isEmpty()) {
            productAdapter.notifyDataSetChanged();
            // After 100 ms, once the re-bound rows are laid out, the calculator is re-activated
            // and re-evaluated so the video in view can play again.
            productRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    visibilityCalculator.setActive();
                    visibilityCalculator.onScrollStateIdle(scrollHelper, scrollHelper.getFirstVisiblePosition(), scrollHelper.getLastVisiblePosition());
                }
            }, 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the player when the fragment stops; click handlers also call onStop directly
        // before opening a full-screen list or the recorder.
        videoManager.resetMediaPlayer();
    }

    @Override
    public void onClick(View v) {
        // Header widgets and the empty-panel refresh button share this handler, dispatched by view
        // id.
        switch (v.getId()) {
            case R.id.btnCall:
            // The call button and the vendor avatar both send "brand_" followed by the vendor id,
            // so vendor must have been set through setVendor.
            case R.id.ivVendorUser:
                if (shopListener != null) {
                    shopListener.BrandCall("brand_" + vendor.vendor_id);
                }
                break;
            case R.id.btnRefresh:
                onRefresh();
                break;
            // Opens IntroActivity when the user is not logged in; otherwise it follows or
            // unfollows on the server, and the header changes only after FollowCallback reports
            // success.
            case R.id.llFollow:
                if (!ConfigHelper.isLogin()) {
                    Intent intent = new Intent(getActivity(), IntroActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    // Unfollowing needs vendor_follow_id, copied from the repository in
                    // bindVendorHeader or from FollowCallback after a follow.
                    if (vendor.isFollow) {
                        ApiClient.instance().unFollowVendor(vendor.vendor_follow_id, new FollowCallback());
                    } else {
                        VendorFollow vendorFollow = new VendorFollow();
                        vendorFollow.vendor_id = vendor.vendor_id;
                        ApiClient.instance().followVendor(vendorFollow, new FollowCallback());
                    }
                }
                break;
            case R.id.llManageBrands:
                if (shopListener != null) {
                    shopListener.manageBrand();
                }
                break;
        }
    }

    /**
     * Row clicks: a waiting broadcast only shows a notice; otherwise the item's product type
     * decides where the listener sends the user, and nothing happens when no shopListener is set.
     */
    @Override
    public void onClick(View view, int position) {
        LogHelper.writeLog("ProdListFragment", "onClick: " + position);

        Product product = (Product) productAdapter.getItem(position);
        if (product != null) {
            if (product.isBroadcastWait) {
                // Broadcast has not started yet
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.show(getString(R.string.prodlist_fragment_broadcast_wait));
            } else {
                // Connection of interface and activity
                if (shopListener != null) {
                    // Rows without their own type inherit the fragment's type; rows built by the
                    // vendor callbacks already carry BL1 or B2S.
                    if (product.getProductType() == null) {
                        product.setProductType(productType);
                    }

                    switch (product.getProductType()) {
                        // A Brand row is turned into a Manufacturer carrying the product's
                        // manufacturer id, name and image.
                        case Brand: {
                            Manufacturer manufacturer = new Manufacturer();
                            manufacturer.manufacturer_id = product.manufacturer_id;
                            manufacturer.name = product.getName();
                            manufacturer.image = product.image;
                            shopListener.manufacturerClick(manufacturer);
                            break;
                        }
                        // BL1 and B2S rows wrap a VendorData built by the vendor callbacks, so the
                        // click opens that vendor.
                        case BL1:
                        case B2S:
                            shopListener.vendorClick(product.vendor);
                            break;
                        // Event and Browse rows open a search for the product ids in relatedId,
                        // sorted by view count, highest first.
                        case Event:
                        case Browse: {
                            Search search = new Search();
                            search.sort = "view";
                            search.order = "DESC";

                            Search.Filter filter = search.newInstanceFilter();
                            filter.field = "product_id";
                            filter.operand = "in";
                            filter.logical_operand = "and";
                            filter.value = product.relatedId;

                            search.filters = new ArrayList<>();
                            search.filters.add(filter);

                            shopListener.eventClick(product.getName(), search);
                            break;
                        }
                        // Passes the section name, current page, clicked position, the whole list
                        // and the current search, so the receiver can show the same feed from that
                        // row.
                        case Community_P1:
                            // pause current fragment to free the video resources
                            onStop();
                            // content list type
                            shopListener.productListClick(name, page, position, products, search);
                            break;
                        // Rows whose tax_class_id is "11" open the option dialog instead of the
                        // product page.
                        default:
                            if (product.tax_class_id.equals("11")) {
                                ProductOptionDialog productOptionDialog = ProductOptionDialog.newInstance(product);
                                productOptionDialog.show(getFragmentManager(), "");
                            } else {
                                shopListener.productClick(product, false);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Long press opens the option dialog for the pressed product, except in Community_P1 lists.
     */
    @Override
    public void onLongClick(View view, int position) {
        if (productType != ProductType.Community_P1) {
            Product product = (Product) productAdapter.getItem(position);
            if (product != null) {
                ProductOptionDialog productOptionDialog = ProductOptionDialog.newInstance(product);
                productOptionDialog.show(getFragmentManager(), "");
            }
        }
    }

    /**
     * Does nothing before onCreateView has built the adapter.
     */
    @Override
    public void onRefresh() {
        if (productAdapter != null) {
            // Reset cache
            videoManager.resetMediaPlayer();
            // Resetting the player, calculator and endless-scroll counters first lets the first
            // page start from a clean state; the page-1 callback then clears the old rows.
            visibilityCalculator.clear();
            scrollListener.clear();

            // Load products
            page = 1;
            loadProducts();

            // Load stories
            loadStory();
        }
    }

    /**
     * Waits refreshDelay milliseconds after the view is posted; productRecycler must exist, so
     * call this only after onCreateView.
     */
    public void onDataLoad() {
        productRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is set inside the delayed task, so resumes arriving during the delay
                // still post tasks, but only the first task to run loads.
                if (!dataLoaded) {
                    dataLoaded = true;

                    loadProducts();
                    refreshLayout.setRefreshing(true);
                }
            }
        }, refreshDelay);
    }

    /**
     * Only stores the flag; this fragment does not read it back except through getShowFiler.
     */
    public void setShowFiler(boolean value) {
        showFilter = value;
    }

    public boolean getShowFiler() {
        return showFilter;
    }

    /**
     * Opens the filter dialog on the current search; reset and apply both reload from page 1 and
     * tell shopListener whether a filter is now in effect.
     */
    public void showFilter(FilterDialog.FilterType type) {
        FilterDialog filter = FilterDialog.newInstance(type, search);
        filter.show(getActivity().getFragmentManager(), null);
        // The listener is attached right after show, before the user can act on the dialog.
        filter.setFilterListener(new SearchFilterListener() {
            @Override
            public void reset() {
                // Reset rebuilds search from the snapshot, which drops any applied filters but
                // keeps what setSearch added, such as the price filter.
                com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
                search = gson.fromJson(searchJson, Search.class);
                onRefresh();

                filterChanged = false;
                if (shopListener != null) {
                    shopListener.setFilter(false);
                }
            }

            // Applying a query that serializes the same as searchJson leaves filterChanged false,
            // so an unchanged filter shows as no filter.
            @Override
            public void apply(Search search) {
                ProductListFragment.this.search = search;
                onRefresh();

                com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
                String temp = gson.toJson(search, Search.class);

                if (shopListener != null) {
                    // filterChanged is only updated when a listener is present to show it.
                    filterChanged = !searchJson.equals(temp);
                    shopListener.setFilter(filterChanged);
                }
            }
        });
    }

    public boolean getFilter() {
        return filterChanged;
    }

    public String getName() {
        return name;
    }

    public Search getSearch() {
        return search;
    }

    /**
     * Changes the passed Search object itself: with isZeroProduct it gets a "price > 0" filter,
     * its filter list created first when null.
     */
    public void setSearch(Search value, boolean isZeroProduct) {
        search = value;

        if (isZeroProduct) {
            if (value.filters == null) {
                value.filters = new ArrayList<>();
            }

            Search.Filter filter = value.newInstanceFilter();
            filter.field = "price";
            filter.operand = ">";
            filter.value = "0";
            value.filters.add(filter);
        }

        // Store search json
        com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
        // The snapshot is taken after the price filter is added, so a filter reset keeps excluding
        // zero-priced products.
        searchJson = gson.toJson(value, Search.class);

        // Registration if this fragment shows the feed
        if (isFeed) {
            VendorFollowRepository.setShopListener(new VendorFollowShopListener());
        }
    }

    public void setVendor(VendorData value) {
        vendor = value;
    }

    /**
     * Clears the listener's filter indicator as soon as it is attached.
     */
    public void setBauShopListener(com.gartavio.core.listener.ProductActionListener value) {
        shopListener = value;
        if (value != null) {
            shopListener.setFilter(false);
        }
    }

    /**
     * True when adapter position 0, the header when there is one, is laid out; findViewByPosition
     * returns null for positions off screen.
     */
    public boolean getScrollTop() {
        // Whether the first item is visible
        return productRecycler.getLayoutManager().findViewByPosition(0) != null;
    }

    /**
     * Stops playback before the smooth scroll so no video keeps playing while rows pass by; does
     * nothing if the list is empty or already at the top.
     */
    public void setScrollTop() {
        // Scrolling to top, only when products size is greater than zero
        if (0 < products.size() && productRecycler.getLayoutManager().findViewByPosition(0) == null) {
            videoManager.stopAnyPlayback();
            productRecycler.smoothScrollToPosition(0);
        }
    }

    // region Servicing

    private void loadProducts() {
        // Raised before the request so onLoadMore cannot start a second one while this is in
        // flight.
        loading = true;

        ApiClient client = ApiClient.instance();

        // Brand lists load in one call with no page parameter and no spinner; the answer may come
        // through either Success overload of productCallback.
        if (productType == ProductType.Brand) {
            // Loading brands
            client.getManufacturersAndBrand(productCallback);
        } else {
            // Only the first page shows the spinner and hides the empty panel; both are posted to
            // the view's queue.
            if (page == 1) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyLayout.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(true);
                    }
                });
            }

            // BLT2 loads vendor lists with banners into BrandListCallback, BLT1 plain vendors into
            // VendorListCallback, and every other type loads products for the current search.
            switch (productType) {
                case BLT2:
                    client.getVendorListEx(pageSize, page, brandCallback);
                    break;
                case BLT1:
                    client.getVendorList(pageSize, page, vendorCallback);
                    break;
                default:
                    client.getProducts(pageSize, page, search, productCallback);
                    break;
            }
        }
    }

    /**
     * Runs after each response: an empty list hides the logo without revealing the recycler, so
     * the empty panel stays in view.
     */
    private void hideLogo() {
        if (products.isEmpty()) {
            ivLogo.setVisibility(View.INVISIBLE);
        }

        // Showing recycler after logo hiding
        if (ivLogo.getVisibility() == View.VISIBLE) {
            // The logo shrinks from 1.5x to zero over 500 ms on both axes, and the recycler
            // appears when the animation ends.
            AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
            ObjectAnimator opX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 1.5f, 0.0f);
            opX.setDuration(500);
            opX.setInterpolator(accelerateInterpolator);

            ObjectAnimator opY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 1.5f, 0.0f);
            opY.setDuration(500);
            opY.setInterpolator(accelerateInterpolator);

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(opX, opY);
            animation.start();

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ivLogo.setVisibility(View.INVISIBLE);
                    productRecycler.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else if (!products.isEmpty()) {
            // Once the logo is gone, later responses reveal the recycler without animating.
            productRecycler.setVisibility(View.VISIBLE);
        }
    }

    // endregion

    /**
     * Adding some header, related to product type
     */
    private void addHeaders() {
        // At most one header is added, chosen by type; setHeaderCount(1) makes
        // ScrollHelper.getZero return 1, so product indexes shift by one adapter position.
        if (isHeader) {
            // Vendor page, only
            if (productType == ProductType.Vendor_2way) {
                // The vendor header reads vendor fields while binding, so setVendor has to be
                // called before the view is created.
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_header_item_vendor, null);
                productAdapter.addHeaderView(view);
                bindVendorHeader(view, vendor);
                scrollHelper.setHeaderCount(1);
            }

            // Brand list
            if (productType == ProductType.BLT2) {
                // The brand header is only bound here; its banners come later from
                // BrandListCallback.
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_header_item_brand_type1, null);
                productAdapter.addHeaderView(view);
                bindBrandHeader(view);
                scrollHelper.setHeaderCount(1);
            }

            // Story list
            if (productType == ProductType.Community_P1) {
                // The story header fetches its own row through loadStory as part of binding.
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_header_item_top_story, null);
                productAdapter.addHeaderView(view);
                bindStoryHeader(view);
                scrollHelper.setHeaderCount(1);
            }
        }
    }

    /**
     * DeviceInfo is set first so getDeviceWidth returns the width used for the full-width
     * background.
     */
    private void bindVendorHeader(View view, VendorData vendor) {
        DeviceInfo.setDeviceInfo(getActivity());

        // Background image
        ImageView ivBackground = (ImageView) view.findViewById(R.id.ivImage);
        // Background is the device width by 200 dp; the avatar below is a 90 dp square, each with
        // its own placeholder.
        ImageLoader.setProductCropImage(ivBackground,
                R.drawable.place_holder_product_small,
                vendor.vendor_background,
                DeviceInfo.getDeviceWidth(),
                DisplayUtils.DpToPixel(getActivity(), 200));

        // Profile image
        ImageView userImage = (ImageView) view.findViewById(R.id.ivVendorUser);
        userImage.setOnClickListener(this);
        ImageLoader.setProductCropImage(userImage,
                R.drawable.ic_img_signin_defaultavatar,
                vendor.vendor_image,
                DisplayUtils.DpToPixel(getActivity(), 90),
                DisplayUtils.DpToPixel(getActivity(), 90));

        // Name
        TextView userName = (TextView) view.findViewById(R.id.tvName);
        userName.setText(vendor.getVendorName());

        // Description
        TextView description = (TextView) view.findViewById(R.id.tvDescription);
        description.setText(vendor.getVendorDescription());

        // Follow state
        followLayout = (LinearLayout) view.findViewById(R.id.llFollow);
        followLayout.setOnClickListener(this);

        followIcon = (ImageView) view.findViewById(R.id.ivFollow);
        followText = (TextView) view.findViewById(R.id.tvFollow);

        // Follow state comes from the repository's cached follows: a match copies its follow id
        // and marks the vendor followed, no match marks it not followed.
        VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(vendor.vendor_id);
        if (vendorFollow != null) {
            vendor.vendor_follow_id = vendorFollow.vendor_follow_id;
            vendor.isFollow = true;
        } else {
            vendor.isFollow = false;
        }

        // Telephone call
        Button btnCall = (Button) view.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(this);

        // State of follow widgets
        updateFollowState();
    }

    /**
     * Needs the widgets bound by bindVendorHeader; shows the FOLLOWING style when followed and the
     * FOLLOW style otherwise.
     */
    private void updateFollowState() {
        if (vendor.isFollow) {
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
     * Makes the manage-brands button call shopListener.manageBrand through onClick.
     */
    private void bindBrandHeader(View view) {
        LinearLayout manageBrands = (LinearLayout) view.findViewById(R.id.llManageBrands);
        manageBrands.setOnClickListener(this);

        brandFlipper = (ViewFlipper) view.findViewById(R.id.vfBrand);
        brandIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
    }

    /**
     * Builds the horizontal story row inside the header; it is loaded at the end of binding and
     * again on each refresh.
     */
    private void bindStoryHeader(View view) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);

        storyAdapter = new StoryAdapter(getContext(), storyItems);
        // Each click first stops this fragment's playback through onStop.
        storyAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // pause current fragment to free the video resources
                onStop();

                // Position -1 from the story adapter starts RecordActivity for a result; any other
                // position opens the story list from page 1 with no search.
                if (position == -1) {
                    // Create broadcasting
                    Intent intent = new Intent(getActivity(), RecordActivity.class);
                    startActivityForResult(intent, ActivityType.Record.getValue());
                } else {
                    shopListener.productListClick("story", 1, position, storyItems, null);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });

        storyRecycler = (RecyclerView) view.findViewById(R.id.rvStory);
        storyRecycler.setLayoutManager(layoutManager);
        storyRecycler.setAdapter(storyAdapter);
        // Swipe-to-refresh is disabled while the story row scrolls and re-enabled when it is idle,
        // so a sideways drag is not taken as a pull.
        storyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                refreshLayout.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Called after storyRecycler is assigned, because loadStory skips the request while it is
        // null.
        loadStory();
    }

    /**
     * Fetches page 1 of 20 stories and replaces the row's contents; a failed request leaves the
     * previous stories as they were.
     */
    private void loadStory() {
        if (storyRecycler != null) {
            ApiClient.instance().getStory(20, 1, new ApiCallback<List<Product>>() {
                @Override
                public void Success(List<Product> items, Response response) {
                    storyItems.clear();
                    storyAdapter.notifyDataSetChanged();
                    storyItems.addAll(items);
                    storyAdapter.notifyDataSetChanged();
                }

                @Override
                public void Failure(ApiCallback.ApiError error) {
                }

                @Override
                public void Finish(boolean success) {
                }
            });
        }
    }

    /**
     * Adapts productRecycler to the visibility library's position interface; positions are adapter
     * positions, header rows included, and getZero gives the position of the first product.
     */
    private class ScrollHelper implements com.volokh.danylo.visibility_utils.scroll_utils.ItemsPositionGetter {
        private RecyclerView.LayoutManager layoutManager;
        private RecyclerView recyclerView;
        private int headerCount = 0;

        public ScrollHelper(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {
            this.layoutManager = layoutManager;
            this.recyclerView = recyclerView;
        }

        @Override
        public int getZero() {
            return headerCount;
        }

        @Override
        public void setHeaderCount(int value) {
            headerCount = value;
        }

        @Override
        public View getChildAt(int index) {
            return recyclerView.getChildAt(index);
        }

        @Override
        public int indexOfChild(View view) {
            return recyclerView.indexOfChild(view);
        }

        @Override
        public int getChildCount() {
            return recyclerView.getChildCount();
        }

        /**
         * Asks the layout manager for the last visible adapter position; a manager that is not a
         * LinearLayoutManager gives 0.
         */
        @Override
        public int getLastVisiblePosition() {
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) this.layoutManager;
                return layoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) this.layoutManager;
                return layoutManager.findLastVisibleItemPosition();
            } else return 0;
        }

        @Override
        public int getFirstVisiblePosition() {
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) this.layoutManager;
                return layoutManager.findFirstVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) this.layoutManager;
                return layoutManager.findFirstVisibleItemPosition();
            } else return 0;
        }
    }

    /**
     * Handles product pages and the brand-type load; both Success overloads end in showProducts,
     * and Finish stops the spinner and hides the logo.
     */
    private class ProductListCallback extends ApiCallback<List<Product>> {
        @Override
        public void Success(List<Product> items, Response response) {
            showProducts(items);
        }

        /**
         * Spreads vendors evenly among products as B2S rows. With 10 products and 3 vendors,
         * distance is 3: inserting at 3, 6 and 9 gives 13 rows with vendors at 3, 6 and 9.
         */
        @Override
        public void Success(List<Product> items, List<VendorData> vendors, Response response) {
            if (items == null) {
                items = new ArrayList<>();
            }

            // The distance uses integer division, and each insert shifts the later products, so
            // two products sit between consecutive vendors in the example above.
            int distance = items.size() / vendors.size();
            int index = distance;
            for (VendorData v : vendors) {
                Product product = new Product();
                product.vendor = v;
                product.setProductType(ProductType.B2S);
                items.add(index, product);

                index += distance;
            }
            showProducts(items);
        }

        /**
         * Appends one page of rows; page 1 first clears the adapter, so a refresh replaces rather
         * than extends the list.
         */
        void showProducts(List<Product> items) {
            if (page == 1) {
                productAdapter.clear();
                productAdapter.notifyDataSetChanged();
            }

            // Every product gets the shared player manager before it is added, so its video goes
            // through the single player.
            for (Product item : items) {
                item.setVideoPlayerManager(videoManager);
                products.add(item);

                // The adapter position adds the header count: with one header, the 20th product
                // (index 19) is inserted at position 20.
                productAdapter.notifyItemInserted(products.size() - 1 + scrollHelper.getZero());
            }
            // A search or filter that matches nothing shows the empty panel.
            emptyLayout.setVisibility(products.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);

            // After the first page is laid out, the first product is made active on the child just
            // after the header, then the calculator re-evaluates the visible range.
            if (page == 1) {
                // Play new video on first
                productRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!products.isEmpty()) {
                            int index = scrollHelper.getZero();

                            products.get(0).setActive(scrollHelper.getChildAt(index), index);
                            visibilityCalculator.setActive(0, scrollHelper.getChildAt(index));

                            visibilityCalculator.onScrollStateIdle(scrollHelper, scrollHelper.getFirstVisiblePosition(), scrollHelper.getLastVisiblePosition());
                        }
                    }
                });
            }

            // Cleared only after the rows are added, letting endless scroll ask for the next page.
            loading = false;
        }

        /**
         * Only a failed first page shows the empty panel and hides the list; a failed later page
         * leaves the loaded rows in place.
         */
        @Override
        public void Failure(ApiError error) {
            if (page == 1) {
                // Show empty layout
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Runs on success and failure alike in this class: stops the spinner and reveals the list
         * via hideLogo.
         */
        @Override
        public void Finish(boolean success) {
            refreshLayout.setRefreshing(false);
            hideLogo();
        }
    }

    /**
     * Wraps each vendor in a BL1 Product so the product adapter can show it; vendor rows get no
     * player manager.
     */
    private class VendorListCallback extends ApiCallback<List<VendorData>> {
        @Override
        public void Success(List<VendorData> items, Response response) {
            if (page == 1) {
                productAdapter.clear();
                productAdapter.notifyDataSetChanged();
            }

            for (VendorData item : items) {
                Product product = new Product();
                product.vendor = item;
                product.setProductType(ProductType.BL1);
                products.add(product);

                productAdapter.notifyItemInserted(products.size() - 1 + scrollHelper.getZero());
            }
            // A successful answer hides the empty panel even when it brings no vendors.
            emptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            loading = false;
        }

        @Override
        public void Failure(ApiError error) {
            if (page == 1) {
                // Show empty layout
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void Finish(boolean success) {
            refreshLayout.setRefreshing(false);
            hideLogo();
        }
    }

    /**
     * Builds one list from the brand response: unfollowed vendors as BL1 rows, followed vendors
     * spread among them as B2S rows, and banners in the header flipper.
     */
    private class BrandListCallback extends ApiCallback<BrandList> {
        @Override
        public void Success(BrandList items, Response response) {
            List<Product> list = new ArrayList<>();

            // Loading non-following list
            if (items.getUnfollowCnt() > 0) {
                // Unfollowed vendors form the base list in response order.
                for (VendorData item : items.getUnfollow()) {
                    Product product = new Product();
                    product.vendor = item;
                    product.setProductType(ProductType.BL1);
                    list.add(product);
                }
            }

            // Recommended vendor list
            if (items.getFollowCnt() > 0) {
                // The spacing comes from the total count over the followed count; a spacing of 1
                // is raised to 2 so two B2S rows are never placed side by side.
                int distance = (int) Math.ceil(items.getCount() / items.getFollowCnt());
                if (distance == 1) {
                    distance = 2;
                }

                // With spacing 3, inserts go to index 3, then 6, and so on, each shifting the rows
                // after it.
                int index = distance;
                for (VendorData item : items.getFollow()) {
                    Product product = new Product();
                    product.vendor = item;
                    product.setProductType(ProductType.B2S);

                    // Index setting, if item count is less than index
                    if (list.size() < index) {
                        // When the list is shorter than the target index, the row goes before the
                        // last item, or to the front of an empty list; with 4 rows and spacing 3
                        // the inserts land at 3, 4 and 5.
                        index = list.size() == 0 ? 0 : (list.size() - 1);
                    }
                    list.add(index, product);
                    index += distance;
                }
            }

            // Banner loading
            if (items.getBannerCnt() > 0) {
                DeviceInfo.setDeviceInfo(getActivity());
                final int width = DeviceInfo.getDeviceWidth();
                final int height = DisplayUtils.DpToPixel(getActivity(), 240);

                // Add child view to brand flipper
                brandFlipper.removeAllViews();
                // The flipper is rebuilt from scratch, one inflated page per banner showing the
                // vendor name; a tap opens that vendor.
                for (final VendorData item : items.getBanner()) {
                    View root = getActivity().getLayoutInflater().inflate(R.layout.list_item_brand_b1l, null);

                    TypefaceTextView vendor = (TypefaceTextView) root.findViewById(R.id.tvBrandName);
                    vendor.setText(item.getVendorName());

                    final ImageView background = (ImageView) root.findViewById(R.id.ivImage);
                    // The background image is loaded once the view's queue runs, at device width
                    // by 240 dp.
                    background.post(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.writeLog("ProdListFragment", item.vendor_background);

                            ImageLoader.setProductCropImage(background,
                                    R.drawable.place_holder_product_small,
                                    item.vendor_background,
                                    width,
                                    height);
                        }
                    });
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shopListener != null) {
                                shopListener.vendorClick(item);
                            }
                        }
                    });

                    brandFlipper.addView(root);
                }

                // Flipping starts from the first banner, and the indicator follows the displayed
                // child at the end of each in-animation.
                brandFlipper.setDisplayedChild(0);
                brandFlipper.startFlipping();

                // Flipper animation
                brandFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        brandIndicator.setCurrentItem(brandFlipper.getDisplayedChild());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // Pager control
                ViewPager pager = new ViewPager(getActivity());
                // This pager is only handed to the indicator to give it one page per banner; its
                // fragments are blank and it is never added to the layout.
                pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        return new Fragment();
                    }

                    @Override
                    public int getCount() {
                        return items.getBannerCnt();
                    }
                });

                brandIndicator.setViewPager(pager);
            }

            // Show products
            showProducts(list);
        }

        /**
         * Same paging rules as the product callback, but rows get no player manager and the empty
         * panel stays hidden after a success.
         */
        void showProducts(List<Product> items) {
            if (page == 1) {
                productAdapter.clear();
                productAdapter.notifyDataSetChanged();
            }

            for (Product item : items) {
                products.add(item);
                productAdapter.notifyItemInserted(products.size() - 1 + scrollHelper.getZero());
            }
            // Unlike ProductListCallback, an empty result here does not show the empty panel.
            emptyLayout.setVisibility(View.INVISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            loading = false;
        }

        @Override
        public void Failure(ApiError error) {
            if (page == 1) {
                // Show empty layout
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void Finish(boolean success) {
            refreshLayout.setRefreshing(false);
            hideLogo();
        }
    }

    /**
     * Handles actions from inside a product row; click, vendorClick and commentClick go through
     * shopListener, which has to be set.
     */
    private class ProductListener extends ProductListenerAdapter {
        @Override
        public void onClick() {

        }

        @Override
        public void onLongClick() {

        }

        /**
         * Shows the customer dialog for the product's customer and mirrors its follow and unfollow
         * results onto product.vendor, so the row reflects the new state.
         */
        @Override
        public void vendorPopup(final Product product) {
            CustomerInfoDialog customerInfoDialog = new CustomerInfoDialog();
            customerInfoDialog.setData(product.getCustomerId(), product.id);
            customerInfoDialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
                @Override
                public void follow(String followId) {
                    product.vendor.isFollow = true;
                    product.vendor.vendor_follow_id = followId;
                }

                @Override
                public void unfollow() {
                    product.vendor.isFollow = false;
                }
            });
            customerInfoDialog.show(getActivity().getFragmentManager(), null);
        }

        @Override
        public void addCart(Product product) {
            ProductOptionDialog productOptionDialog = ProductOptionDialog.newInstance(product);
            productOptionDialog.show(getFragmentManager(), "");
        }

        /**
         * Rows flagged isTotalCount open their vendor; other rows open the product.
         */
        @Override
        public void click(Product product) {
            // In case of product name of total count is shown
            if (product.isTotalCount) {
                shopListener.vendorClick(product.vendor);
            } else {
                shopListener.productClick(product, false);
            }
        }

        @Override
        public void vendorClick(VendorData vendor) {
            shopListener.vendorClick(vendor);
        }

        /**
         * Opens ReviewActivity for the product id, using the Review activity type value as the
         * request code.
         */
        @Override
        public void commentClick(Product product) {
            Intent intent = new Intent(getActivity(), ReviewActivity.class);
            intent.putExtra("product_id", product.id);
            startActivityForResult(intent, ActivityType.Review.getValue());
        }
    }

    /**
     * Shared by follow and unfollow; the result list is stored in the repository and the follow id
     * is refreshed from it.
     */
    private class FollowCallback extends ApiCallback<List<VendorFollow>> {
        @Override
        public void Success(List<VendorFollow> items, Response response) {
            // The state is flipped rather than read from the answer, so it relies on the request
            // having matched the state at click time.
            vendor.isFollow = !vendor.isFollow;
            updateFollowState();

            // Replaces the cached follows with the server's list, then takes the vendor's follow
            // id from it so a later unfollow has the right id.
            VendorFollowRepository.getInstance().setVendorFollows(items);
            VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(vendor.vendor_id);
            if (vendorFollow != null) {
                vendor.vendor_follow_id = vendorFollow.vendor_follow_id;
            }
            // Calls the repository's trigger once the cache and this vendor's fields are updated.
            VendorFollowRepository.getInstance().trigger();
        }

        @Override
        public void Failure(ApiError error) {
        }
    }

    /**
     * Registered by setSearch for feed fragments; rebuilds the feed query from the repository's
     * followed vendors and reloads.
     */
    private class VendorFollowShopListener extends com.gartavio.core.listener.ProductActionListener {
        @Override
        public void refreshVendorFollow() {
            // search.filters must be non-null here; the price filter added by setSearch is dropped
            // too.
            search.filters.clear();

            // No followed vendors switches the list to new arrivals sorted by date added;
            // otherwise it shows the feed sorted by date modified, both newest first.
            List<String> vendorIds = VendorFollowRepository.getInstance().getVendorIds();
            if (vendorIds.size() == 0) {
                // Change to new arrival page
                search.name = "newarrival";
                search.sort = "date_added";
                search.order = "DESC";
            } else {
                // Change to followed product page
                search.name = "feed";
                search.sort = "date_modified";
                search.order = "DESC";
            }

            // The snapshot is retaken so a later filter reset returns to this rebuilt query rather
            // than the old one.
            com.google.gson.Gson gson = StringUtils.CreateGsonBuilder();
            searchJson = gson.toJson(search, Search.class);

            // Loading products
            onRefresh();
        }
    }
}
