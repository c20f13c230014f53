/*
 * Builds and fills a brand-search row for one vendor: the vendor name, a 50 by 50 cropped vendor
 * image, a follow button styled from stored follow records, and a horizontal strip of that
 * vendor's products. createView inflates the row, createHolder caches its views in a
 * ProductViewHolder set as the view's tag, and bindHolder fills them from the Product's vendor
 * field on each bind. Image size lives in static fields, so every instance of this class shares
 * the last measured values.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

class BrandSearchAdapter extends BaseProductItem {

    BrandSearchAdapter(Context context, Resources resources) {
        super(context, resources);
    }

    BrandSearchAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater mInflater) {
        return mInflater.inflate(R.layout.list_item_brand_search, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        // Each lookup runs only when a view is inflated; later binds reuse the holder from the
        // tag, so any view added to the layout must also be looked up here.
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) convertView.findViewById(R.id.tvName);
        holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
        // Tints the loading spinner with the primary theme color; MULTIPLY blends the color with
        // the drawable's own pixels instead of replacing them.
        holder.spinner.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.MULTIPLY);
        holder.hlvProduct = (HListView) convertView.findViewById(R.id.hlvProduct);
        holder.hlvProduct.setHeaderDividersEnabled(true);
        holder.hlvProduct.setFooterDividersEnabled(true);
        holder.rlProductEmpty = (RelativeLayout) convertView.findViewById(R.id.rlProductEmpty);
        holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btnFollow);
        holder.vBgLike = convertView.findViewById(R.id.vBgLike);
        ((ProductViewHolder) holder).ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
        holder.rlPlay = (RelativeLayout) convertView.findViewById(R.id.rlPlay);
        holder.ivVendorUser = (ImageView) convertView.findViewById(R.id.ivVendorUser);
        holder.llFollow = (LinearLayout) convertView.findViewById(R.id.llFollow);
        holder.ivFollow = (ImageView) convertView.findViewById(R.id.ivFollow);
        holder.tvFollow = (TextView) convertView.findViewById(R.id.tvFollow);
        holder.rlInnerProduct = (RelativeLayout) convertView.findViewById(R.id.rlInnerProduct);

        convertView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        // product.vendor must be non-null because it is used at once, and the follow fields
        // written below change this same object, so the Product keeps them after binding.
        VendorData data = product.vendor;

        holder.tvProdName.setText(data.getVendorName());

        // Set again on every bind because rows are recycled; the clicked item is read from the
        // strip at click time and forwarded only when a productListener is set.
        holder.hlvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Product product = (Product) holder.hlvProduct.getItemAtPosition(position);
                if (productListener != null) {
                    productListener.click(product);
                }
            }
        });

        // DpToPixel(50) gives the pixel size used for both the width and the height of the crop.
        ImageLoader.setProductCropImage(holder.ivVendorUser, R.drawable.place_holder_product_small, data.vendor_image,
                DisplayUtils.DpToPixel(getContext(), 50), DisplayUtils.DpToPixel(getContext(), 50));

        // Set Follow Button
        VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(data.vendor_id);
        // A stored follow record for vendor_id marks the vendor followed and copies its follow id
        // into data; with no record only isFollow is cleared, and any earlier vendor_follow_id
        // stays on data.
        if (vendorFollow != null) {
            data.vendor_follow_id = vendorFollow.vendor_follow_id;
            data.isFollow = true;
        } else {
            data.isFollow = false;
        }

        setFollow(holder, data);

        // Follow Button Listener
        ProductClickListener clickListener = new ProductClickListener(holder, data);
        // The click target is the llFollow container, not btnFollow, which this row looks up but
        // does not wire.
        holder.llFollow.setOnClickListener(clickListener);

        bindVendorProducts(holder, data, ProductType.P2B);

    }

    public void setUpdate(ProductViewHolder holder, Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData data) {
        // Swaps the whole button look as one unit: followed vendors get the following background
        // and icon with white "FOLLOWING" text, others get the follow background and icon with
        // "FOLLOW" text in the baubox color.
        if (data.isFollow) {
            holder.llFollow.setBackgroundResource(R.drawable.bg_button_following_b2s);
            holder.ivFollow.setImageResource(R.drawable.icn_following_b2s);
            holder.tvFollow.setTextColor(resources.getColor(R.color.white));
            holder.tvFollow.setText("FOLLOWING");
        } else {
            holder.llFollow.setBackgroundResource(R.drawable.bg_button_follow_b2s);
            holder.ivFollow.setImageResource(R.drawable.icn_follow_b2s);
            holder.tvFollow.setTextColor(resources.getColor(R.color.baubox));
            holder.tvFollow.setText("FOLLOW");
        }
    }

    /**
     * Static, so one value is shared by every instance of this class and is overwritten by each
     * measureImageWidth call.
     */
    private static int imageWidth;

    @Override
    int getImageWidth() {
        return imageWidth;
    }

    @Override
    void measureImageWidth(ImageView view) {
        // Takes the size part of the view's measured width, so the view must already be measured
        // or the stored width is 0.
        imageWidth = View.MeasureSpec.getSize(view.getMeasuredWidth());
    }

    private static int imageHeight;

    @Override
    int getImageHeight() {
        return imageHeight;
    }

    @Override
    void measureImageHeight(ImageView view) {
        // The height ignores the passed view and is always 350 dp converted to pixels.
        imageHeight = DisplayUtils.DpToPixel(getContext(), 350);
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_small;
    }

}
