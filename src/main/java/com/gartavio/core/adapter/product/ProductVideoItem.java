/*
 * Binds the large video-style product cell from list_item_product_video. After the shared info,
 * play and image steps, bindHolder adds the vendor image, the description, the wishlist state
 * looked up in WishListRepository, the shipping icon and texts, and the click listeners. It then
 * asks productListener, when one is set, to cancel its like animation for the holder. createHolder
 * must have run first, since every step writes into the holder it builds. The image width is
 * measured, while the image height is a fixed 350 dp in pixels; both sit in static fields shared
 * by every instance of this class.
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

import gartavio.library.utility.DisplayUtils;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.wishListModel.WishList;
import com.gartavio.core.repository.WishListRepository;
import com.gartavio.lovely.R;

class ProductVideoItem extends BaseProductItem {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    private static int imageWidth = 0;
    /**
     * Static and shared by all video cells. Unlike the other cell types, it is set from a fixed dp
     * value rather than from a measurement.
     */
    private static int imageHeight = 0;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    ProductVideoItem(Context context, Resources res) {
        super(context,res);
    }

    ProductVideoItem(View convertView, Context context, Resources res) {
        super(convertView,context,res);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Override Methods">
    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_video,parent,false);
    }

    @Override
    public void createHolder(View itemView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) itemView.findViewById(R.id.tvProdName);
        holder.tvProdQty = (TextView) itemView.findViewById(R.id.tvProdQty);
        holder.tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
        holder.tvProdAmt = (TextView) itemView.findViewById(R.id.tvProdAmt);
        holder.tvProdDisAmt = (TextView) itemView.findViewById(R.id.tvProdDisAmt);
        holder.tvProdStatus = (TextView) itemView.findViewById(R.id.tvProdStatus);
        holder.llAmt = (LinearLayout) itemView.findViewById(R.id.llAmt);
        holder.llMyList = (LinearLayout) itemView.findViewById(R.id.llMyList);
        holder.ivMyList = (ImageView) itemView.findViewById(R.id.ivMyList);
        holder.vBgLike = itemView.findViewById(R.id.vBgLike);
        ((ProductViewHolder) holder).ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
        holder.ivVendorUser = (ImageView) itemView.findViewById(R.id.ivVendorImage);
        holder.rlPlay = (RelativeLayout) itemView.findViewById(R.id.rlPlay);
        holder.ivShippingType = (ImageView) itemView.findViewById(R.id.ivShippingType);
        holder.tvShippingText = (TextView) itemView.findViewById(R.id.tvShippingText);
        holder.tvShippingCourier = (TextView) itemView.findViewById(R.id.tvShippingCourier);
        holder.llContentType = (LinearLayout) itemView.findViewById(R.id.llContentType);
        holder.tvOnAir = (TextView) itemView.findViewById(R.id.tvOnAir);
        itemView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        bindProductInfo(holder,product);
        bindPlayButton(holder,product);

        //Product Image
        loadProductImage(product.image, ((ProductViewHolder)holder).ivImage);

        // The vendor image is requested at 50 by 50 dp converted to pixels, with the small
        // placeholder. A product with no vendor leaves the vendor image and its click listener as
        // they were.
        if(product.vendor != null) {
            //Vendor Image
            ImageLoader.setProductCropImage(holder.ivVendorUser, R.drawable.place_holder_product_small,
                    product.vendor.vendor_image, DisplayUtils.DpToPixel(getContext(), 50), DisplayUtils.DpToPixel(getContext(), 50));
            // The listener is built from this holder and product, so a click on the vendor image
            // acts on the product bound now.
            ProductClickListener clickVendor = new ProductClickListener(holder,product);
            holder.ivVendorUser.setOnClickListener(clickVendor);
        }

        //Product Description
        if(StringUtils.IsNullOrWhiteSpace(product.meta_description)) {
            holder.tvDescription.setText(product.meta_description);
            holder.tvDescription.setVisibility(View.GONE);
        }
        else {
            holder.tvDescription.setText(product.meta_description);
            holder.tvDescription.setVisibility(View.VISIBLE);
        }

        //Product WishList
        WishList.Product wishListTemp = WishListRepository.getInstance().getWishLists(product.id);
        if(wishListTemp != null) {
            product.isWishList = true;
            holder.ivMyList.setImageResource(R.drawable.image_my_list_on);
        }
        else {
            product.isWishList = false;
            holder.ivMyList.setImageResource(R.drawable.image_my_list_off);
        }

        // Shipping codes are compared as strings. Any other code leaves the icon as it was. A null
        // shipping_type is treated like any other code.
        switch (product.shipping_type == null ? "" : product.shipping_type){
            case "0": //Shipping Type: National
                holder.ivShippingType.setImageResource(R.drawable.national_shipping_icn);
                break;

            case "1": //Shipping Type: International
                holder.ivShippingType.setImageResource(R.drawable.international_shipping_icn);
                break;

            case "2": //Shipping Type: National Free
                holder.ivShippingType.setImageResource(R.drawable.national_free_shipping_icn);
                break;

            case "3": //Shipping Type: International Free
                holder.ivShippingType.setImageResource(R.drawable.international_free_shipping_icn);
                break;
        }

        //Shipping Text
        holder.tvShippingText.setText(product.shipping_text);

        //Shipping Courier
        holder.tvShippingCourier.setText(product.shipping_courier);

        //Click Listener
        ProductClickListener clickListener = new ProductClickListener(holder, product);
        // One listener instance serves both the price area and the wishlist button. It is created
        // on each bind, so it carries the product currently bound.
        holder.llAmt.setOnClickListener(clickListener);
        holder.llMyList.setOnClickListener(clickListener);

        // productListener may be null, and then no cancel call is made.
        if(productListener != null)
            productListener.cancelAnimateLike(holder);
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
        // getSize drops only the mode bits, so a measured width of 320 stays 320.
        imageWidth = View.MeasureSpec.getSize(imageWidth);
    }

    @Override
    int getImageHeight() {
        return imageHeight;
    }

    @Override
    void measureImageHeight(ImageView ivImage) {
        // ivImage is not read here. The height is 350 dp converted to pixels for the current
        // context, so every video cell uses that height whatever its view measured.
        imageHeight = DisplayUtils.DpToPixel(getContext(), 350);
    }

    @Override
    int getPlaceholderResource() {
        // The large placeholder, whereas the other cell types and this cell's vendor image use the
        // small one.
        return R.drawable.place_holder_product_large;
    }
    //</editor-fold>
}
