/*
 * Shows products as vertically swiped pages and plays the selected page's video through one shared
 * video player manager. It asks VideoDetailListener for the next page when the user nears the end,
 * and allows pull to refresh on the first page. The host passes in the product list and listener
 * via newInstance and sets the option flags before the view is created. After appending to that
 * shared list it calls notifyDataSetChanged; to start over it calls notifyDataSetClear, or the
 * user triggers onRefresh. A follow broadcast receiver, registered in onCreateView and
 * unregistered in onDestroy, updates the follow state of matching vendors in the list.
 */
package com.gartavio.core.community.fragment.child;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gartavio.library.layout.verticalViewPager.DirectionalViewPager;

import com.gartavio.core.adapter.ProductPagerAdapter;
import com.gartavio.core.broadcast.receiver.FollowBroadcastReceiver;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.SoundHelper;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.models.CustomerFollow;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailListFragment extends Fragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {

    private VideoDetailListener listener;
    private List<Product> products = new ArrayList<>();
    private ProductPagerAdapter pagerAdapter;
    private DirectionalViewPager viewPager;

    /**
     * Pager position of the page being played. onPageSelected has the old page save its playback
     * position before moving, and notifyDataSetClear resets this to 0.
     */
    private int currentIndex = 0;
    /**
     * Last page number requested. It starts at 1, so the first loadMore asks for page 2.
     */
    private int pageCount = 1;
    private boolean loadingMore = false;
    /**
     * showReview, giftId and bottomViewHidden are applied to the adapter only in onCreateView, so
     * their setters take effect only when called before the view is built.
     */
    private boolean showReview = false;
    private String giftId = "";
    private boolean bottomViewHidden = false;
    private boolean refreshEnabled = false;
    /**
     * True from onRefresh until notifyDataSetChanged. While it is set, onPageSelected returns at
     * once, so the jump to page 0 and the emptied list neither start playback nor request pages.
     */
    private boolean refreshing = false;
    /**
     * When false, playChildItem, onResume and onPause leave the player alone.
     */
    private boolean autoPlay = true;

    private SwipeRefreshLayout refreshLayout;
    private LoadingAnimationView loadingView;

    /**
     * One manager serves all pages and is handed to the pager adapter. onPause resets it only when
     * autoPlay is set, while onDestroy always resets and terminates it.
     */
    private com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoPlayerManager =
            new com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager(new com.volokh.danylo.video_player_manager.manager.PlayerItemChangeListener(){

        @Override
        public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.meta.MetaData metaData) {

        }

    });

    /**
     * Keeps the caller's list object, so the host appends to that list and then calls
     * notifyDataSetChanged.
     */
    public static VideoDetailListFragment newInstance(String name, List<Product> products, VideoDetailListener listener) {
        VideoDetailListFragment fragment = new VideoDetailListFragment();

        Bundle args = new Bundle();
        args.putString("section_name", name);
        fragment.setArguments(args);
        fragment.products = products;
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_detail_list, container, false);

        pagerAdapter = new ProductPagerAdapter(getChildFragmentManager(), products, videoPlayerManager);
        pagerAdapter.setShowReview(showReview);
        pagerAdapter.showGift(giftId);
        if (bottomViewHidden) {
            pagerAdapter.setHideBottomView();
        }
        viewPager = (DirectionalViewPager)view.findViewById(R.id.viewPager);
        viewPager.setOrientation(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(this);

        pagerAdapter.notifyDataSetChanged();

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        // Stays disabled until onPageSelected lands on page 0 with refreshEnabled set.
        refreshLayout.setEnabled(false);

        loadingView = (LoadingAnimationView)view.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);

        SoundHelper.otherSoundOff(getActivity());
        getActivity().registerReceiver(followReceiver, new IntentFilter("ACTION_FOLLOW_BROADCAST_RECEIVER"));

        return view;
    }

    @Override
    public void onResume() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "onResume");
        super.onResume();

        if (autoPlay) {
            // Posted so it runs after the pager is attached. The direct onPageSelected call 100 ms
            // later starts playback of the saved page on each resume.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentIndex, false);
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPageSelected(currentIndex);
                        }
                    }, 100);
                }
            });
        }
    }

    @Override
    public void onPause() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "onPause");
        super.onPause();

        if (autoPlay) {
            videoPlayerManager.resetMediaPlayer();
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "onDestroy");

        videoPlayerManager.resetMediaPlayer();
        videoPlayerManager.terminate();

        ChatNewHelper.unsubscribeFromAll();
        getActivity().unregisterReceiver(followReceiver);

        super.onDestroy();
    }

    public void hideBottomView() {
        bottomViewHidden = true;
    }

    public void enableRefresh() {
        refreshEnabled = true;
    }

    public void setAutoPlay(boolean value) {
        this.autoPlay = value;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public void setPageCount(int page) {
        this.pageCount = page;
    }

    public void setShowReview(boolean value) {
        this.showReview = value;
    }


    public void showGift(String giftId) {
        this.giftId = giftId;
    }

    /**
     * With an empty list there is no page to start, so nothing happens.
     */
    public void play() {
        if (!products.isEmpty()) {
            onPageSelected(currentIndex);
        }
    }

    public void stop() {
        videoPlayerManager.stopAnyPlayback();
    }

    /**
     * Stops playback and jumps to page 0 at once, but empties the shared list 10 ms later, after
     * the pager has moved. The counters reset immediately, so the next loadMore asks for page 2.
     */
    public void notifyDataSetClear() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "notifyDataSetClear");

        if (pagerAdapter != null) {
            videoPlayerManager.stopAnyPlayback();
            if (!products.isEmpty()) {
                viewPager.setCurrentItem(0, false);
            }

            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    products.clear();
                    pagerAdapter.notifyDataSetChanged();
                }
            }, 10);
        }

        pageCount = 1;
        currentIndex = 0;
    }

    /**
     * Called by the host after it has filled the list. It ends any refresh state and lets
     * onPageSelected request the next page again.
     */
    public void notifyDataSetChanged() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "notifyDataSetChanged");

        refreshLayout.setRefreshing(false);

        loadingView.setVisibility(View.GONE);
        refreshing = false;

        pagerAdapter.notifyDataSetChanged();

        loadingMore = false;
    }

    @Override
    public void onRefresh() {
        LogHelper.writeLogInfo("VideoDetailListFragment", "onRefresh");
        loadingView.setVisibility(View.VISIBLE);
        refreshing = true;
        // Clears the list before asking the listener to refresh, so the listener refills an empty
        // list.
        notifyDataSetClear();

        if (listener != null) {
            listener.refresh();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (refreshing) {
            return;
        }

        // Pull to refresh is offered only on the first page, and only after enableRefresh has been
        // called.
        refreshLayout.setEnabled(refreshEnabled && position == 0);

        // When leaving a page, its fragment saves its playback position; reselecting the same
        // index saves nothing.
        if (currentIndex != position) {
            VideoDetailFragment fragment = (VideoDetailFragment) pagerAdapter.getRegisteredFragment(currentIndex);
            if (fragment != null) {
                fragment.saveCurrentPosition();
            }
        }

        playChildItem(position);
        currentIndex = position;

        // Request the next page when fewer than five items remain ahead
        if (!loadingMore && listener != null && pagerAdapter.getCount() < position + 5) {
            // For example, with 10 pages loaded, selecting position 6 gives 10 < 11 and requests
            // pageCount + 1. Selecting position 5 gives 10 < 10 and does not.
            loadingMore = true;
            pageCount++;
            listener.loadMore(pageCount);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void playChildItem(int position) {
        if (autoPlay) {
            LogHelper.writeLogInfo("VideoDetailListFragment", "childItemPlay " + position);

            int index = position;
            // A page that has not been created has no registered fragment. In that case any
            // playing video is stopped rather than left running under another page.
            VideoDetailFragment fragment = (VideoDetailFragment) pagerAdapter.getRegisteredFragment(index);
            if (fragment != null) {
                fragment.startPlaying();
            } else {
                LogHelper.writeLogError("VideoDetailListFragment", "childItemPlay fragment != null, index " + index);
                videoPlayerManager.stopAnyPlayback();
            }
        }
    }

    public interface VideoDetailListener {
        void loadMore(int pageCount);
        void refresh();
    }

    FollowBroadcastReceiver followReceiver = new FollowBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        protected void onFollowResult(CustomerFollow customerFollow) {
            // A follow result marks each product whose vendor id and customer id match the request
            // and stores the new follow id. An unfollow matches products by follow id and sets it
            // back to an empty string.
            if (customerFollow.isResultFollow) {
                for (Product product : products) {
                    if (product.vendor.vendor_id.equals(customerFollow.requestVendorId)
                            && product.getCustomerId().equals(customerFollow.requestCustomerId)) {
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

}
