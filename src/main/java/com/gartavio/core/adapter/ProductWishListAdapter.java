/*
 * Binds wish-list products into rows with a thumbnail, name, price, a sold-out or sale label, and
 * a cart panel holding a count wheel and a cart button. Each bind looks the product up in
 * CartRepository to show its cart quantity and set isCart, which decides whether the button
 * updates an existing cart line or adds a new one. Two adapter fields are shared by all rows:
 * showDelete swaps every row's cart control for a delete control, and selectedPosition tracks the
 * row whose cart panel is open. Clicks reach ApiClient through ProductClickListener; a cart change
 * refreshes CartRepository before redrawing, and a removal reports the new count to
 * SizeChangeListener.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.models.cartModel.CartUpdate;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.lovely.R;

import java.util.List;

import retrofit.client.Response;

public class ProductWishListAdapter extends ArrayAdapter<WishList.Product> {
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Read on each bind, so a change takes effect when rows are next drawn.
     */
    private boolean showDelete = false;
    /**
     * Index of the row whose cart panel was last opened; -1 means none.
     */
    private int selectedPosition = -1;
    private SizeChangeListener sizeChangeListener;

    public ProductWishListAdapter(Context context, List<WishList.Product> wishLists) {
        super(context, R.layout.list_item_wishlist, wishLists);
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    /**
     * Receives the adapter's item count after a removal succeeds; the count can be 0.
     */
    public interface SizeChangeListener {
        public void change(int size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ProductViewHolder viewHolder;
        final WishList.Product wishList = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_wishlist, parent, false);
            viewHolder = new ProductViewHolder();

            viewHolder.ivCart = (ImageView) convertView.findViewById(R.id.ivCart);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvProdQty = (TextView) convertView.findViewById(R.id.tvProdQty);
            viewHolder.tvProdStatus = (TextView) convertView.findViewById(R.id.tvProdStatus);
            viewHolder.tvProdAmt = (TextView) convertView.findViewById(R.id.tvProdAmt);
            viewHolder.tvProdDisAmt = (TextView) convertView.findViewById(R.id.tvProdDisAmt);
            viewHolder.rlCart = (RelativeLayout) convertView.findViewById(R.id.rlCart);
            viewHolder.tvAddCart = (TextView) convertView.findViewById(R.id.tvAddCart);
            viewHolder.flDelete = (FrameLayout) convertView.findViewById(R.id.flDelete);
            viewHolder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
            // Tints the spinner with the theme colour once, when the row is inflated.
            viewHolder.spinner.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
            viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
            viewHolder.llCartView = (LinearLayout) convertView.findViewById(R.id.llCartView);
            viewHolder.wvMaxCount = (WheelHorizontalView) convertView.findViewById(R.id.wvMaxCount);
            viewHolder.btnCart = (Button) convertView.findViewById(R.id.btnCart);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductViewHolder) convertView.getTag();
        }

        // Null when the product is not in the cart; the click and scroll listeners capture this
        // value from the bind.
        final CartSelect.Product cartProduct = CartRepository.getInstance().getCartProduct(wishList.product_id);

        final ProductClickListener clickListener = new ProductClickListener(position, viewHolder, wishList, cartProduct);

        viewHolder.tvName.setText(wishList.name);
        // Disabled on every bind; only a finished wheel scroll can enable it.
        viewHolder.btnCart.setEnabled(false);

        // The thumbnail is requested at 70dp square, converted to pixels.
        ImageLoader.setWebImage(viewHolder.ivCart, wishList.thumb, StringUtils.DpToPixel(getContext(), 70), StringUtils.DpToPixel(getContext(), 70));

        // The panel's state lives on the item, not the view, so a recycled view follows its
        // current product.
        if (wishList.showAddCart)
            viewHolder.llCartView.setVisibility(View.VISIBLE);
        else
            viewHolder.llCartView.setVisibility(View.GONE);

        if (showDelete) {
            viewHolder.rlCart.setVisibility(View.GONE);
            viewHolder.flDelete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rlCart.setVisibility(View.VISIBLE);
            viewHolder.flDelete.setVisibility(View.GONE);
        }

        // A product in the cart shows its quantity badge and starts the wheel at that quantity;
        // otherwise the badge is hidden but keeps its space and the wheel starts at 0.
        if (cartProduct != null) {
            viewHolder.tvAddCart.setText(String.valueOf(cartProduct.quantity));
            viewHolder.tvAddCart.setVisibility(View.VISIBLE);
            viewHolder.wvMaxCount.setCurrentItem(cartProduct.quantity);
            wishList.isCart = true;
        } else {
            viewHolder.tvAddCart.setVisibility(View.INVISIBLE);
            viewHolder.wvMaxCount.setCurrentItem(0);
            wishList.isCart = false;
        }

        viewHolder.tvProdStatus.setVisibility(View.GONE);

        // A stock of "0" shows the sold-out label ahead of any discount; an empty discount rate
        // shows no label, and otherwise the rate fills the sale format.
        if (wishList.quantity.equals("0")) {
            viewHolder.tvProdStatus.setVisibility(View.VISIBLE);
            viewHolder.tvProdStatus.setText(getContext().getString(R.string.product_sold_out));
        } else if (StringUtils.IsNullOrEmpty(wishList.getDiscountRate())) {
            viewHolder.tvProdStatus.setVisibility(View.GONE);
        } else {
            viewHolder.tvProdStatus.setVisibility(View.VISIBLE);

            String html = String.format(getContext().getString(R.string.product_sale_format), wishList.getDiscountRate());

            viewHolder.tvProdStatus.setText(html);
        }

        // The string "false" in special_formated means no special price, so only the regular price
        // is shown. Otherwise the special price is shown and the regular price appears grey and
        // struck through.
        if (wishList.special_formated.equals("false")) {
            viewHolder.tvProdAmt.setText(wishList.price_formated);
            viewHolder.tvProdAmt.setTextColor(resources.getColor(R.color.black));
            viewHolder.tvProdDisAmt.setText("");
        } else {
            viewHolder.tvProdAmt.setText(wishList.special_formated);
            viewHolder.tvProdAmt.setTextColor(resources.getColor(R.color.black));

            viewHolder.tvProdDisAmt.setText(wishList.price_formated);
            viewHolder.tvProdDisAmt.setTextColor(resources.getColor(R.color.light_gray));
            viewHolder.tvProdDisAmt.setPaintFlags(viewHolder.tvProdDisAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);;
        }

        // One listener serves the delete, cart-toggle and cart-button views; onClick tells them
        // apart by view id.
        viewHolder.flDelete.setOnClickListener(clickListener);
        viewHolder.rlCart.setOnClickListener(clickListener);
        viewHolder.btnCart.setOnClickListener(clickListener);

        // The selectable count is limited by both the maximum and the available stock
        int max = Integer.parseInt(wishList.maximum);
        // Both fields must be integer strings, because parseInt throws otherwise. For example,
        // maximum "10" and quantity "3" give max 3.
        int available = Integer.parseInt(wishList.quantity);
        max = available < max ? available : max;

        // The wheel offers every count from 0 through max.
        NumericWheelAdapter countAdapter = new NumericWheelAdapter(this.getContext(), 0, max);
        countAdapter.setItemResource(R.layout.list_item_order_count_small);
        countAdapter.setItemTextResource(R.id.tvOrderCnt);

        viewHolder.wvMaxCount.setVisibleItems(7);
        viewHolder.wvMaxCount.setViewAdapter(countAdapter);

        final ProductViewHolder finalHolder = viewHolder;
        // When the wheel stops, the button is enabled only if the chosen count differs from the
        // quantity already in the cart. For a product not in the cart, any count, including 0,
        // enables it. The listener of the row's previous bind is removed first.
        viewHolder.wvMaxCount.removeScrollingListener(viewHolder.scrollListener);
        viewHolder.scrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                finalHolder.btnCart.setEnabled(false);
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                if (cartProduct != null) {
                    // For example, with 2 already in the cart the button stays disabled when the
                    // wheel stops at 2 and is enabled at 3.
                    finalHolder.btnCart.setEnabled(finalHolder.wvMaxCount.getCurrentItem() == cartProduct.quantity ? false : true);
                } else {
                    finalHolder.btnCart.setEnabled(true);
                }
            }
        };
        // Kept in the holder so the next bind of this view can detach it.
        viewHolder.wvMaxCount.addScrollingListener(viewHolder.scrollListener);

        return convertView;
    }

    /**
     * Does not redraw by itself; rows change when next bound.
     */
    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public boolean getShowDelete() {
        return this.showDelete;
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    private class ProductClickListener implements View.OnClickListener {
        /**
         * Created by addToCart and dismissed either by the callback's Failure or by shopListener.
         */
        private ProgressDialog progressDialog;
        private int position;
        private WishList.Product wishList;
        private CartSelect.Product cartProduct;
        private ProductViewHolder holder;
        /**
         * Shared by both cart requests. On success the dialog stays open while the cart is
         * refreshed; on failure it is only dismissed, with no message.
         */
        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void Success(String data, Response response) {
                // The listener is registered before the refresh is started.
                CartRepository.setShopListener(shopListener);
                CartRepository.getInstance().refresh();

                notifyDataSetChanged();
            }

            @Override
            public void Failure(ApiError apiError) {
                progressDialog.dismiss();
            }
        };
        /**
         * Redraws so rows pick up the new cart quantities, then unregisters itself so it acts once
         * per cart request, and closes the wait dialog.
         */
        ProductActionListener shopListener = new ProductActionListener() {
            @Override
            public void refreshCart() {
                notifyDataSetChanged();
                CartRepository.removeShopListener(shopListener);
                progressDialog.dismiss();
            }
        };

        public ProductClickListener(int position, ProductViewHolder holder, WishList.Product wishList, CartSelect.Product cartProduct) {
            this.position = position;
            this.holder = holder;
            this.wishList = wishList;
            this.cartProduct = cartProduct;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rlCart:
                    toggleAddCart();
                    break;
                case R.id.flDelete:
                    removeFromWishList();
                    break;
                case R.id.btnCart:
                    addToCart();
                    break;
            }
        }

        /**
         * Closes the previously open row before opening another. For example, with row 1 open,
         * tapping row 3 closes row 1, sets selectedPosition to 3 and opens row 3; tapping row 3
         * again closes it and leaves selectedPosition at 3.
         */
        private void toggleAddCart() {
            if (selectedPosition != position) {
                if (selectedPosition > -1) {
                    getItem(selectedPosition).showAddCart = false;
                }

                selectedPosition = position;
            }
            wishList.showAddCart = !wishList.showAddCart;
            notifyDataSetChanged();
        }

        /**
         * The spinner replaces the delete icon while the request runs. On success the product
         * leaves the adapter and the size listener receives the new count, which may be 0. On
         * failure the delete icon comes back and the error is shown.
         */
        private void removeFromWishList() {
            holder.ivDelete.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.VISIBLE);

            ApiClient client = ApiClient.instance();

            client.removeWishList(wishList.product_id, new ApiCallback<Void>() {
                @Override
                public void Success(Void data, Response response) {
                    // The open row's index follows the rows that move up, and a removed open row
                    // leaves none open.
                    int removed = getPosition(wishList);
                    // For example, with row 4 open, removing row 2 makes the open row 3.
                    if (selectedPosition == removed) selectedPosition = -1;
                    else if (selectedPosition > removed) selectedPosition--;
                    remove(wishList);
                    notifyDataSetChanged();

                    holder.ivDelete.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.GONE);

                    if (sizeChangeListener != null)
                        sizeChangeListener.change(getCount());
                }

                @Override
                public void Failure(ApiError apiError) {
                    holder.ivDelete.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.GONE);
                    new ConfirmDialog((Activity) getContext()).show(apiError.message);
                }
            });
        }

        /**
         * Sends the wheel's current count, which may be 0. A product already in the cart updates
         * its line by cart key with updateCart; any other product is added by id with setCart.
         */
        private void addToCart() {
            progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.progress_Wait), true);
            ApiClient client = ApiClient.instance();

            if (wishList.isCart) {
                CartUpdate cartUpdate = new CartUpdate();
                cartUpdate.add(cartProduct.key, String.valueOf(holder.wvMaxCount.getCurrentItem()));

                client.updateCart(cartUpdate, callback);

            } else {
                CartChange cart = new CartChange();
                cart.quantity = String.valueOf(holder.wvMaxCount.getCurrentItem());
                cart.product_id = wishList.product_id;

                client.setCart(cart, callback);
            }
        }
    }

    /**
     * Cached per inflated row; scrollListener holds the wheel listener of the last bind so it can
     * be detached.
     */
    private class ProductViewHolder {
        ImageView ivCart, ivDelete;
        TextView tvName, tvProdQty, tvProdStatus, tvProdAmt, tvProdDisAmt, tvAddCart;
        Button btnCart;
        RelativeLayout rlCart;
        FrameLayout flDelete;
        ProgressBar spinner;
        LinearLayout llCartView;
        WheelHorizontalView wvMaxCount;
        OnWheelScrollListener scrollListener;
    }
}
