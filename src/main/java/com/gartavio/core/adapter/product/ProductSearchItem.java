/*
 * Binds a product cell for search results inflated from list_item_product_search. createView
 * supplies the view, createHolder collects the image, name, quantity, price, discount, status and
 * play views into a ProductViewHolder attached as the view's tag, and bindHolder fills them from a
 * Product using the shared binding steps. The holder must exist before bindHolder runs. The image
 * dimensions are static fields common to every instance of this class; the measure methods set
 * them, and they read zero until then.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

class ProductSearchItem extends BaseProductItem {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    private static int imageWidth = 0;
    /**
     * Static, so all search cells share one image size, and each measure call overwrites it.
     */
    private static int imageHeight = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    ProductSearchItem(Context context, Resources res) {
        super(context,res);
    }

    ProductSearchItem(View convertView, Context context, Resources res) {
        super(convertView,context,res);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Override Methods">
    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_search,parent,false);
    }

    @Override
    public void createHolder(View itemView) {
        // Each call builds a fresh holder, replacing any holder previously tagged on the view.
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) itemView.findViewById(R.id.tvProdName);
        holder.tvProdQty = (TextView) itemView.findViewById(R.id.tvProdQty);
        holder.tvProdAmt = (TextView) itemView.findViewById(R.id.tvProdAmt);
        holder.tvProdDisAmt = (TextView) itemView.findViewById(R.id.tvProdDisAmt);
        holder.tvProdStatus = (TextView) itemView.findViewById(R.id.tvProdStatus);
        holder.rlPlay = (RelativeLayout) itemView.findViewById(R.id.rlPlay);
        itemView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        // Binding uses only the shared steps, with the image loaded between the info and the play
        // button.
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
        // getSize strips the two mode bits, so a measured width of 320 is returned as 320.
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
