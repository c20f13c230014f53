/*
 * Shows a full-screen, swipeable list of products in a VideoDetailListFragment, starting from the
 * ProductCache entry chosen by the product key extra. The activity registers itself as the cache's
 * listener, and paging takes one of two routes. With no Search filter the cache is asked to load
 * more, and it later calls notify with a key. With a filter the API is queried and
 * ProductListCallback appends the results. Either route ends by asking the fragment to redraw, and
 * finish drops this key's cache entry and unregisters the listener.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.child.VideoDetailListFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ProductDetailListActivity extends FragmentActivity implements ProductCache.Listener {

    private VideoDetailListFragment productFragment;
    public static final String TAG_NAME = "name";
    public static final String TAG_PAGE = "page";
    public static final String TAG_INDEX = "index";
    public static final String TAG_REVIEW = "review";
    public static final String TAG_GIFT = "gift";
    public static final String TAG_PRODUCT_KEY = "product_key";
    public static final String TAG_SEARCH = "Search";
    private Search search = null;

    /**
     * Holds the list the fragment is built with; the API callback appends each further page of a
     * filtered search here.
     */
    private List<Product> products = new ArrayList<Product>();
    /**
     * Key of the cache entry this screen reads; it is -1 when the extra is absent, and it is also
     * the key removed in finish and matched in notify.
     */
    private int productKey = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_product_detail_list);
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
        DeviceInfo.setFullScreen(this, true);

        Intent intent = getIntent();
        final String name = intent.getStringExtra(TAG_NAME);
        // Missing extras fall back to page 1, index 0 and no review view, so the fragment opens on
        // the first item.
        final int page = intent.getIntExtra(TAG_PAGE, 1);
        final int currentIndex = intent.getIntExtra(TAG_INDEX, 0);
        final boolean isReview = intent.getBooleanExtra(TAG_REVIEW, false);
        final String giftId = intent.getStringExtra(TAG_GIFT);
        productKey = intent.getIntExtra(TAG_PRODUCT_KEY, -1);
        final String strSearch = intent.getStringExtra(TAG_SEARCH);

        // Search arrives as JSON text; a null or blank extra leaves search null, which sends
        // paging to the cache instead of the API.
        if (!StringUtils.IsNullOrWhiteSpace(strSearch)) {
            final Gson gson = StringUtils.CreateGsonBuilder();
            search = gson.fromJson(strSearch, Search.class);
        }

        // Registering before the list is read means a cache notify for this key can reach the
        // activity from the start.
        ProductCache.getInstance().setListener(this);
        products = ProductCache.getInstance().getProduct(productKey);

        productFragment = VideoDetailListFragment.newInstance(
                name,
                products,
                new VideoDetailListFragment.VideoDetailListener() {
                    @Override
                    public void refresh() {

                    }
                    @Override
                    public void loadMore(int page) {

                        // Without a search the cache pages itself; with one, the next page comes from the API
                        if (search == null) {
                            ProductCache.loadMore(productKey);
                        }

                        if (search != null) {
                            final ApiClient apiClient = ApiClient.instance();
                            // Asks for 20 products per page, for the page number the fragment
                            // passes in; ProductListCallback handles the reply.
                            apiClient.getProducts(20, page, search, new ProductDetailListActivity.ProductListCallback());
                        }
                    }
                });
        productFragment.setCurrentIndex(currentIndex);
        productFragment.setPageCount(page);
        productFragment.setShowReview(isReview);
        productFragment.showGift(giftId);

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.flRoot, productFragment);
        fragmentTransaction.commit();

        final ImageView ivClose = (ImageView)findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LogHelper.writeLog("ProductDetailListActivity", name + ", " + productKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cleanup happens here, so it runs for the close button and for any other caller of finish.
     * The key's cache entry is removed and the listener cleared before the activity goes.
     */
    @Override
    public void finish() {
        ProductCache.getInstance().removeProduct(productKey);
        ProductCache.getInstance().removeListener(this);
        super.finish();
    }

    /**
     * Handles one API page. Success appends the returned items, Failure does nothing, and Finish
     * redraws the fragment however the call ended.
     */
    private class ProductListCallback extends ApiCallback<List<Product>> {
        @Override
        public void Success(final List<Product> data, final Response response) {
            products.addAll(data);
        }

        @Override
        public void Failure(final ApiError error) {
        }

        @Override
        public void Finish(final boolean success) {
            if (productFragment != null) {
                productFragment.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void loadMore(int key) {

    }

    /**
     * The cache may report changes for other keys. Only a match with this screen's productKey logs
     * the current list size and redraws the fragment.
     */
    @Override
    public void notify(int key) {
        if (productKey == key) {
            LogHelper.writeLog("ProductDetailListActivity", "notify " + key + ", count " + products.size());
            if (productFragment != null) {
                productFragment.notifyDataSetChanged();
            }
        }
    }

}
