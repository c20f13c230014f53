/*
 * Loads manufacturers from the backend into a staggered grid and reports taps to a
 * ProductActionListener. onCreateView wires the views and starts the first load. loadManufacturers
 * shows the spinners, appends each manufacturer whose sort_order is not "-1" to the list the
 * adapter reads, and hides the spinners when the request finishes. Pull-to-refresh is turned off
 * after a successful load and on after a failure, so a failed load can be retried by pulling,
 * which clears the adapter and loads again.
 */
package com.gartavio.core.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.gartavio.core.adapter.ManufacturerAdapter;
import com.gartavio.core.adapter.product.ProductListenerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ManufacturerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Set directly by newInstance and read back from the arguments when the view is rebuilt from
     * saved state.
     */
    private String sectionName;
    private ProgressBar progressBar;
    private StaggeredGridView gridView;
    private SwipeRefreshLayout swipeRefresh;
    private ManufacturerAdapter adapter;
    private ProductActionListener listener;
    private Search search = new Search();

    /**
     * Handed to the adapter; Success appends to it without clearing it first.
     */
    private ArrayList<Manufacturer> manufacturers = new ArrayList<>();

    public ManufacturerFragment() {

    }

    public static ManufacturerFragment newInstance(String title) {
        ManufacturerFragment fragment = new ManufacturerFragment();
        Bundle args = new Bundle();
        args.putString("section_name", title);
        fragment.setArguments(args);
        fragment.sectionName = title;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_manufacturer, container, false);
        // Only a restored fragment rereads its title; a new one already has it from newInstance.
        if (savedInstanceState != null && getArguments() != null) {
            sectionName = getArguments().getString("section_name");
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.
                activity_main_swipe_refresh_layout);

        swipeRefresh.setColorSchemeResources(R.color.apptheme_primary,
                R.color.apptheme_primary_dark,
                R.color.apptheme_primary);

        swipeRefresh.setOnRefreshListener(this);
        // The grid stays hidden until a load finishes.
        swipeRefresh.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);

        progressBar.setVisibility(View.GONE);

        adapter = new ManufacturerAdapter(getActivity(), manufacturers);
        gridView = (StaggeredGridView) rootView.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Empties the adapter before the first load starts.
        adapter.clear();
        adapter.notifyDataSetChanged();

        adapter.setProductListener(new ProductListenerAdapter(){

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


                // Forwards product taps from the grid items to the listener as a plain product
                // click with no cart button.
                listener.productClick(product, false);
            }

            @Override
            public void vendorClick(VendorData vendorData) {

            }
        });

        // Shows the indicators at once; loadManufacturers posts the same state again through the
        // refresh layout.
        progressBar.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(true);
        loadManufacturers();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRefresh:
                loadManufacturers();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object o = adapterView.getItemAtPosition(i);
        Manufacturer manufacturer = (Manufacturer) o;

        if (listener != null) {
            listener.manufacturerClick(manufacturer);
        }
    }

    @Override
    public void onRefresh() {
        // Clears before reloading so a refresh does not append the same manufacturers a second
        // time.
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadManufacturers();
    }

    private void loadManufacturers() {
        // Posted to the view's message queue, so the indicator state is applied on the UI thread.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(true);
            }
        });

        ApiClient client = ApiClient.instance();
        client.getManufacturers(new ApiCallback<List<Manufacturer>>() {
            @Override
            public void Success(List<Manufacturer> manufacturers, Response response) {
                // Manufacturers with sort order "-1" are hidden
                for (Manufacturer manufacturer : manufacturers) {
                    // Exact string comparison: only a sort_order of exactly "-1" is skipped.
                    if (!manufacturer.sort_order.equals("-1")) {
                        ManufacturerFragment.this.manufacturers.add(manufacturer);
                    }
                }

                swipeRefresh.setVisibility(View.VISIBLE);
                // After a successful load pull-to-refresh is switched off.
                swipeRefresh.setEnabled(false);
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                swipeRefresh.setVisibility(View.VISIBLE);
                // After a failure the grid is shown and pulling is allowed, so onRefresh can retry
                // the load.
                swipeRefresh.setEnabled(true);
            }

            @Override
            public void Finish(boolean success) {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }
        });

    }

    public String getName() {
        return sectionName;
    }

    public Search getSearch() {
        return search;
    }

    /**
     * The reload, which clears the list first, happens only once the view exists. A null search
     * is stored but never triggers a load.
     */
    public void setSearch(Search search) {
        this.search = search;
        if (this.search != null && swipeRefresh != null) {
            onRefresh();
        }
    }

    /**
     * Receives product and manufacturer taps; the product click callback calls it without a null
     * check.
     */
    public void setBauShopListener(ProductActionListener listener) {
        this.listener = listener;
    }
}
