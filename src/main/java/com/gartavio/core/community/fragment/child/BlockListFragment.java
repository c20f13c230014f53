/*
 * Lists blocked vendors in a paged RecyclerView. Page 1 loads on creation, on pull-to-refresh and
 * on the refresh button, and the endless scroll listener asks for later pages of 20 as the user
 * scrolls. Each success appends to the vendors list the adapter shows, while a page-1 result first
 * clears that list and resets the scroll listener. The isLoading flag lets onLoadMore skip a
 * request while another is in flight.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import gartavio.library.layout.EndlessScrollListener;

import com.gartavio.core.adapter.VendorAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class BlockListFragment extends CommunityBaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    private EndlessScrollListener endlessScrollListener;
    private RecyclerView userListView;
    private VendorAdapter vendorAdapter;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by loadPage and by onLoadMore, and cleared only when a page arrives; onLoadMore does
     * nothing while it is set.
     */
    private boolean isLoading;
    /**
     * The adapter is built on this same list, so it is changed in place and each change is
     * followed by notifyDataSetChanged.
     */
    private List<VendorData> vendors = new ArrayList<>();


    public static BlockListFragment newInstance(String sectionName) {
        BlockListFragment fragment = new BlockListFragment();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_userlist, container, false);

        setToolbarTitle(rootView, R.string.fragment_block_list_title);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.llEmpty);
        // Hidden until a page-1 request fails.
        emptyLayout.setVisibility(View.INVISIBLE);

        Button btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and hides the empty view before reloading from page 1.
                swipeRefreshLayout.setRefreshing(true);
                emptyLayout.setVisibility(View.INVISIBLE);
                onRefresh();
            }
        });

        vendorAdapter = new VendorAdapter(getContext(), vendors, VendorAdapter.VendorType.block);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // The page number comes from the listener; the flag is set here and again inside
                // loadPage.
                if (!isLoading) {
                    isLoading = true;
                    loadPage(current_page);
                }
            }
        };

        userListView = (RecyclerView) rootView.findViewById(R.id.rvUserList);
        userListView.setLayoutManager(linearLayoutManager);
        userListView.setAdapter(vendorAdapter);
        userListView.addOnScrollListener(endlessScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.apptheme_primary, R.color.apptheme_primary_dark, R.color.apptheme_primary);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner stays on for the first load until the request's Finish callback.
        swipeRefreshLayout.setRefreshing(true);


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
        loadPage(1);
    }

    private void loadPage(final int pageIndex) {

        isLoading = true;
        ApiClient client = ApiClient.instance();
        // Asks for 20 items per page; page numbers start at 1.
        client.getBlockList(20, pageIndex, new ApiCallback<List<VendorData>>() {
            @Override
            public void Success(List<VendorData> vendorDatas, Response response) {
                // A page-1 result replaces the list and resets the scroll listener's state; later
                // pages only append.
                if (pageIndex == 1) {
                    vendors.clear();
                    vendorAdapter.notifyDataSetChanged();
                    endlessScrollListener.clear();
                }

                vendors.addAll(vendorDatas);
                vendorAdapter.notifyDataSetChanged();

                emptyLayout.setVisibility(View.INVISIBLE);
                isLoading = false;
            }

            @Override
            public void Failure(ApiError error) {
                // When page 1 fails, the list is emptied and the empty view with its refresh
                // button is shown; when a later page fails, the items already loaded stay.
                if (pageIndex == 1) {
                    vendors.clear();
                    vendorAdapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void Finish(boolean success) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });


    }
}
