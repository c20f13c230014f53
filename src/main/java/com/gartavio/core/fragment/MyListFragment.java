/*
 * Shows the user's wish list from WishListRepository in a ListView and swaps to an empty-state
 * layout whenever the item count is zero. onCreateView builds the adapter and views, and every
 * later method uses them, so it must run first. When an item is tapped, the full Product is taken
 * from the repository or, failing that, fetched from the API behind a progress dialog, then handed
 * to the ProductActionListener. The show-menu button also goes to that listener.
 */
package com.gartavio.core.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gartavio.core.adapter.ProductWishListAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;

import java.util.List;

import retrofit.client.Response;

public class MyListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ProductWishListAdapter listAdapter;
    private LinearLayout emptyView;
    private ListView listView;

    /**
     * Receives product taps and show-menu requests. It may be null, and each use checks for that,
     * so events are dropped until setBauShopListener is called.
     */
    private ProductActionListener bauShopListener;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mylist, container, false);

        listAdapter = new ProductWishListAdapter(getActivity(), WishListRepository.getInstance()
                .getWishLists());

        // The adapter reports its size through this callback, so changes made inside the list
        // re-run the empty-state check.
        listAdapter.setSizeChangeListener(new ProductWishListAdapter.SizeChangeListener() {
            @Override
            public void change(int size) {
                updateEmptyState(size);
            }
        });

        listView = rootView.findViewById(R.id.lvWishList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);

        emptyView = rootView.findViewById(R.id.llEmptyWishList);
        Button btnShowMenu = rootView.findViewById(R.id.btnShowMenu);
        btnShowMenu.setOnClickListener(this);

        // Sets the initial visibility from the repository count before any size callback has
        // fired.
        updateEmptyState(WishListRepository.getInstance().getWishLists().size());
        return rootView;
    }

    /**
     * Size 0 hides the list and shows the empty layout; any other size, e.g. 3, does the reverse.
     * Either way the adapter is told to redraw.
     */
    private void updateEmptyState(int size) {
        if (size == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles delete mode and redraws so rows pick up the new mode at once. Needs onCreateView to
     * have run, since listAdapter is null before it.
     */
    public void setShowDelete(boolean showDelete) {
        listAdapter.setShowDelete(showDelete);
        listAdapter.notifyDataSetChanged();
    }

    public boolean getShowDelete() {
        return listAdapter.getShowDelete();
    }


    public void setBauShopListener(ProductActionListener bauShopListener) {
        this.bauShopListener = bauShopListener;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int pos, long id) {

        WishList.Product product = (WishList.Product) adapterView.getItemAtPosition(pos);

        // A repository hit is forwarded at once; null means it is not held locally, so the API is
        // asked instead.
        Product orgProduct = WishListRepository.getInstance().getProduct(product.product_id);
        if (orgProduct != null) {
            if (bauShopListener != null)
                bauShopListener.productClick(orgProduct, false);
        } else {
            // The indeterminate dialog covers the screen while the fetch runs, and Finish
            // dismisses it.
            final ProgressDialog dialog = ProgressDialog.show(
                    getActivity(), "", getString(R.string.progress_Wait), true);

            ApiClient client = ApiClient.instance();
            client.getProduct(product.product_id, new ApiCallback<List<Product>>() {
                @Override
                public void Success(List<Product> product, Response response) {

                    if (bauShopListener != null)
                        bauShopListener.productClick(product.get(0), false);
                }

                @Override
                public void Failure(ApiError error) {

                }

                @Override
                public void Finish(boolean success) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Only btnShowMenu registers this fragment as its click listener, so any click here is a menu
     * request.
     */
    @Override
    public void onClick(View v) {
        if (bauShopListener != null)
            bauShopListener.showMenu();
    }
}
