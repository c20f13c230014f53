/*
 * Shows a three-column grid of product thumbnails and pages more in through a host-supplied
 * ThumbLoadListener. The host delivers each page with notifyDataSet, reports an empty result with
 * noData, and starts over with clear or pageClear. Tapping a thumbnail stores the current list in
 * ProductCache under a fresh key and opens ProductDetailListActivity with that key. The detail
 * screen can then ask for more through the cache listener's loadMore, which shares currentPage and
 * the loadingMore guard with the grid's own endless-scroll path, so at most one page request is
 * pending at a time.
 */
package com.gartavio.core.community.fragment.child;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gartavio.library.layout.EndlessScrollListener;

import com.gartavio.core.ProductDetailListActivity;
import com.gartavio.core.adapter.ProductThumbAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.models.Product;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class ProductThumbFragment extends Fragment {

    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private ProductThumbAdapter thumbAdapter;
    private LoadingAnimationView loadingView;

    /**
     * newInstance stores the caller's list object here rather than a copy. notifyDataSet and clear
     * change it in place, and the same object is handed to the adapter and to ProductCache.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Page number last requested. Each load-more asks for the next number, so once pages 1 and 2
     * have been requested the next request is 3.
     */
    private int currentPage = 1;
    /**
     * Starts true, so no further page is requested until the first notifyDataSet delivers page 1.
     * It is set true before each request and back to false when that request's items arrive.
     */
    private boolean loadingMore = true;
    private ThumbLoadListener listener;
    private EndlessScrollListener scrollListener;
    /**
     * Stays -1 until the first thumbnail tap; after that it holds the ProductCache key of the list
     * handed to the detail screen.
     */
    private int productKey = -1;

    public static ProductThumbFragment newInstance(List<Product> videos) {
        ProductThumbFragment fragment = new ProductThumbFragment();
        fragment.products = videos;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_thumb, container, false);

        thumbAdapter = new ProductThumbAdapter(getContext(), products,null);
        thumbAdapter.setType(ProductThumbAdapter.ThumbType.product);
        thumbAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onLongClick(View v, int position) {

            }

            @Override
            public void onClick(View view, int position) {
                // Each tap takes a fresh key, so a loadMore from a detail screen opened by an
                // earlier tap carries an old key and is ignored by the check below.
                productKey = ProductCache.getInstance().newKey();
                ProductCache.getInstance().setProduct(productKey, products);
                ProductCache.getInstance().setListener(new ProductCache.Listener() {
                    @Override
                    public void notify(int key) {

                    }

                    @Override
                    public void loadMore(int key) {
                        if (!loadingMore && productKey == key) {
                            currentPage++;
                            loadingMore = true;
                            listener.loadMore(currentPage);
                        }
                    }
                });

                Intent intent = new Intent(getActivity(), ProductDetailListActivity.class);
                // The detail screen gets the tapped position as its start index and looks up the
                // products through product_key; they are not placed in the intent.
                intent.putExtra("page", 1);
                intent.putExtra("index", position);
                intent.putExtra("name", "VideoThumb_" + productKey);
                intent.putExtra("product_key", productKey);

                startActivityForResult(intent, ActivityType.ProductDetailList.getValue());
            }
        });

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                   @Override
                   public int getSpanSize(int position) {
                       // Header rows take all three columns and every other cell takes one, giving
                       // three thumbnails per row.
                       return thumbAdapter.isHeader(position)? gridLayoutManager.getSpanCount() : 1;
                   }
        });

        scrollListener = new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Scroll-driven paging is skipped while a page is pending or while no host
                // listener is set. currentPage therefore only advances when a request is actually
                // sent.
                if (!loadingMore && listener != null) {
                    currentPage++;
                    loadingMore = true;
                    listener.loadMore(currentPage);
                }
            }
        };

        recyclerView = (RecyclerView) view.findViewById(R.id.rvThumb);;
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(thumbAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds one pixel on each side, so neighbouring thumbnails end up two pixels apart.
                outRect.set(1,1,1,1);
            }
        });
        recyclerView.addOnScrollListener(scrollListener);

        loadingView = (LoadingAnimationView)view.findViewById(R.id.loadingView);
        // Stays visible until notifyDataSet or noData hides it.
        loadingView.setVisibility(View.VISIBLE);

        emptyLayout = (LinearLayout)view.findViewById(R.id.llEmpty);
        emptyLayout.setVisibility(View.INVISIBLE);

        return view;
    }

    public void notifyDataSetChanged() {
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a delivered page and hides both the loading and empty views. It then reports the
     * change to ProductCache under productKey and releases loadingMore so the next page can be
     * requested.
     */
    public void notifyDataSet(List<Product> currentVideos) {
        this.products.addAll(currentVideos);
        thumbAdapter.notifyDataSetChanged();

        loadingView.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        ProductCache.notify(productKey);

        loadingMore = false;
    }

    /**
     * Resets only the page counter. Items, the scroll listener and loadingMore are left as they
     * are, unlike clear.
     */
    public void pageClear() {
        currentPage = 1;
    }

    public void noData() {
        // Shows the empty view only when nothing has been loaded, so an empty later page leaves
        // the existing thumbnails on screen.
        if (products.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The null checks let this run before onCreateView has built the views. It empties the shared
     * list in place, resets the endless-scroll listener and shows the loading view again.
     */
    public void clear() {
        if (products != null) {
            products.clear();
        }

        if (thumbAdapter != null) {
            thumbAdapter.notifyDataSetChanged();
        }

        if (scrollListener != null) {
            scrollListener.clear();
        }

        if (loadingView != null) {
            emptyLayout.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }

        currentPage = 1;
    }

    public void setListener(ThumbLoadListener listener) {
        this.listener = listener;
    }

    public interface ThumbLoadListener {
        void loadMore(int currentPage);
    }
}
