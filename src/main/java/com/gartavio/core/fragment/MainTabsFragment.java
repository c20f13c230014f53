/*
 * Builds a tabbed pager of ProductListFragment pages and relays their user actions to one
 * ProductActionListener. In category mode the pages come from the list of categories passed to
 * newInstance, one page per category. Otherwise they come from MainConfigStore's main list, with a
 * fixed set of five default pages when that list yields none. loadPages runs inside onCreateView
 * and needs isCategory, categories and tabStrip to be set first. On resume the current page's
 * filter state and main-category flag go to the listener; in non-category mode each page selection
 * also sends its title and starts that page's data load.
 */
package com.gartavio.core.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gartavio.library.layout.PagerSlidingTabStrip;

import com.gartavio.core.adapter.FragmentListPagerAdapter;
import com.gartavio.core.dialog.FilterDialog;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.MainList;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainTabsFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Pages in tab order; the index matches the pager position used by onResume, onPageSelected,
     * showFilter and getName.
     */
    private ArrayList<ProductListFragment> fragments;
    private ProductActionListener listener;
    /**
     * Set by the category newInstance; selects category pages in loadPages and skips the listener
     * updates in onPageSelected.
     */
    public boolean isCategory = false;
    /**
     * Holds what newInstance received or, on recreation, a fixed-size list parsed back from the
     * JSON argument.
     */
    public List<Category> categories;

    /**
     * Assigned only when onCreateView restores from arguments; newInstance keeps the title in the
     * arguments alone.
     */
    public String name;

    /**
     * The title is stored under "section_name". onCreateView reads name back from the arguments
     * when the fragment is recreated.
     */
    public static MainTabsFragment newInstance(String title) {
        MainTabsFragment fragment = new MainTabsFragment();
        Bundle args = new Bundle();
        args.putString("section_name", title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The categories are kept in the arguments too, so that onCreateView restores category mode
     * in a fragment re-created through the no-arg constructor.
     */
    public static MainTabsFragment newInstance(String title, List<com.gartavio.core.models.Category> child) {
        MainTabsFragment fragment = new MainTabsFragment();
        Bundle args = new Bundle();
        args.putString("section_name", title);
        args.putString("categories", StringUtils.CreateGsonBuilder().toJson(child));
        fragment.setArguments(args);
        fragment.isCategory = true;
        fragment.categories = child;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Restores only when savedInstanceState is present; on a fresh creation name stays unset
        // and the fields newInstance filled in are used as they are.
        if (savedInstanceState != null && getArguments() != null) {
            name = getArguments().getString("section_name");
            // Categories already in memory win over the JSON copy; the array Gson returns is
            // wrapped with Arrays.asList.
            if (categories == null && getArguments().containsKey("categories")) {
                isCategory = true;
                categories = Arrays.asList(StringUtils.CreateGsonBuilder().fromJson(getArguments().getString("categories"), Category[].class));
            }
        }

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        // Must precede setAdapter, since the adapter and the offscreen limit both read the list it
        // builds.
        loadPages();

        pager.setAdapter(new FragmentListPagerAdapter(getChildFragmentManager(), fragments));
        // A limit equal to the page count keeps every page alive, e.g. with 5 pages the limit is 5
        // and no page is destroyed while swiping.
        pager.setOffscreenPageLimit(fragments.size());
        // 4 dp converted to pixels for the current screen density, e.g. 8 px at density 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(this);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_default));
        tabStrip.setTypeface(typeface, Typeface.NORMAL);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Skips the update until a listener is set and the view and pages exist; otherwise the
        // current page's filter state and main-category flag are sent again.
        if (listener != null && pager != null && fragments != null) {

            int idx = pager.getCurrentItem();

            ProductListFragment prodListFragment = fragments.get(idx);
            listener.setFilter(prodListFragment.getFilter());
            listener.changeMainCategory(prodListFragment.getShowFiler());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Category pages get no listener updates and no onDataLoad call on selection; other pages
        // push their state and title, then load their data.
        if (!isCategory && listener != null) {
            ProductListFragment prodListFragment = fragments.get(position);
            listener.changeMainCategory(prodListFragment.getShowFiler());
            listener.setFilter(prodListFragment.getFilter());
            listener.setTitleText(prodListFragment.name);

            prodListFragment.onDataLoad();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Category mode always opens the category filter; otherwise the current page's own filterType
     * is used.
     */
    public void showFilter() {

        ProductListFragment listFragment = fragments.get(pager.getCurrentItem());

        if (isCategory) {
            listFragment.showFilter(FilterDialog.FilterType.Category);
        } else {
            listFragment.showFilter(listFragment.filterType);
        }
    }

    /**
     * Returns the title of the page currently shown, not the section name stored in the arguments.
     */
    public String getName() {
        ProductListFragment prodListFragment = fragments.get(pager.getCurrentItem());
        return prodListFragment.name;
    }

    private void loadPages() {
        // Rebuilt from scratch on every onCreateView, so pages from an earlier view are replaced.
        fragments = new ArrayList<>();

        if (isCategory) {
            for (Category category : categories) {
                fragments.add((ProductListFragment) createCategory(category));
            }
        } else {

            // Each main-list entry gets a delay value 1000 larger than the one before, e.g. 0,
            // 1000, 2000 for three entries; the value also grows for an entry whose type matches
            // no case, which adds no page.
            int delay = 0;
            List<MainList> mainList = MainConfigStore.getMainList();
            for (MainList main : mainList) {
                switch (main.getMain_type()) {
                    case "FEED":
                        fragments.add((ProductListFragment) createFeedFragment(main, delay));
                        break;
                    case "BRAND":
                        fragments.add((ProductListFragment) createBrandFragment(main, delay));
                        break;
                    case "PRODUCT":
                        fragments.add((ProductListFragment) createProductFragment(main, delay));
                        break;
                }

                delay += 1000;
            }

            // A single entry hides the tab strip; this tests the main list size, not the number of
            // pages built.
            if (mainList.size() == 1) {
                tabStrip.setVisibility(View.GONE);
            }


            // DEFAULT
            if (fragments.size() == 0) {
                fragments.add((ProductListFragment) createDefaultFeed(0));
                fragments.add((ProductListFragment) createDefaultBrand(1000));
                fragments.add((ProductListFragment) createTopDeals(2000));
                fragments.add((ProductListFragment) createNewArrivals(3000));
                fragments.add((ProductListFragment) createOnSale(4000));
            }
        }

        getChildFragmentManager().executePendingTransactions();

        if (listener != null) {
            listener.setTitleText(fragments.get(0).name);
        }

        // Each page gets a wrapper that reads this fragment's listener field at call time, so a
        // listener set after the pages exist still receives their events, and events are dropped
        // while it is null.
        for (ProductListFragment fragment : fragments) {
            fragment.setBauShopListener(new ProductActionListener() {
                @Override
                public void productClick(Product product, boolean showCartButton) {

                    if (listener != null) {
                        listener.productClick(product, showCartButton);
                    }
                }

                @Override
                public void productVideoClick(Product product) {
                    if (listener != null) {
                        listener.productVideoClick(product);
                    }
                }

                @Override
                public void setFilter(boolean isFilter) {
                    if (listener != null) {
                        listener.setFilter(isFilter);
                    }
                }

                @Override
                public void BrowseClick(String title, List<String> categories) {
                    if (listener != null) {
                        listener.BrowseClick(title, categories);
                    }
                }

                @Override
                public void manufacturerClick(Manufacturer manufacturer) {
                    if (listener != null) {
                        listener.manufacturerClick(manufacturer);
                    }
                }

                @Override
                public void vendorClick(VendorData vendorData) {
                    if (listener != null) {
                        listener.vendorClick(vendorData);
                    }
                }

                @Override
                public void eventClick(String eventTitle, Search eventSearch) {
                    if (listener != null) {
                        listener.eventClick(eventTitle, eventSearch);
                    }
                }

                @Override
                public void manageBrand() {
                    if (listener != null) {
                        listener.manageBrand();
                    }
                }

                @Override
                public void productListClick(String name, int page, int position, ArrayList<AbsListItem> list, Search search) {
                    if (listener != null) {
                        listener.productListClick(name, page, position, list, search);
                    }
                }

            });
        }
    }

    /**
     * Feed page of type P1 built from the entry's search; with no followed vendors that search is
     * switched to new arrivals sorted by date_added descending.
     */
    private Fragment createFeedFragment(MainList main, int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(resolveTitle(main),
                ProductType.P1, delay, true);

        Search search = main.getSearch();


        List<String> vendors = VendorFollowRepository.getInstance().getVendorIds();

        if (vendors.size() == 0) {
            search.name = "newarrival";
            search.sort = "date_added";
            search.order = "DESC";
        }

        prodList.isFeed = true;
        prodList.setSearch(search, true);
        prodList.setShowFiler(false);

        return prodList;
    }

    /**
     * Brand pages get no search here, with AutoLoading off and the filter hidden.
     */
    private Fragment createBrandFragment(MainList main, int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(resolveTitle(main),
                ProductType.ConvertString(main.getItem_type()), delay, false);
        prodList.setShowFiler(false);
        prodList.AutoLoading = false;

        return prodList;
    }

    /**
     * Product pages take their item type, search and filter visibility from the entry, with
     * AutoLoading off.
     */
    private Fragment createProductFragment(MainList main, int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(resolveTitle(main),
                ProductType.ConvertString(main.getItem_type()), delay, true);
        Search search = main.getSearch();

        prodList.setSearch(search, true);
        prodList.setShowFiler(main.isFilter());
        prodList.AutoLoading = false;

        return prodList;
    }

    /**
     * Looks up a string resource named by the entry's title_id and falls back to the entry's plain
     * title when the lookup gives a null or blank result.
     */
    private String resolveTitle(MainList main) {
        String s = StringUtils.getStringResourceByName(getContext(), main.getTitle_id());

        LogHelper.writeLog("MainFragment", "ResourceByName -> " + s);
        if (StringUtils.IsNullOrWhiteSpace(s)) {
            s = main.getTitle();
        }
        LogHelper.writeLog("MainFragment", "main -> " + s);

        return s;
    }

    /*
     Default pages, used when the main list gives none
     */
    private Fragment createDefaultFeed(int delay) {
        // Unlike the configured feed, this edits the page's own search and chooses between new
        // arrivals when no vendors are followed and the followed-vendor feed sorted by
        // date_modified otherwise.
        ProductListFragment prodList = ProductListFragment.newInstance(getString(R.string.main_title_feed),
                ProductType.P1, delay, true);
        Search search = prodList.getSearch();
        List<String> vendors = VendorFollowRepository.getInstance().getVendorIds();

        if (vendors.size() == 0) {
            search.name = "newarrival";
            search.sort = "date_added";
            search.order = "DESC";

        } else {
            search.name = "feed";
            search.sort = "date_modified";
            search.order = "DESC";
        }

        prodList.isFeed = true;
        prodList.setSearch(search, true);
        prodList.setShowFiler(false);

        return prodList;
    }

    /**
     * Sorted by view descending with two filters: special greater than 0, and category not in the
     * listed id, joined with "and".
     */
    private Fragment createOnSale(int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(getString(R.string.main_title_onsale),
                ProductType.P1, delay, true);

        Search search = prodList.getSearch();
        search.name = "onsale";
        search.sort = "view";
        search.order = "DESC";

        List<String> categories = new ArrayList<>();
        categories.add("371");

        Search.Filter specialFilter = search.newInstanceFilter();

        specialFilter.field = "special";
        specialFilter.operand = ">";
        specialFilter.value = "0";

        search.filters.add(specialFilter);

        Search.Filter categoryFilter = search.newInstanceFilter();
        categoryFilter.field = "category";
        categoryFilter.operand = "not_in";
        categoryFilter.logical_operand = "and";
        categoryFilter.value = categories;

        search.filters.add(categoryFilter);
        prodList.setSearch(search, true);
        prodList.AutoLoading = false;

        return prodList;
    }

    private Fragment createTopDeals(int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(getString(R.string.main_title_topdeals),
                ProductType.P1S, delay, true);

        // Starts from a fresh Search rather than the page's own, sorted by view and excluding two
        // category ids.
        Search search = new Search();
        search.sort = "view";
        search.order = "DESC";
        search.name = "topdeals";

        List<String> categories = new ArrayList<>();
        categories.add("371");
        categories.add("211");

        Search.Filter categoryFilter = search.newInstanceFilter();
        categoryFilter.field = "category";
        categoryFilter.operand = "not_in";
        categoryFilter.logical_operand = "and";
        categoryFilter.value = categories;

        search.filters.add(categoryFilter);
        prodList.setSearch(search, true);
        prodList.AutoLoading = false;

        return prodList;
    }

    private Fragment createDefaultBrand(int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(getString(R.string.main_title_brand),
                ProductType.BL1, delay, false);
        prodList.setShowFiler(false);
        prodList.AutoLoading = false;

        return prodList;
    }

    /**
     * Excludes five category ids; the filters list is replaced with a new one holding only that
     * filter.
     */
    private Fragment createNewArrivals(int delay) {
        ProductListFragment prodList = ProductListFragment.newInstance(getString(R.string.main_title_newarrival),
                ProductType.P2, delay, true);

        Search search = new Search();
        search.name = "newarrival";
        search.sort = "date_added";
        search.order = "DESC";

        List<String> categories = new ArrayList<>();
        categories.add("181");
        categories.add("221");
        categories.add("211");
        categories.add("251");
        categories.add("371");


        Search.Filter categoryFilter = search.newInstanceFilter();
        categoryFilter.field = "category";
        categoryFilter.operand = "not_in";
        categoryFilter.logical_operand = "and";
        categoryFilter.value = categories;

        search.filters = new ArrayList<>();
        search.filters.add(categoryFilter);

        prodList.setSearch(search, true);
        prodList.AutoLoading = false;

        return prodList;
    }

    /**
     * One page per category: delay 0, type P2, a single filter of category equal to this
     * category's id, sorted by view descending, with the filter button shown.
     */
    private Fragment createCategory(Category category) {
        ProductListFragment prodList = ProductListFragment.newInstance(category.name,
                ProductType.P2, 0, true);
        Search search = new Search();
        search.name = "category";
        search.sort = "view";
        search.order = "DESC";

        Search.Filter categoryFilter = search.newInstanceFilter();
        categoryFilter.field = "category";
        categoryFilter.operand = "=";
        categoryFilter.value = category.category_id;

        search.filters = new ArrayList<>();
        search.filters.add(categoryFilter);

        prodList.setSearch(search, true);
        prodList.setShowFiler(true);

        return prodList;
    }

    /**
     * The wrappers made in loadPages read this field lazily, so it may be set before or after
     * onCreateView.
     */
    public void setBauShopListener(ProductActionListener listener) {
        this.listener = listener;
    }
}
