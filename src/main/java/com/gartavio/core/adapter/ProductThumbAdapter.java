/*
 * Shows products as thumbnails in a RecyclerView, with an optional header view from the
 * constructor occupying position 0. The ThumbType set through setType picks both the cell layout
 * and how each cell is filled. Customer cells show the customer's user image, story cells the
 * product image, and product cells the first product image plus a like count and tags. A present
 * header shifts every product by one position, so getItemViewType, getItemCount, isHeader and
 * onBindViewHolder all test headerHolder the same way. Taps and long presses on a thumbnail reach
 * the optional ItemClickListener with the product's list index.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Product;
import com.gartavio.lovely.R;

import java.util.List;

import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

public class ProductThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public enum ThumbType {customer, product, story}

    private Context context;
    private List<Product> products;
    private ThumbType thumbType = ThumbType.customer;

    /**
     * Built once in the constructor, and null when no header was given. onCreateViewHolder returns
     * this same holder for view type 0.
     */
    private RecyclerView.ViewHolder headerHolder = null;

    private ItemClickListener clickListener;

    public ProductThumbAdapter(Context context, List<Product> products, View header) {
        this.context = context;
        this.products = products;
        if ( header != null) {
            headerHolder = new thumbViewHolder(header);
        }
    }

    public void setType(ThumbType type) {
        thumbType = type;
    }

    private class thumbViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage;
        ImageView symbolImage;
        TextView heartCountText;
        TextView tagHotText;
        TextView tagNewText;
        TextView tagRecommendText;
        thumbViewHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView)itemView.findViewById(R.id.ivThumb);
            symbolImage = (ImageView)itemView.findViewById(R.id.ivSymbol);
            heartCountText = (TextView)itemView.findViewById(R.id.tvHeartCnt);
            tagHotText = (TextView)itemView.findViewById(R.id.tvTagHot);
            tagNewText = (TextView)itemView.findViewById(R.id.tvTagNew);
            tagRecommendText = (TextView)itemView.findViewById(R.id.tvTagRecommend);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder itemViewHolder;
        View v;
        if ( viewType == 0) {
            itemViewHolder = headerHolder;
        } else {
            float width;
            switch (thumbType) {
                case product:
                    // Scale factor that makes a 125 dp wide cell a third of the device width. The
                    // height uses the same factor on 165 dp, so product cells keep a 125:165
                    // shape. For example, if the device width is 1080 and DpToPixel gives 375 for
                    // 125 and 495 for 165, the factor is 0.96 and the cell is 360 wide and 475
                    // high.
                    width = (DeviceInfo.getDeviceWidth() / 3.f) / DisplayUtils.DpToPixel(context, 125);
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_thumb, parent, false);
                    v.getLayoutParams().width = (int)(DisplayUtils.DpToPixel(context, 125) * width);
                    v.getLayoutParams().height = (int)(DisplayUtils.DpToPixel(context, 165) * width);
                    break;
                case customer:
                case story:
                default:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer_thumb, parent, false);
                    // Customer and story cells are square, each side a third of the device width.
                    v.getLayoutParams().width = DeviceInfo.getDeviceWidth() / 3;
                    v.getLayoutParams().height = DeviceInfo.getDeviceWidth() / 3;
                    break;
            }
            itemViewHolder = new thumbViewHolder(v);
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (!isHeader(position)) {
            // the header takes the first row, so items start one row later
            final int index = headerHolder != null ? position - 1 : position;

            // With a header present, adapter position 3 reads products.get(2).
            final Product product = products.get(index);

            float width;
            thumbViewHolder thumbHolder = (thumbViewHolder) holder;

            // The product-cell size is computed for every type and requested from the image
            // loader, even for the square customer and story cells.
            width = (DeviceInfo.getDeviceWidth() / 3.f) / DisplayUtils.DpToPixel(context, 125);
            int w = (int)(DisplayUtils.DpToPixel(context, 125) * width);
            int h = (int)(DisplayUtils.DpToPixel(context, 165) * width);

            switch (thumbType) {
                case customer:
                    thumbHolder.symbolImage.setVisibility(View.INVISIBLE);
                    ImageLoader.setUserImage(thumbHolder.thumbImage, ConfigHelper.getUserImageById(product.getCustomerId()), R.drawable.place_holder_product_small, w, h);
                    break;
                case story:
                    thumbHolder.symbolImage.setVisibility(View.INVISIBLE);
                    ImageLoader.setUserImage(thumbHolder.thumbImage, product.image, R.drawable.place_holder_product_small, w, h);
                    break;
                case product:
                    // Falls back to the single image field when the images list is null or empty.
                    String image = product.image;
                    if (product.images != null && !product.images.isEmpty()) {
                        image = product.images.get(0);
                    }
                    ImageLoader.setProductDetailImage(thumbHolder.thumbImage, R.drawable.place_holder_product_small, image, w, h);
                    thumbHolder.heartCountText.setText(product.liked);
                    thumbHolder.symbolImage.setVisibility(View.INVISIBLE);
                    // All three tags are hidden first because the holder may be recycled from a
                    // cell that showed one. Only header_tag 1 makes the hot tag visible again; any
                    // other value leaves every tag hidden.
                    thumbHolder.tagHotText.setVisibility(View.GONE);
                    thumbHolder.tagNewText.setVisibility(View.GONE);
                    thumbHolder.tagRecommendText.setVisibility(View.GONE);
                    switch (product.header_tag) {
                        case 1:
                            // hot text
                            thumbHolder.tagHotText.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
            }
            // index is fixed when the cell is bound, and each later bind installs new listeners
            // carrying the index current at that time.
            thumbHolder.thumbImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if ( clickListener != null) {
                        clickListener.onClick(holder.itemView, index);
                    }
                }
            });
            thumbHolder.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if ( clickListener != null) {
                        clickListener.onLongClick(holder.itemView, index);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return headerHolder != null && position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // The header adds one row, so a header with an empty product list still yields one item.
        return headerHolder == null ? products.size() : products.size() + 1;
    }

    public boolean isHeader(int position) {
        return headerHolder != null && (position == 0);
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}
