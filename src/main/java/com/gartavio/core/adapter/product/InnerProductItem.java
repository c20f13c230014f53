/*
 * Binds one product cell inflated from list_item_product_inner. createView inflates the layout,
 * createHolder looks up its child views into a ProductViewHolder stored as the view's tag, and
 * bindHolder fills those views from a Product, so createHolder has to run before bindHolder. A
 * product with isTotalCount set turns the cell into a count tile instead of showing product
 * details. The image size is kept in static fields shared by every instance of this class: the
 * measure methods write them, the getters read them, and both read zero until a measure call has
 * run.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

class InnerProductItem extends BaseProductItem {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    private static int imageWidth = 0;
    /**
     * Static, so one measurement serves every cell of this type, and each later measure call
     * overwrites it for all of them.
     */
    private static int imageHeight = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    InnerProductItem(Context context, Resources res) {
        super(context, res);
    }

    InnerProductItem(View convertView, Context context, Resources res) {
        super(convertView,context,res);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Override Methods">
    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_inner,parent,false);
    }

    @Override
    public void createHolder(View itemView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        // Unlike the other cell types, the name view here is tvInnerProdName, and bindHolder sets
        // its text itself.
        holder.tvInnerProdName = (TextView) itemView.findViewById(R.id.tvInnerProdName);
        holder.tvProdQty = (TextView) itemView.findViewById(R.id.tvProdQty);
        holder.tvProdAmt = (TextView) itemView.findViewById(R.id.tvProdAmt);
        holder.tvProdDisAmt = (TextView) itemView.findViewById(R.id.tvProdDisAmt);
        holder.tvProdStatus = (TextView) itemView.findViewById(R.id.tvProdStatus);
        holder.llProduct = (LinearLayout) itemView.findViewById(R.id.llProduct);
        holder.llShopAll = (LinearLayout) itemView.findViewById(R.id.llShopAll);
        holder.tvItemCount = (TextView) itemView.findViewById(R.id.tvItemCount);
        holder.rlPlay = (RelativeLayout) itemView.findViewById(R.id.rlPlay);
        holder.llContentType = (LinearLayout) itemView.findViewById(R.id.llContentType);
        itemView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        // For a count tile the product views are hidden with INVISIBLE rather than GONE, so they
        // keep their space and the tile stays the size of a normal cell. No image, name or price
        // is bound in this branch.
        if(product.isTotalCount) {
            holder.llProduct.setVisibility(View.INVISIBLE);
            holder.llShopAll.setVisibility(View.VISIBLE);
            // The string resource is used as a format pattern and totalCount fills its
            // placeholder.
            holder.tvItemCount.setText(String.format(getContext().getString(R.string.list_item_product_inner_more_product), product.totalCount));
        }
        else {
            // Both visibilities are set again on every bind, because a reused view may last have
            // shown the count tile.
            holder.llProduct.setVisibility(View.VISIBLE);
            holder.llShopAll.setVisibility(View.INVISIBLE);
            bindProductInfo(holder,product);

            loadProductImage(product.image, ((ProductViewHolder)holder).ivImage);

            holder.tvInnerProdName.setText(product.getName());
            holder.tvProdQty.setText(product.getUnit());
            bindPlayButton(holder, product);
        }
    }

    public void setUpdate(ProductViewHolder holder, Product product) {

    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData vendor) {
        // No need this
    }

    @Override
    int getImageWidth() {
        return imageWidth;
    }

    @Override
    void measureImageWidth(ImageView ivImage) {
        imageWidth = ivImage.getMeasuredWidth();
        // getSize keeps only the size bits below the two mode bits, so a measured width of 320
        // stays 320.
        imageWidth = View.MeasureSpec.getSize(imageWidth);
    }

    @Override
    int getImageHeight() {
        return imageHeight;
    }

    @Override
    void measureImageHeight(ImageView ivImage) {
        imageHeight = ivImage.getMeasuredHeight();
        imageHeight = View.MeasureSpec.getSize(imageHeight);
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_small;
    }
    //</editor-fold>
}
