/*
 * Fills a browse row for a product: a bold name, the main image, a play overlay, and a horizontal
 * strip of the product's related products fetched from the API. Each holder keeps one
 * ProductListAdapter, created on first bind and then reused. Every bind stamps the strip with a
 * fresh token object, and the asynchronous callbacks compare against it, so a recycled row ignores
 * replies meant for the product it showed before. A product with no related ids gets an empty
 * strip and no request.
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

import com.gartavio.core.adapter.ProductListAdapter;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

class ProductBrowseAdapter extends BaseProductItem {

    ProductBrowseAdapter(Context context, Resources resources) {
        super(context, resources);
    }

    ProductBrowseAdapter(View view, Context context, Resources resources) {
        super(view, context, resources);
    }

    @Override
    public View createView(ViewGroup parent, LayoutInflater mInflater) {
        return mInflater.inflate(R.layout.list_item_product_browse, parent, false);
    }

    @Override
    public void createHolder(View convertView) {
        holder = new ProductViewHolder();
        ((ProductViewHolder) holder).ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.tvProdName = (TextView) convertView.findViewById(R.id.tvProdName);
        holder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
        holder.spinner.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.apptheme_primary), android.graphics.PorterDuff.Mode.MULTIPLY);
        holder.rlProductEmpty = (RelativeLayout) convertView.findViewById(R.id.rlProductEmpty);
        holder.hlvProduct = (HListView) convertView.findViewById(R.id.hlvProduct);
        holder.rlPlay = (RelativeLayout) convertView.findViewById(R.id.rlPlay);
        convertView.setTag(holder);
    }

    @Override
    public void bindHolder(final Product product) {
        holder.tvProdName.setText(product.getName());
        holder.tvProdName.setTypeface(holder.tvProdName.getTypeface(), Typeface.BOLD);

        loadProductImage(product.image, ((ProductViewHolder) holder).ivImage);

        if (holder.mAdapter == null) {
            // Created once per holder and kept across binds; later binds only clear and refill it.
            holder.mAdapter = new ProductListAdapter(getContext(), new ArrayList<com.gartavio.core.models.AbsListItem>(), ProductType.P2B);
        }
        holder.hlvProduct.setHeaderDividersEnabled(true);
        holder.hlvProduct.setFooterDividersEnabled(true);
        holder.hlvProduct.setAdapter(holder.mAdapter);

        holder.hlvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Product product = (Product) holder.hlvProduct.getItemAtPosition(position);
                if (productListener != null) {
                    productListener.click(product);
                }
            }
        });

        // Identity token for this bind. Any later bind of the same row replaces the tag, even one
        // taking the else branch, so replies to the earlier request fail the != check and leave
        // the row alone.
        final Object bindToken = new Object();
        holder.hlvProduct.setTag(bindToken);
        // A null and an empty relatedId both skip the request.
        if (product.relatedId != null && product.relatedId.size() > 0) {
            // Drops the previous product's items before the request, so the strip is empty while
            // the spinner shows.
            holder.mAdapter.clear();
            holder.spinner.setVisibility(View.VISIBLE);

            // Asks for products whose product_id is in relatedId, ordered by sort_order
            // descending; for example relatedId [4, 9, 15] gives one filter whose value is [4, 9,
            // 15].
            Search search = new Search();
            search.sort = "sort_order";
            search.order = "DESC";
            Search.Filter filter = search.newInstanceFilter();
            filter.field = "product_id";
            filter.operand = "in";
            filter.logical_operand = "and";
            filter.value = product.relatedId;

            search.filters = new ArrayList<>();
            search.filters.add(filter);

            holder.rlProductEmpty.setVisibility(View.GONE);

            // The count argument equals relatedId.size(), 3 in that example, with 1 as the page
            // argument, so a single request is sized to cover every related id.
            ApiClient.instance().getProducts(product.relatedId.size(), 1, search, new ApiCallback<List<Product>>() {

                @Override
                public void Success(List<Product> products, Response response) {
                    // Rebuilt on each success before the token check, so the product gets category
                    // ids even after the row has moved on. Ids from each returned product are
                    // appended in order; products with a null category list add nothing, and
                    // repeated ids are kept.
                    product.categoriesId = new ArrayList<>();
                    for (int i = 0; i < products.size(); i++) {
                        List<Category> lcategory = products.get(i).category;
                        if (lcategory != null) {
                            for (int j = 0; j < lcategory.size(); j++) {
                                product.categoriesId.add(lcategory.get(j).id);
                            }
                        }
                    }
                    if (holder.hlvProduct.getTag() != bindToken) {
                        return;
                    }
                    holder.mAdapter.addAll(products);
                    holder.mAdapter.notifyDataSetChanged();
                }

                @Override
                public void Failure(ApiCallback.ApiError error) {

                }

                @Override
                public void Finish(boolean status) {
                    // Stale replies leave the spinner and empty view to the row's current bind.
                    if (holder.hlvProduct.getTag() != bindToken) {
                        return;
                    }
                    holder.spinner.setVisibility(View.INVISIBLE);
                    // A false status shows the empty view; a true one keeps it hidden.
                    if (status) {
                        holder.rlProductEmpty.setVisibility(View.GONE);
                    } else {
                        holder.rlProductEmpty.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Clears the items and hides both spinner and empty view so nothing from a previous
            // product stays visible.
            holder.mAdapter.clear();
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.rlProductEmpty.setVisibility(View.GONE);
        }
        bindPlayButton(holder, product);
    }

    public void setUpdate(ProductViewHolder holder, Product product) {
    }

    @Override
    public void setFollow(ProductViewHolder holderm, VendorData vendorData) {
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
