/*
 * Shows a vertically paged feed of product videos, one VideoShopFragment per product, with a
 * single SingleVideoPlayerManager shared by every page. The product list is seeded from
 * ProductTimeRepository, replaced on refresh and extended from ApiClient.getFeedShop as the user
 * nears the end. The same list object is held by ShopPagerAdapter, so every change is followed by
 * notifyDataSetChanged. onPageSelected drives playback and paging, and a broadcast receiver
 * registered in onCreate and unregistered in onDestroy keeps the follow state of loaded products
 * current.
 */
package com.gartavio.core.community.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gartavio.library.layout.verticalViewPager.DirectionalViewPager;

import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.child.VideoShopFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.Product;
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.lovely.R;
import com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.meta.MetaData;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ShopFragment extends CommunityBaseFragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private DirectionalViewPager viewPager;
    private ShopPagerAdapter pagerAdapter;
    private LoadingAnimationView loadingView;

    /**
     * Index of the page last selected; used to find the outgoing page and to restart playback in
     * activate.
     */
    private int currentPosition = 0;

    /**
     * page is the last feed page requested. firstLoad blocks paging until a response has arrived,
     * and loadingPage prevents overlapping page requests.
     */
    private int page = 1;
    private int pageSize = 20;
    private boolean firstLoad = true;
    private boolean loadingPage = false;

    private List<Product> products = new ArrayList<>();
    private VideoPlayerManager<MetaData> videoManager = new SingleVideoPlayerManager(new PlayerItemChangeListener() {
        @Override
        public void onPlayerItemChanged(MetaData metaData) {}
    });

    /**
     * Forwards detail requests from the child pages to the inherited shopListener, which may be
     * null.
     */
    ProductActionListener shopListener2 = new ProductActionListener() {
        @Override
        public void showProductDetail(Product value) {
            if(shopListener!= null) {
                shopListener.showProductDetail(value);
            }
        }
    };

    ApiCallback<List<Product>> productCallback = new ApiCallback<List<Product>>() {
        @Override
        public void Success(List<Product> products, Response response) {
            ShopFragment.this.products.addAll(products);
            LogHelper.writeLogDebug("ShopFragment", "adapter.notifyDataSetChanged();");
            pagerAdapter.notifyDataSetChanged();
            firstLoad = false;
            // onPageSelected is called directly because setCurrentItem(0) does not report a
            // selection when the pager is already on page 0, and playback must still start.
            if(page == 1 && isActive) {
                viewPager.setCurrentItem(0, false);
                onPageSelected(0);
            }
            if(page == 1 && shopListener != null) {
                shopListener.shopInit(true);
            }
        }

        @Override
        public void Failure(ApiError error) {
            // The page counter is stepped back so the next paging attempt asks for the same page
            // again; a page-1 failure is reported to shopListener.
            loadingPage = false;
            if(page == 1 && shopListener != null) {
                shopListener.shopInit(false);
            }
            if(page > 1) {
                page--;
            }
        }

        @Override
        public void Finish(boolean success) {
            // Undoes what onRefresh did: hides the loading view and shows the pager again.
            loadingPage = false;
            refreshLayout.setRefreshing(false);
            viewPager.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }
    };

    FollowBroadcastReceiver followReceiver = new FollowBroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        protected void onFollowResult(CustomerFollow customerFollow) {
            if (customerFollow.isResultFollow) {
                for (Product product : products) {
                    if (product.vendor.vendor_id.equals(customerFollow.requestVendorId) &&
                            product.getCustomerId().equals(customerFollow.requestCustomerId)) {
                        product.vendor.isFollow = true;
                        product.vendor.vendor_follow_id = customerFollow.resultFollowId;
                    }
                }
            } else {
                for (Product product : products) {
                    if (product.vendor.vendor_follow_id.equals(customerFollow.requestFollowId)) {
                        product.vendor.isFollow = false;
                        product.vendor.vendor_follow_id = "";
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity, so it must be unregistered in onDestroy.
        getActivity().registerReceiver(followReceiver,new IntentFilter("ACTION_FOLLOW_BROADCAST_RECEIVER"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        // The pull gesture starts disabled, so the user cannot start onRefresh from it.
        refreshLayout.setEnabled(false);

        // Seeds from the repository only when empty, so recreating the view keeps products already
        // loaded.
        if (products.isEmpty()) {
            products.addAll(ProductTimeRepository.getInstance().getProducts());
        }
        pagerAdapter = new ShopPagerAdapter(getChildFragmentManager(), products);

        viewPager = (DirectionalViewPager) rootView.findViewById(R.id.viewPager);
        // 1 = vertical paging
        viewPager.setOrientation(1);
        viewPager.setAdapter(pagerAdapter);
        // Keeps five pages on each side alive, so neighbouring fragments stay in the adapter's
        // cache.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter.notifyDataSetChanged();

        loadingView = (LoadingAnimationView)rootView.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(communityListener != null) {
                    communityListener.onBackEvent();
                }
            }
        });

        return rootView;
    }

    @Override
    public void activate() {
        if(viewPager != null){
            // Posted to the pager's queue so it runs after pending layout; replaying
            // onPageSelected restarts the video on the current page.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if(!products.isEmpty()){
                        onPageSelected(currentPosition);
                    }
                }
            });
        }
        super.activate();
    }

    @Override
    public void deactivate() {
        videoManager.stopAnyPlayback();
        super.deactivate();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(followReceiver);

        videoManager.terminate();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Stops playback, empties the shared list (which makes the adapter drop its fragment
        // cache) and shows the loading view until Finish. Paging then restarts from page 1.
        videoManager.stopAnyPlayback();
        products.clear();
        pagerAdapter.notifyDataSetChanged();

        viewPager.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        currentPosition = 0;
        page = 1;
        ApiClient.instance().getFeedShop(pageSize, page, productCallback);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page being left saves its playback position before the new page starts.
        if (currentPosition != position) {
            VideoShopFragment oldFragment = (VideoShopFragment) pagerAdapter.getFragmentAt(currentPosition);
            if (oldFragment != null) {
                oldFragment.saveCurrentPosition();
            }
        }

        playChildAt(position);

        currentPosition = position;

        // Load the next page when close to the end of the list
        if(!firstLoad && !loadingPage && pagerAdapter.getCount() < position + 5){
            loadingPage = true;
            page++;
            ApiClient.instance().getFeedShop(pageSize, page, productCallback);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void playChildAt(final int index) {
        // If the page is not yet in the cache, all playback is stopped, so the previous video does
        // not keep playing under the new page.
        final VideoShopFragment fragment = (VideoShopFragment)pagerAdapter.getFragmentAt(index);
        if(fragment != null){
            fragment.startPlaying();
        }
        else {
            LogHelper.writeLogError("ShopFragment", "childItemPlay fragment != null, index " + index);
            videoManager.stopAnyPlayback();
        }
    }

    private class ShopPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps positions to their fragments, because FragmentPagerAdapter does not expose the
         * fragments it creates; playChildAt and onPageSelected look pages up here.
         */
        SparseArray<VideoShopFragment> fragments = new SparseArray<>();
        List<Product> products;

        ShopPagerAdapter(FragmentManager fm, List<Product> products) {
            super(fm);
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return an existing fragment found for this position. If it holds
            // a different product because the list was replaced, it is rebound to the current
            // product.
            final VideoShopFragment fragment = (VideoShopFragment) super.instantiateItem(container, position);
            final Product product = this.products.get(position);
            if(!product.id.equals(fragment.getProduct().id)){
                LogHelper.writeLogInfo("ShopFragment", "new product id " + product.id + ", old product id " + fragment.getProduct().id);
                LogHelper.writeLogInfo("ShopFragment", "********instantiateItem position:" + position + " FragmentDataChanged");
                fragment.position = position;
                fragment.setProduct(product);
            }

            if (getFragmentAt(position) == null ) {
                fragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            LogHelper.writeLogInfo("ShopFragment", "********getItem[new] position:"+position+" size:" + getCount());
            final Product product = this.products.get(position);
            VideoShopFragment fragment =  VideoShopFragment.newInstance(videoManager, product,
                            false, false, "");

            fragment.setBauShopListener(shopListener2);
            fragment.position = position;
            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogHelper.writeLogDebug("ShopFragment", "destroyItem " + position);
            // The cached fragment gets its view and destroy callbacks before the entry is removed
            // and the base class detaches it.
            Fragment fragment = this.getFragmentAt(position);
            if(fragment != null){
                fragment.onDestroyView();
                fragment.onDestroy();
            }
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public void notifyDataSetChanged() {
            LogHelper.writeLogDebug("ShopFragment", "notifyDataSetChanged");
            // An empty list means a refresh, so the position cache is cleared on the UI thread to
            // stop stale fragments from being returned.
            if(this.products.isEmpty()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragments.clear();
                    }
                });
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment keeps its position only while the product at that position still has the
            // same id. An index that no longer exists throws, is caught and counts as no match.
            int position = -1;
            VideoShopFragment fragment = (VideoShopFragment)object;
            if(fragment != null) {
                Product product = fragment.getProduct();
                try {
                    Product newProduct = this.products.get(fragment.position);
                    if(newProduct.id.equals(product.id)){
                        position = fragment.position;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    position = -1;
                }
                LogHelper.writeLogError("ShopFragment", "getItemPosition " + position + ", id " + product.id + ", fragment.position " + fragment.position);
            }
            if(position < 0){
                // -2 makes the pager recreate the page
                position = -2;
            }

            return position;
        }

        Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }
}
