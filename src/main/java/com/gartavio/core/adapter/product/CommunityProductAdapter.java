/*
 * Shows a product as a compact community list row with an image, vendor name, first category, tag,
 * a style/live symbol and a one-line view/like/comment count. createView inflates the row,
 * createHolder caches its child views in holder3, and bindHolder fills them from a Product.
 * createHolder must run on an instance before bindHolder, because bindHolder reads only holder3.
 * Image width and height are fixed at 80dp and kept in static fields, so every instance of this
 * class shares them.
 */
package com.gartavio.core.adapter.product;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.adapter.holder.ChannelProductViewHolder;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import java.util.Iterator;

import gartavio.library.utility.DisplayUtils;

class CommunityProductAdapter extends BaseProductItem {

    /**
     * Assigned by createHolder and read by bindHolder; until createHolder has run it is null, and
     * bindHolder would fail on its first line.
     */
    ChannelProductViewHolder holder3;

    CommunityProductAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater inflater) {
        return inflater.inflate(R.layout.list_item_product_search_coummity, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        holder3 = new ChannelProductViewHolder();
        holder3.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder3.tvVendorName = (TextView) convertView.findViewById(R.id.tvVendorName);
        holder3.tvChannel = (TextView) convertView.findViewById(R.id.tvChannel);
        holder3.tvTag = (TextView) convertView.findViewById(R.id.tvTag);
        holder3.tvBottom = (TextView) convertView.findViewById(R.id.tvBottom);
        holder3.ivSymbol = (ImageView) convertView.findViewById(R.id.ivSymbol);

        // Tagging the row with its holder lets code that has only the row View reach the cached
        // child views again without repeating the findViewById lookups.
        convertView.setTag(holder3);
    }

    @Override
    public void bindHolder(Product product) {
        // product.vendor must be non-null here, since its name is read without a check.
        holder3.tvVendorName.setText(product.vendor.getVendorName());

        loadProductImage(product.image, holder3.ivImage);
        setUpdate(holder3, product);

        // 태그
        if (StringUtils.IsNullOrWhiteSpace(product.getTag())) {
            // A null, empty or whitespace-only tag falls back to the default tag string resource.
            holder3.tvTag.setText(R.string._product_cp1_default_tag);
        } else {
            holder3.tvTag.setText(product.getTag());
        }

        // 썸네일 설정
        // Check product tax_class_id for distinguishing between style product and live product.
        switch (product.tax_class_id) {
            // Tax class ids "16", "17" and "18" get the style symbol; every other value, including
            // ones not listed, falls to the live symbol.
            case "16":
            case "17":
            case "18":
                holder3.ivSymbol.setImageResource(R.drawable.image_symbol_style);
                break;
            default:
                holder3.ivSymbol.setImageResource(R.drawable.image_symbol_live);
                break;
        }

        // For example viewed 12, liked 3 and review_count 4 produce "12 views 3 likes 4 comments".
        holder3.tvBottom.setText(
                product.viewed + " views " + product.liked + " likes " + product.review_count + " comments");

        // 상품의 첫 번째 카테고리를 Text에 삽입
        Iterator<Category> iterator = product.category.iterator();
        // Only the first element the iterator yields is used; an empty category collection leaves
        // tvChannel's text as it was.
        if (iterator.hasNext()) {
            Category category = iterator.next();
            holder3.tvChannel.setText(category.name);
        }
    }

    public void setUpdate(ProductViewHolder holder, final Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holder, final VendorData product) {
    }

    @Override
    int getPlaceholderResource() {
        return R.drawable.place_holder_product_large;
    }


    /**
     * Static, so the width is shared by all instances of this class; it stays 0 until
     * measureImageWidth runs.
     */
    private static int cachedImageWidth;

    @Override
    int getImageWidth() {
        return cachedImageWidth;
    }

    @Override
    void measureImageWidth(ImageView imageView) {
        // The passed ImageView is not consulted; the width is always 80dp converted to pixels for
        // the current context.
        cachedImageWidth = DisplayUtils.DpToPixel(getContext(), 80);

    }

    private static int cachedImageHeight = 0;

    @Override
    int getImageHeight() {
        return cachedImageHeight;
    }

    @Override
    void measureImageHeight(ImageView imageView) {
        // Same fixed 80dp as the width, so the image area is square.
        cachedImageHeight = DisplayUtils.DpToPixel(getContext(), 80);
    }
}
