/*
 * Binds a product cell inflated from list_item_product_live_list in the same createView,
 * createHolder and bindHolder order as the other cell types. It adds a live panel whose background
 * and label follow the product's live_use and isLiveCheck values. createHolder saves the layout's
 * label text in the label's own tag, and bindHolder puts that text back whenever it does not show
 * the on-air text. Image dimensions are kept in static fields shared by all instances of this
 * class; the measure methods set them, and they read zero until then.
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

class LiveProductItem extends BaseProductItem {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    private static int imageWidth = 0;
    /**
     * Static, so every live cell reads the same size, and the most recent measure call sets it for
     * all of them.
     */
    private static int imageHeight = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    LiveProductItem(Context context, Resources res) {
        super(context,res);
    }

    LiveProductItem(View convertView, Context context, Resources res) {
        super(convertView,context,res);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Override Methods">
    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_live_list,parent,false);
    }

    @Override
    public void createHolder(View itemView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder)holder).ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) itemView.findViewById(R.id.tvProdName);
        holder.tvProdQty = (TextView) itemView.findViewById(R.id.tvProdQty);
        holder.tvProdAmt = (TextView) itemView.findViewById(R.id.tvProdAmt);
        holder.tvProdDisAmt = (TextView) itemView.findViewById(R.id.tvProdDisAmt);
        holder.tvProdStatus = (TextView) itemView.findViewById(R.id.tvProdStatus);
        holder.tvProdEnable = (TextView) itemView.findViewById(R.id.tvProdEnable);
        holder.ivLiveCheck = (ImageView) itemView.findViewById(R.id.ivLiveCheck);
        holder.rlPlay = (RelativeLayout) itemView.findViewById(R.id.rlPlay);
        holder.llLive = (LinearLayout) itemView.findViewById(R.id.llLive);
        holder.tvLiveText = (TextView) itemView.findViewById(R.id.tvLiveText);
        // The tag must be captured here, before any bind. Once a bind has written "On Air" into
        // the label, the text from the layout is no longer there to read.
        holder.tvLiveText.setTag(holder.tvLiveText.getText());
        itemView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        // The shared price, status, image and play steps run first. The live panel is then set on
        // every call, with both branches writing the label and the background, so a reused cell
        // keeps nothing from the previous product's panel.
        bindProductInfo(holder,product);

        loadProductImage(product.image, ((ProductViewHolder)holder).ivImage);
        bindPlayButton(holder,product);

        // Any live_use other than "0" marks the product on air, whatever isLiveCheck says. A null
        // live_use throws NullPointerException here. isLiveCheck only picks the enabled or
        // disabled background when live_use is "0". That branch restores the inflated tvLiveText.
        if(!product.live_use.equals("0")) {
            holder.llLive.setBackgroundResource(R.drawable.bg_button_live_onair);
            holder.tvLiveText.setText("On Air");
        }
        else {
            holder.tvLiveText.setText((CharSequence) holder.tvLiveText.getTag());
            //Product Live Check
            if (product.isLiveCheck) {
                holder.llLive.setBackgroundResource(R.drawable.bg_button_live_enable);
            } else {
                holder.llLive.setBackgroundResource(R.drawable.bg_button_live_disable);
            }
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
        // getSize drops only the two top mode bits, so a plain measured width such as 320 is
        // returned unchanged.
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
