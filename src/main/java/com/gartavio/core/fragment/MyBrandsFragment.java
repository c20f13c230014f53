/*
 * Shows a paged list of vendors the user follows, fetching 20 per request and appending each page
 * to the list behind the adapter. Scroll events set nearEnd; when scrolling stops, loadVendors
 * asks for the next page unless a load is running or the end is marked. Each loaded vendor is
 * flagged as followed. Vendor clicks from the adapter go to the listener given through
 * setBauShopListener.
 */
package com.gartavio.core.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gartavio.core.adapter.MyVendorAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class MyBrandsFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Owned here and passed to the adapter. Pages are appended to it and never replace earlier
     * ones.
     */
    private List<VendorData> vendors = new ArrayList<>();

    private MyVendorAdapter adapter;

    // ProgressBar.
    private ProgressBar spinner;

    // LinearLayout.
    private LinearLayout emptyLayout;

    // ListView.
    private ListView listView;

    // ProductActionListener.
    private ProductActionListener brandClickListener;

    // int.
    private int pageSize = 20;
    /**
     * Page number of the next request, starting at 1. It advances only after a full page.
     */
    private int page = 1;

    // Boolean.
    private boolean nearEnd = false;
    private boolean endReached = false;
    /**
     * Set while a request is in flight, so scroll events do not start a second one.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_brands, container, false);

        emptyLayout = (LinearLayout) view.findViewById(R.id.llEmptyMyBrands);
        emptyLayout.setVisibility(View.GONE);

        adapter = new MyVendorAdapter(getActivity(), vendors);
        adapter.setBauShopListener(new ProductActionListener() {
            @Override
            public void vendorClick(VendorData vendor) {
                // Forwards to brandClickListener, which must be set before a vendor is clicked.
                brandClickListener.vendorClick(vendor);
            }
        });
        listView = (ListView) view.findViewById(R.id.lvMyBrands);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.VISIBLE);

        loadVendors();

        return view;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 判斷有無滾動到listview底部
        if (vendors.size() == 0 || loading)
            return;

        // The next page loads only when the list comes to rest near its end.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (nearEnd && !endReached) {
                loadVendors();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 items the threshold is 13.33. A first visible index of 8 with 6 rows
        // visible gives 14, so nearEnd is true.
        nearEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= (totalItemCount / 1.5);
    }

    public void setBauShopListener(ProductActionListener brandClickListener) {
        this.brandClickListener = brandClickListener;
    }

    private void loadVendors() {
        loading = true;
        ApiClient api = ApiClient.instance();
        api.getVendorFollowList(pageSize, page, new ApiCallback<List<VendorData>>() {
            @Override
            public void Success(List<VendorData> result, Response response) {
                // Every vendor on this list is followed, so isFollow is set before the vendors are
                // added.
                for (VendorData vendor: result) {
                    vendor.isFollow = true;
                }
                vendors.addAll(result);
                // End is marked when the returned page holds fewer than pageSize items.
                // Otherwise page advances for the next request.
                if (result.size() < pageSize) {
                    endReached = true;
                } else {
                    page++;
                }
            }

            @Override
            public void Failure(ApiError error) {}

            @Override
            public void Finish(boolean success) {
                // On failure, page 0 shows the empty layout; any other page marks the end so
                // scrolling stops requesting.
                if (success) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    if (page == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        endReached = true;
                    }
                }
                spinner.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();

                // Cleared last, so a scroll stop can ask for the next page only after the adapter
                // has been updated.
                loading = false;
            }
        });
    }
}
