/*
 * Builds and fills a manufacturer row: a bold name, a product image, a play overlay and a
 * horizontal product strip with its spinner and empty view. createHolder caches the views in a
 * ProductViewHolder set as the view's tag, and bindHolder fills them from the Product, handing the
 * image and play button to loadProductImage and bindPlayButton. setUpdate and setFollow do nothing
 * for this row type.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

class ManufacturerAdapter extends BaseProductItem {

    ManufacturerAdapter(Context context, Resources resources) {
        super(context, resources);
    }

    ManufacturerAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater mInflater) {
        return mInflater.inflate(R.layout.list_item_manufacturer, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) convertView.findViewById(R.id.tvName);
        holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
        // MULTIPLY tints the spinner drawable with the primary theme color while keeping its
        // shape.
        holder.spinner.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.MULTIPLY);
        holder.hlvProduct = (HListView) convertView.findViewById(R.id.hlvProduct);
        holder.hlvProduct.setHeaderDividersEnabled(true);
        holder.hlvProduct.setFooterDividersEnabled(true);
        holder.rlProductEmpty = (RelativeLayout) convertView.findViewById(R.id.rlProductEmpty);
        holder.rlPlay = (RelativeLayout) convertView.findViewById(R.id.rlPlay);
        convertView.setTag(holder);
    }

    @Override
    public void bindHolder(Product product) {
        holder.tvProdName.setText(product.getName());
        // Passing the current typeface keeps its family and only adds bold.
        holder.tvProdName.setTypeface(holder.tvProdName.getTypeface(), Typeface.BOLD);

        // Every bind starts in the loading state: spinner shown, list and empty view INVISIBLE, so
        // they keep their layout space and the row height does not change.
        holder.spinner.setVisibility(View.VISIBLE);
        holder.rlProductEmpty.setVisibility(View.INVISIBLE);
        holder.hlvProduct.setVisibility(View.INVISIBLE);

        // Reset per bind because a recycled row would otherwise keep the previous listener; the
        // clicked item is read from the strip and forwarded only if productListener is set.
        holder.hlvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Product product = (Product) holder.hlvProduct.getItemAtPosition(position);
                if (productListener != null) {
                    productListener.click(product);
                }
            }
        });

        loadProductImage(product.image, ((ProductViewHolder) holder).ivImage);
        bindPlayButton(holder, product);
    }

    public void setUpdate(ProductViewHolder holder, Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holder, VendorData data) {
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
