/*
 * Pages through a list of products, giving each page a VideoDetailFragment that shares one
 * VideoPlayerManager. Besides the fragments the base FragmentPagerAdapter keeps, a SparseArray
 * records which fragment sits at each position. getItem and instantiateItem add to it, destroyItem
 * removes from it, and notifyDataSetChanged empties it when the list is empty. That registry lets
 * a fragment whose video is prepared reach the fragment at the next position and start its
 * download. hideBottomView, showReview and giftId are read in getItem, so they only affect
 * fragments created after they are set.
 */
package com.gartavio.core.adapter;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gartavio.core.community.fragment.child.VideoDetailFragment;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.Product;

import java.util.List;

public class ProductPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private List<Product> products;
    private com.volokh.danylo.video_player_manager.manager.VideoPlayerManager<com.volokh.danylo.video_player_manager.meta.MetaData> videoManager;
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean hideBottomView = false;
    private boolean showReview = false;
    private String giftId = "";

    public ProductPagerAdapter( android.support.v4.app.FragmentManager fm, List<Product> products, com.volokh.danylo.video_player_manager.manager.VideoPlayerManager manager) {
        super(fm);
        this.products = products;
        this.videoManager = manager;
    }

    public void setHideBottomView() {
        hideBottomView = true;
    }
    public void setShowReview(boolean bool) { showReview = bool; }
    public void showGift(String giftId) { this.giftId = giftId; }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The base class may hand back a fragment it created earlier for this position, still
        // carrying the product that used to be there. When the ids differ, the fragment is given
        // the current product and position instead of being recreated.
        VideoDetailFragment fragment = (VideoDetailFragment)super.instantiateItem(container, position);
        final Product product = products.get(position);

        if ( !product.id.equals(fragment.getProduct().id)) {

            LogHelper.writeLogInfo("ProductPagerAdapter", "new product id " + product.id + ", old product id " + fragment.getProduct().id);
            LogHelper.writeLogInfo("ProductPagerAdapter", "********instantiateItem position:" + position + " FragmentDataChanged");

            fragment.position = position;
            fragment.setProduct(product);
        }

        // Only fills an empty slot; a fragment already registered at this position is left as it
        // is.
        if (getRegisteredFragment(position) == null) {
            fragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public Fragment getItem(final int position) {
        LogHelper.writeLogInfo("ProductPagerAdapter", "********getItem[new] position:" + position + " size:" + getCount());
        Product product = products.get(position);
        final VideoDetailFragment fragment = VideoDetailFragment.newInstance(videoManager, product, false, showReview, giftId);
        fragment.setVideoDetailListener(new VideoDetailFragment.VideoDetailListener() {
            @Override
            public void onVideoPrepared(int position) {
                LogHelper.writeLogInfo("ProductPagerAdapter", "onVideoPrepared " + position);
                // Looks up the page after the prepared one. This is null when that page is not
                // registered, for example at the last product or after it was destroyed.
                final VideoDetailFragment cacheFragment = (VideoDetailFragment) getRegisteredFragment(position + 1);
                if (cacheFragment != null) {
                    cacheFragment.download();
                }
            }
        });
        fragment.position = position;
        if (hideBottomView) {
            fragment.hideBottomReview();
        }

        // getItem always replaces whatever was registered at this position with the fragment it
        // just created.
        fragments.remove(position);
        fragments.put(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LogHelper.writeLogDebug("ProductPagerAdapter", "destroyItem " + position);
        // The base class detaches the fragment, and the framework runs its lifecycle from there:
        // the fragment is kept and attached again when its page comes back.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void notifyDataSetChanged() {
        LogHelper.writeLogDebug("ProductPagerAdapter", "notifyDataSetChanged");
        if ( this.products.isEmpty()) {
            fragments.clear();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // The fragment keeps its page only when the list is non-empty and the product at its
        // stored position still has the same id; in that case its own position is returned. An
        // index out of range after the list shrank lands in the catch and also ends as -1.
        int ret = -1;
        VideoDetailFragment fragment = (VideoDetailFragment)object;
        Product p = fragment.getProduct();
        try {
            if (!products.isEmpty()) {
                Product product = products.get(fragment.position);
                if (product.id.equals(p.id)) {
                    ret = fragment.position;
                }
            }
        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        }
        LogHelper.writeLogError("ProductPagerAdapter", "getItemPosition " + ret + ", id " + p.id + ", fragment.position " + fragment.position);
        if ( ret < 0) {
            // position none: the pager recreates this page
            ret = -2;
        }
        return ret;
    }

    public Fragment getRegisteredFragment(int position) {
        return fragments.get(position);
    }
}
