/*
 * Shows the products in the cart as list rows and, in edit mode, lets each row be deleted through
 * the server. getView fills a cached CartViewHolder with name, unit, quantity and price, total,
 * thumbnail, options and sold-out state, and shows the delete button while setShowDelete(true) is
 * in effect. The delete button's CartClickListener sends the product key and quantity to
 * ApiClient.deleteCart and, on success, removes the product from CartRepository and from the
 * adapter and then calls refresh on the repository. showDelete is read at bind time, so a change
 * appears only after the list is redrawn.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.cartModel.CartChange;
import com.gartavio.core.models.cartModel.CartSelect;
import com.gartavio.core.repository.CartRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;

import retrofit.client.Response;

public class CartAdapter extends ArrayAdapter<CartSelect.Product> {
    private final LayoutInflater inflater;
    /**
     * Fixed at construction; only EditType.EDIT wires a click listener to the delete button.
     */
    private EditType editType;
    private boolean showDelete = false;

    public CartAdapter(Context context, ArrayList<CartSelect.Product> products, EditType editType) {
        super(context, R.layout.list_item_cart, products);
        this.inflater = LayoutInflater.from(context);
        this.editType = editType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CartSelect.Product product = getItem(position);
        CartViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_cart, parent, false);
            holder = new CartViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.ivCart);
            holder.soldOutText = (TextView) convertView.findViewById(R.id.tvSoldOut);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.unitText = (TextView) convertView.findViewById(R.id.tvProdQty);
            holder.priceText = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.totalText = (TextView) convertView.findViewById(R.id.tvTotalAmt);
            holder.optionText = (TextView) convertView.findViewById(R.id.tvOption);
            holder.deleteButton = (FrameLayout)convertView.findViewById(R.id.flDelete);

            holder.spinner = (ProgressBar)convertView.findViewById(R.id.spinner);
            // The spinner is tinted with the theme's primary color once, when the row is inflated.
            holder.spinner.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
            holder.deleteIcon = (ImageView)convertView.findViewById(R.id.ivDelete);
            convertView.setTag(holder);
        } else {
            holder = (CartViewHolder) convertView.getTag();
        }

        holder.nameText.setText(product.name);

        holder.unitText.setText(product.product_unit);
        // For example quantity 2 and price "$5.00" show as "2 x $5.00"; price and total are shown
        // as the product holds them.
        holder.priceText.setText(product.quantity + " x " + product.price);
        holder.totalText.setText(product.total);

        // The thumbnail is requested at 70 dp square, converted to pixels for this device.
        ImageLoader.setWebImage(holder.thumb, product.thumb,
                StringUtils.DpToPixel(getContext(), 70), StringUtils.DpToPixel(getContext(), 70));


        // Each option name is appended after the localized label with a leading space and a
        // trailing comma, so options "Red" and "L" give the label followed by " Red, L,"; with no
        // options the line is hidden.
        if(product.option != null && product.option.size() > 0) {
            String strOption = getContext().getString(R.string.cart_adapter_option);
            for(CartSelect.Product.Option option : product.option) {
                strOption += " " + option.getOptionName() + ",";
            }

            holder.optionText.setText(strOption);
            holder.optionText.setVisibility(View.VISIBLE);
        }
        else
            holder.optionText.setVisibility(View.GONE);

        if(showDelete)
            holder.deleteButton.setVisibility(View.VISIBLE);
        else
            holder.deleteButton.setVisibility(View.GONE);

        // A product with stock false shows the sold-out tag.
        if(product.stock)
            holder.soldOutText.setVisibility(View.GONE);
        else
            holder.soldOutText.setVisibility(View.VISIBLE);

        // The listener keeps this row's holder so the delete can swap the icon for the spinner in
        // place.
        if(this.editType == EditType.EDIT) {
            CartClickListener cartClickListener = new CartClickListener(position, holder, product);
            holder.deleteButton.setOnClickListener(cartClickListener);
        }
        return convertView;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public boolean getShowDelete() {
        return this.showDelete;
    }

    private class CartViewHolder {
        ImageView thumb;
        TextView soldOutText;
        TextView nameText, unitText, priceText, totalText, optionText;
        FrameLayout deleteButton;

        ProgressBar spinner;
        ImageView deleteIcon;
    }

    private class CartClickListener implements View.OnClickListener {
        final int index;
        final CartViewHolder holder;
        final CartSelect.Product product;

        public CartClickListener(int index, CartViewHolder holder, CartSelect.Product product) {
            this.index = index;
            this.holder = holder;
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.flDelete:
                    deleteProduct();
                    break;
            }
        }

        /**
         * The delete icon is hidden and the spinner shown while the request runs; Finish puts them
         * back.
         */
        private void deleteProduct(){
            holder.deleteIcon.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.VISIBLE);

            CartChange cartChange = new CartChange();
            // The request names the product by its cart key and carries its current quantity as a
            // string.
            cartChange.product_id = this.product.key;
            cartChange.quantity = String.valueOf(this.product.quantity);

            ApiClient client = ApiClient.instance();
            client.deleteCart(cartChange, new ApiCallback<String>() {
                @Override
                public void Success(String obj, Response response) {
                    // The repository drops the product before the adapter does, and refresh is
                    // called on the repository afterwards.
                    CartRepository.getInstance().removeCartProduct(product);
                    CartAdapter.this.remove(product);

                    CartRepository.getInstance().refresh();
                }

                @Override
                public void Failure(ApiError e) {
                    // When the error asks for a retry, the whole delete runs again, spinner swap
                    // included; otherwise the message is passed to LogHelper.showTest and shown in
                    // a dialog.
                    if(e.doAgain) {
                        deleteProduct();
                    }
                    else {
                        LogHelper.showTest(getContext(), e.message);

                        ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                        confirmDialog.show(e.message);
                    }
                }

                @Override
                public void Finish(boolean success) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.GONE);
                }
            });
        }
    }
}
