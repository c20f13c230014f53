/*
 * Fills a vendor header row: the bold vendor name, description, background image, follow button,
 * like views, and a horizontal strip of the vendor's products loaded through bindVendorProducts
 * with ProductType.P2B. createHolder caches the views in a ProductViewHolder set as the view's
 * tag, and bindHolder reads everything from product.vendor, which must be non-null. Follow state
 * comes from VendorFollowRepository and is written back onto that VendorData object.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.layout.UserImageView;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

class VendorHeaderAdapter extends BaseProductItem {

    VendorHeaderAdapter(Context context, Resources resources) {
        super(context, resources);
    }

    VendorHeaderAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater mInflater) {
        return mInflater.inflate(R.layout.list_item_vendor_header, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) convertView.findViewById(R.id.tvName);
        holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
        holder.spinner.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.MULTIPLY);
        holder.hlvProduct = (HListView) convertView.findViewById(R.id.hlvProduct);
        holder.hlvProduct.setHeaderDividersEnabled(true);
        holder.hlvProduct.setFooterDividersEnabled(true);
        holder.rlProductEmpty = (RelativeLayout) convertView.findViewById(R.id.rlProductEmpty);
        holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btnFollow);
        // The view with id ivVendorUser must be a UserImageView in this layout, or the cast throws
        // ClassCastException.
        holder.ivVendorUser = (UserImageView) convertView.findViewById(R.id.ivVendorUser);
        holder.vBgLike = convertView.findViewById(R.id.vBgLike);
        ((ProductViewHolder) holder).ivLike = (ImageView) convertView.findViewById(R.id.ivLike);
        holder.rlPlay = (RelativeLayout) convertView.findViewById(R.id.rlPlay);
        convertView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        VendorData data = product.vendor;

        holder.tvProdName.setText(data.getVendorName());
        holder.tvProdName.setTypeface(holder.tvProdName.getTypeface(), Typeface.BOLD);

        holder.tvDescription.setText(data.getVendorDescription());

        // Set again on every bind because rows are recycled; the clicked item is forwarded only
        // when productListener is set.
        holder.hlvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Product product = (Product) holder.hlvProduct.getItemAtPosition(position);
                if (productListener != null) {
                    productListener.click(product);
                }
            }
        });

        // The row's main image is the vendor background, not a product image.
        loadProductImage(data.vendor_background, ((ProductViewHolder) holder).ivImage);

        // Set Follow Button
        VendorFollow vendorFollow = VendorFollowRepository.getInstance().getVendorFollow(data.vendor_id);
        // A found record copies its follow id and sets isFollow; with none only isFollow is
        // cleared and an earlier follow id stays on data.
        if (vendorFollow != null) {
            data.vendor_follow_id = vendorFollow.vendor_follow_id;
            data.isFollow = true;
        } else {
            data.isFollow = false;
        }

        // setFollow is overridden empty in this class, so this call leaves the button's look
        // unchanged; only data's fields were updated above.
        setFollow(holder, data);

        // Follow Button Listener
        ProductClickListener clickListener = new ProductClickListener(holder, data);
        // Here the listener goes on btnFollow itself.
        holder.btnFollow.setOnClickListener(clickListener);

        // The like animation is reset only when a productListener is set, and it receives the
        // whole holder.
        if (productListener != null) {
            productListener.restAnimateLike(holder);
        }

        bindVendorProducts(holder, data, ProductType.P2B);
    }

    public void setUpdate(ProductViewHolder holder, Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData vendorData) {
    }

    /**
     * Static, shared by all instances of this class; the last measured width wins.
     */
    private static int imageWidth;

    @Override
    int getImageWidth() {
        return imageWidth;
    }

    @Override
    void measureImageWidth(ImageView view) {
        imageWidth = View.MeasureSpec.getSize(view.getMeasuredWidth());
    }

    private static int imageHeight;

    @Override
    int getImageHeight() {
        return imageHeight;
    }

    @Override
    void measureImageHeight(ImageView view) {
        // Fixed at 240 dp in pixels, whatever view is passed.
        imageHeight = DisplayUtils.DpToPixel(getContext(), 240);
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_small;
    }

}
