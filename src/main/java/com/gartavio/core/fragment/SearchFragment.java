/*
 * Runs a paged product search by name and shows the results in a one-column StaggeredGridView,
 * loading the next page of 20 when scrolling stops at the bottom. setSearchText resets paging and
 * starts the first request. getProducts builds the query, and a ProductCallback appends each page
 * to the shared products list and advances pageNumber. The flags atListEnd, loading and
 * allPagesLoaded, set by scroll events and the callback, decide when another page may be
 * requested. Taps are routed to the ProductActionListener by product type.
 */
package com.gartavio.core.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gartavio.core.adapter.ProductListAdapter;
import com.gartavio.core.adapter.product.ProductListenerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class SearchFragment extends Fragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private ProductListAdapter adapter;

    private StaggeredGridView gridView;

    /**
     * Backing list handed to the adapter; each page is appended to it in arrival order.
     */
    private ArrayList<AbsListItem> products = new ArrayList<>();

    /**
     * atListEnd is set by onScroll, loading lasts from getProducts to Finish, and allPagesLoaded
     * is set once a page comes back short. Together they gate onScrollStateChanged.
     */
    private boolean atListEnd = false;
    private boolean allPagesLoaded = false;
    private boolean loading = false;

    private int pageSize = 20;
    /**
     * 1-based page index sent with the next request; setSearchText resets it to 1.
     */
    private int pageNumber = 1;

    private LinearLayout emptyView;
    private ProgressBar progressBar;

    private String searchText;
    private ProductActionListener bauShopListener;
    /**
     * Callback for the current search. It is replaced on each new search, so replies to older
     * searches fail the this != productCallback check and are dropped.
     */
    private ProductCallback productCallback;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        gridView = rootView.findViewById(R.id.grid_view);
        emptyView = rootView.findViewById(R.id.llEmptyProd);
        Button btnRefresh = rootView.findViewById(R.id.btnRefresh);
        // The layout's refresh button is hidden; a new search starts only through setSearchText.
        btnRefresh.setVisibility(View.GONE);
        progressBar = rootView.findViewById(R.id.spinner);

        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);

        progressBar.setVisibility(View.GONE);


        adapter = new ProductListAdapter(getActivity(), products,
                ProductType.P1S);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        gridView.setPadding(0, 0, 0, 0);
        // With one column the staggered grid lays out as a plain list.
        gridView.setColumnCount(1);

        adapter.clear();
        adapter.notifyDataSetChanged();

        adapter.setProductListener(new ProductListenerAdapter() {
            @Override
            public void onClick() {
            }

            @Override
            public void onLongClick() {
            }

            @Override
            public void addCart(Product product) {
            }

            @Override
            public void click(Product product) {
                bauShopListener.productClick(product,
                        false);
            }

            @Override
            public void vendorClick(VendorData vendorData) {
            }
        });

        // Created here so a callback exists before any search runs; setSearchText replaces it.
        productCallback = new ProductCallback();

        return rootView;
    }

    private class ProductCallback extends ApiCallback<List<Product>> {
        @Override
        public void Success(List<Product> items, Response response) {
            bindProduct(items);
        }

        @Override
        public void Success(List<Product> products, List<VendorData> vendors, Response response) {
            // The parameter named products hides the field, so vendors go into the response list,
            // not the one shown. bindProduct then appends the combined list.
            LogHelper.writeLog("SearchFragment", "List<Product> products, List<VendorData> vendors, Response response");
            if (products == null)
                products = new ArrayList<>();
            // Each vendor is inserted at index 0, so vendors come first in reverse order: vendors
            // A, B give B, A, then the products. They also count toward the page-size check in
            // bindProduct.
            for (VendorData v : vendors) {
                Product product = new Product();
                product.vendor = v;
                product.setProductType(ProductType.BSEARCH);
                products.add(0, product);
            }
            bindProduct(products);
        }

        /**
         * Adds the page, then checks the size of that page. Below pageSize (20), paging
         * stops. Otherwise pageNumber moves on for the next request.
         */
        public void bindProduct(List<Product> items) {
            if (this != productCallback)
                return;
            products.addAll(items);
            // Example: a full page of 20 on page 1 makes pageNumber 2, while a page of 7 sets
            // allPagesLoaded and leaves pageNumber unchanged.
            if (items.size() < pageSize)
                allPagesLoaded = true;
            else
                pageNumber++;

            // The empty state follows the whole accumulated list, not just this page.
            emptyView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void Failure(ApiError error) {
            if (this != productCallback)
                return;
            // Clearing loading lets a later scroll request the same page again, since pageNumber
            // was not advanced.
            loading = false;
            LogHelper.showTest(getActivity(), error.message);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void Finish(boolean success) {
            if (this != productCallback)
                return;
            // Resets loading and hides the spinner, then redraws the grid with whatever
            // bindProduct added.
            loading = false;
            if(!success)
                emptyView.setVisibility(View.INVISIBLE);

            progressBar.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // The product type decides which listener call is made.
        Product product = (Product) adapterView.getItemAtPosition(position);
        if (bauShopListener != null) {
            LogHelper.writeLog("SearchFragment", "ProductType: " + product.getProductType().toString());
            switch (product.getProductType()) {
                case BL1:
                case B2S:
                case BSEARCH:
                    bauShopListener.vendorClick(product.vendor);
                    break;
                case Browse:
                case Event:
                    // Browse and Event entries open a result list: a search sorted by "view"
                    // descending, filtered to product_id in the entry's relatedId, and titled with
                    // the entry's name.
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
                    bauShopListener.eventClick(product.getName(), search);
                    break;
                case Brand:
                    // Brand entries become a Manufacturer built from the product's id, name and
                    // image.
                    Manufacturer manufacturer = new Manufacturer();
                    manufacturer.manufacturer_id = product.manufacturer_id;
                    manufacturer.name = product.getName();
                    manufacturer.image = product.image;
                    bauShopListener.manufacturerClick(manufacturer);
                    break;
                // Any other type opens the product itself.
                default:
                    bauShopListener.productClick(product, false);
                    break;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Nothing to page through before the first results arrive.
        if (products.size() == 0)
            return;

        if (scrollState == SCROLL_STATE_IDLE) {
            // A next page is requested only when scrolling has stopped at the bottom, more pages
            // may exist, no request is in flight and a search term is set.
            if (atListEnd && !allPagesLoaded && !loading && !StringUtils.IsNullOrWhiteSpace(searchText))
                getProducts();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last item is visible, e.g. first 15 + visible 5 >= total 20. An empty grid
        // (total 0) never counts as at the end.
        atListEnd =
                totalItemCount > 0 && firstVisibleItem + visibleItemCount
                        >= totalItemCount;
    }

    public void setSearchText(String search) {
        // Blank input is ignored and leaves the current results in place.
        if (StringUtils.IsNullOrWhiteSpace(search))
            return;

        this.searchText = search;
        adapter.clear();
        adapter.notifyDataSetChanged();
        // Resets paging and swaps in a fresh callback before fetching page 1. It uses the adapter
        // and views, so onCreateView must have run.
        pageNumber = 1;
        allPagesLoaded = false;
        productCallback = new ProductCallback();
        getProducts();
    }

    public void getProducts() {

        LogHelper.writeLog("SearchFragment", "getProducts");
        // Set before the request so scroll events cannot start a second one; the callback clears
        // it.
        loading = true;

        emptyView.setVisibility(View.GONE);

        // The spinner appears only for the first page; later pages load without it.
        if (pageNumber == 1)
            progressBar.setVisibility(View.VISIBLE);

        Search search = new Search();
        search.sort = "view";
        search.order = "DESC";
        // The query sorts by "view" descending with one filter, name like the search text; the
        // text is also set as search.field.
        search.name = "search";
        search.field = searchText;
        search.filters = new ArrayList<>();

        Search.Filter filter = search.newInstanceFilter();
        filter.field = "name";
        filter.operand = "like";
        filter.value = searchText;
        search.filters.add(filter);

        ApiClient client = ApiClient.instance();
        // Sends the current pageSize and pageNumber. The reply goes to productCallback as it
        // stands at this moment.
        client.getProducts(pageSize, pageNumber, search, productCallback);
    }

    public void setBauShopListener(ProductActionListener bauShopListener) {
        this.bauShopListener = bauShopListener;
    }
}
