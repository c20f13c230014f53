/*
 * Binds a product cell inflated from list_item_product_2way. createView inflates the layout,
 * createHolder collects its views, including the content-type panel, into a ProductViewHolder set
 * as the view's tag, and bindHolder fills them from a Product through the shared binding steps.
 * createHolder must run before bindHolder, which writes into that holder. The image width and
 * height live in static fields shared by every instance of this class; the measure methods set
 * them, and they hold zero until measured.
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

class ProductTwoWayItem extends BaseProductItem {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    private static int imageWidth = 0;
    /**
     * Static, so every cell of this type reads the same size, and the last measure call decides it
     * for all of them.
     */
    private static int imageHeight = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    ProductTwoWayItem(Context context, Resources res) {
        super(context, res);
    }

    ProductTwoWayItem(View convertView, Context context, Resources res) {
        super(convertView, context, res);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Override Methods">
    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_2way,parent,false);
    }

    @Override
    public void createHolder(View itemView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) itemView.findViewById(R.id.tvProdName);
        holder.tvProdQty = (TextView) itemView.findViewById(R.id.tvProdQty);
        holder.tvProdAmt = (TextView) itemView.findViewById(R.id.tvProdAmt);
        holder.tvProdDisAmt = (TextView) itemView.findViewById(R.id.tvProdDisAmt);
        holder.tvProdStatus = (TextView) itemView.findViewById(R.id.tvProdStatus);
        holder.rlPlay = (RelativeLayout) itemView.findViewById(R.id.rlPlay);
        // Besides the views the list and search cells look up, this layout also provides
        // llContentType.
        holder.llContentType = (LinearLayout) itemView.findViewById(R.id.llContentType);
        itemView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        // Binding is limited to the shared steps, and no view specific to this layout is set here.
        bindProductInfo(holder,product);

        loadProductImage(product.image, ((ProductViewHolder)holder).ivImage);
        bindPlayButton(holder,product);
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
        // getSize keeps only the size bits, so a measured width of 320 passes through unchanged.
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
