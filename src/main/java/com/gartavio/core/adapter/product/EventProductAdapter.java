/*
 * Shows an event product as a row that holds only an image and a play button. createView inflates
 * the row, createHolder stores the image and play-button views in the inherited holder, and
 * bindHolder loads the image and sets up the play button through the base class helpers. Image
 * width is taken from the ImageView's measured width, while height is a fixed 200dp. Both are kept
 * in static fields shared by every instance of this class.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import gartavio.library.utility.DisplayUtils;

class EventProductAdapter extends BaseProductItem {
    /**
     * Creates an instance without a row View, unlike the three-argument constructor.
     */
    EventProductAdapter(Context context, Resources resources) {
        super(context, resources);
    }

    EventProductAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_event, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        // Uses the inherited holder field rather than one of this class's own, so the base class
        // helpers can read it directly.
        holder = new ProductViewHolder();
        holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.rlPlay = (RelativeLayout) convertView.findViewById(R.id.rlPlay);
        convertView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        loadProductImage(product.image, holder.ivImage);
        // The base class method decides how the play button reflects the product, using the views
        // stored in holder.
        bindPlayButton(holder, product);
    }

    public void setUpdate(ProductViewHolder holder, Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData product) {
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_small;
    }

    @Override
    int getImageWidth() {
        return cachedImageWidth;
    }

    /**
     * Static, so the last measured width applies to every instance; it stays 0 until
     * measureImageWidth runs.
     */
    private static int cachedImageWidth;

    @Override
    void measureImageWidth(ImageView imageView) {
        // getMeasuredWidth is 0 before the view has gone through a layout pass, and the width
        // cached then stays 0 until this method runs again.
        cachedImageWidth = View.MeasureSpec.getSize(imageView.getMeasuredWidth());

    }

    private static int cachedImageHeight = 0;

    @Override
    int getImageHeight() {
        return cachedImageHeight;
    }

    @Override
    void measureImageHeight(ImageView imageView) {
        // Height does not depend on the view; it is always 200dp in pixels.
        cachedImageHeight = DisplayUtils.DpToPixel(getContext(), 200);
    }
}
