/*
 * Parses the vendor from the intent, puts its name in the toolbar and hosts a ProductListFragment
 * that shows only that vendor's products, sorted by date added in descending order. The fragment's
 * search is fetched, edited and handed back before the fragment is attached, so its first load
 * already uses the vendor filter. Product taps come back through shopListener, which opens
 * ProductDetailActivity with the product serialised as JSON.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;

import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.fragment.ProductListFragment;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A brand's page: the vendor header (background, avatar, description, follow) over a grid of
 * the brand's products, newest first. The vendor comes as JSON in code_vendor.
 */
public class BrandProfileActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_profile);

        Gson gson = StringUtils.CreateGsonBuilder();
        VendorData vendor = gson.fromJson(getIntent().getStringExtra("code_vendor"), VendorData.class);
        setupToolbar(vendor.getVendorName());

        ProductListFragment fragment = ProductListFragment.newInstance(vendor.getVendorName(), ProductType.Vendor_2way, 10, true);
        fragment.setVendor(vendor);

        Search search = fragment.getSearch();
        search.sort = Search.SORT_DATE_ADDED;
        search.order = Search.ORDER_DESC;
        // A fresh list replaces any filters in the fragment's default search, so the vendor filter
        // is the only one.
        search.filters = new ArrayList<Search.Filter>();
        Search.Filter filter = search.newInstanceFilter();
        filter.field = Search.Filter.FIELD_VENDOR;
        filter.operand = Search.Filter.OPERATOR_EQUAL;
        filter.value = vendor.vendor_id;
        search.filters.add(filter);
        // Set before the transaction below commits, so the fragment is attached already carrying
        // the vendor filter.
        fragment.setSearch(search, true);
        fragment.setBauShopListener(shopListener);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flBrandContainer, fragment)
                .commit();
    }

    // A product tapped in the grid opens its detail page.
    private final ProductActionListener shopListener = new ProductActionListener() {
        @Override
        public void productClick(Product product, boolean isCartMapping) {
            Gson gson = StringUtils.CreateGsonBuilder();
            Intent intent = new Intent(BrandProfileActivity.this, ProductDetailActivity.class);
            // The product travels as a JSON string, so ProductDetailActivity has to parse it with
            // a Gson setup that matches this one.
            intent.putExtra(ProductDetailActivity.PRODUCT_TAG, gson.toJson(product, Product.class));
            intent.putExtra(ProductDetailActivity.CART_TAG, isCartMapping);
            startActivityForResult(intent, ActivityType.ProductVideo.getValue());
        }
    };
}
