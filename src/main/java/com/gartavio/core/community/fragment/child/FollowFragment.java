/*
 * Shows a paged, pull-to-refresh list of vendor entries for one customer: either that customer's
 * fans or the accounts they follow, chosen by FollowType. loadPage sends the API request and
 * records the page number. The shared callback then replaces the list on page 1 or appends to it
 * on later pages, and it sets the empty view and the spinner. An isLoading flag is set by loadPage
 * and cleared by the callback, so the endless scroll listener does not start a second request
 * while one is pending. A broadcast receiver, registered from onCreate to onDestroy, updates the
 * follow state of loaded entries when a follow or unfollow result arrives.
 */
package com.gartavio.core.community.fragment.child;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gartavio.core.adapter.VendorAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;
import gartavio.library.layout.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class FollowFragment extends CommunityBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public enum FollowType{
        fans,
        following
    }

    /**
     * Decides which endpoint loadPage calls and which toolbar title is shown. Any value other than
     * fans is treated as following.
     */
    private FollowType followType;
    private String customerId;
    private List<VendorData> vendors = new ArrayList<>();
    private VendorAdapter vendorAdapter;
    /**
     * Page number of the request in flight. The callback uses it to tell a reload (1) from an
     * append.
     */
    private int currentPage = 1;
    /**
     * True from loadPage until Success or Failure runs. onLoadMore checks it before asking for
     * another page.
     */
    private boolean isLoading;

    private LinearLayout emptyView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView vendorListView;
    private EndlessScrollListener scrollListener;

    /**
     * Sets the fields directly and also stores them in the arguments Bundle, so a fragment the
     * system recreates still gets them back in onCreate.
     */
    public static FollowFragment newInstance(FollowType type, String customer_id){
        FollowFragment fragment = new FollowFragment();
        fragment.followType = type;
        fragment.customerId = customer_id;

        Bundle args = new Bundle();
        args.putSerializable("followType", type);
        args.putString("customerId", customer_id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            followType = (FollowType) args.getSerializable("followType");
            customerId = args.getString("customerId");
        }

        // Must stay paired with the unregisterReceiver call in onDestroy. The action string must
        // match the one used by whoever sends follow results.
        this.getActivity().registerReceiver(followReceiver, new IntentFilter("ACTION_FOLLOW_BROADCAST_RECEIVER"));
    }

    @Override
    public void onDestroy() {
        this.getActivity().unregisterReceiver(followReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_userlist, container, false);

        if (followType == FollowType.fans){
            setToolbarTitle(rootView, R.string.fragment_edit_profile_fans);
        }
        else{
            setToolbarTitle(rootView, R.string.fragment_edit_profile_following);
        }

        emptyView = (LinearLayout)rootView.findViewById(R.id.llEmpty);
        // Hidden until the first page fails to load.
        emptyView.setVisibility(View.INVISIBLE);

        Button btnRefresh = (Button)rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner by hand, because onRefresh is called directly here rather than
                // by a swipe.
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.INVISIBLE);
                FollowFragment.this.onRefresh();
            }
        });

        vendorAdapter = new VendorAdapter(getContext(), vendors, VendorAdapter.VendorType.follow);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if (!isLoading)
                {
                    isLoading = true;
                    // isLoading is set here and again inside loadPage. Both set it before the
                    // request is sent, so a second scroll event that arrives before the response
                    // is ignored.
                    loadPage(current_page);
                }
            }
        };

        vendorListView = (RecyclerView)rootView.findViewById(R.id.rvUserList);
        vendorListView.setLayoutManager(linearLayoutManager);
        vendorListView.setAdapter(vendorAdapter);
        vendorListView.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.apptheme_primary,
                R.color.apptheme_primary_dark,
                R.color.apptheme_primary);

        refreshLayout.setOnRefreshListener(this);
        // The first load starts with the spinner already showing. Finish turns it off whether the
        // load succeeds or fails.
        refreshLayout.setRefreshing(true);

        loadPage(1);

        return rootView;
    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onRefresh() {
        // A swipe always reloads from page 1. The callback then clears the old list before adding
        // the new results.
        loadPage(1);
    }


    private void loadPage(int page)
    {
        isLoading = true;
        // Saved before the request is sent, because the callback reads it and receives no page
        // number of its own.
        currentPage = page;

        if (followType == FollowType.fans)
        {
            // Both requests ask for 20 items per page.
            ApiClient.instance().getCustomerFans(customerId, 20, page, vendorCallback);
        }
        else {
            ApiClient.instance().getCustomerFollowing(customerId, 20, page, vendorCallback);
        }
    }


    ApiCallback<List<VendorData>> vendorCallback = new ApiCallback<List<VendorData>>() {
        @Override
        public void Success(List<VendorData> vendorDatas, Response response) {
            if (currentPage == 1)
            {
                // Page 1 means a reload. The list and the scroll listener are cleared before the
                // new results are added, so entries from an earlier load are not kept.
                vendors.clear();
                vendorAdapter.notifyDataSetChanged();
                scrollListener.clear();
            }

            vendors.addAll(vendorDatas);
            vendorAdapter.notifyDataSetChanged();

            emptyView.setVisibility(View.INVISIBLE);
            isLoading = false;
        }

        @Override
        public void Failure(ApiError error) {
            // Only a failed first page clears the list and shows the empty view with its refresh
            // button. When a later page fails, the loaded entries stay and only isLoading is
            // released, so scrolling can try again.
            if (currentPage == 1)
            {
                vendors.clear();
                vendorAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
            isLoading = false;
        }

        @Override
        public void Finish(boolean success) {
            refreshLayout.setRefreshing(false);
        }
    };

    FollowBroadcastReceiver followReceiver = new FollowBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignores broadcasts while there is no list. Otherwise the intent is passed to the
            // base receiver.
            if (vendors == null) return;

            super.onReceive(context, intent);
        }

        @Override
        protected void onFollowResult(CustomerFollow customerFollow) {
            // A follow result is matched by vendor id and customer id, because the entry has no
            // follow id yet. It then stores the new follow id so that a later unfollow can find
            // the entry.
            if (customerFollow.isResultFollow){
                for (VendorData vendor : vendors) {
                    if (vendor.vendor_id != null && vendor.vendor_id.equals(customerFollow.requestVendorId)
                            && vendor.customer_id.equals(customerFollow.requestCustomerId)){
                        vendor.isFollow = true;
                        vendor.vendor_follow_id = customerFollow.resultFollowId;
                    }
                }
            }
            else{
                for (VendorData vendor : vendors) {
                    // An unfollow result is matched only by follow id. The id is then reset to an
                    // empty string rather than null, so the null check here does not exclude that
                    // entry the next time.
                    if (vendor.vendor_follow_id != null && vendor.vendor_follow_id.equals(customerFollow.requestFollowId)) {
                        vendor.isFollow = false;
                        vendor.vendor_follow_id = "";
                    }
                }
            }

            // Refreshes every row once, after all matching entries have been updated.
            vendorAdapter.notifyDataSetChanged();
        }
    };
}
