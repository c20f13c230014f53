/*
 * Shows a list of AbsListItem entries as RecyclerView rows, and can put one header row, supplied
 * as a view, before them. Each row's view type comes from the item's ProductType, or from the
 * adapter's default type, which is then written onto the item. ProductFactory builds the holder
 * for each type. Each bound BaseProductItem gets a ProductItemCallback, which passes clicks to the
 * registered listeners and runs the report-or-block dialog flow; that flow removes the product
 * once the API call finishes. The callback also plays the like animation, keyed per holder in
 * animatorSets. addHeaderView sends no change notification, so it belongs before the adapter is
 * shown.
 */
package com.gartavio.core.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.adapter.product.BaseProductItem;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.adapter.product.ProductFactory;
import com.gartavio.core.adapter.product.ProductListener;
import com.gartavio.core.adapter.product.ProductListenerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Report;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;

    /**
     * Default type for rows whose item has no type of its own; getItemViewType also stores it on
     * such items.
     */
    private ProductType productType;
    /**
     * Kept as the caller's list object, so clear() and removeItem change the caller's list as
     * well.
     */
    private ArrayList<AbsListItem> products;
    private ItemClickListener clickListener;
    private ProductListener productListener;

    /**
     * Null means there is no header. When it is set, adapter position 0 is the header and each
     * item sits one position later.
     */
    private RecyclerView.ViewHolder headerHolder = null;
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Holds at most one like AnimatorSet per holder, from start until restAnimateLike removes it.
     * An entry blocks a second animation on that holder.
     */
    private final Map<ProductViewHolder, AnimatorSet> animatorSets = new HashMap<>();

    public ProductAdapter(Context context, ArrayList<AbsListItem> products, ProductType productType){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.productType = productType;
        this.products = products;
    }

    /**
     * Type -1 always returns the one header holder built in addHeaderView. Any other value is
     * turned back into a ProductType so ProductFactory can inflate the matching layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // view type -1 marks the header row
        return -1 == viewType ? headerHolder : ProductFactory.createProductByLayout(ProductType.ConvertInt(viewType), context,resources, parent, inflater);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int _position) {
        if (!isHeader(_position)) {
            // Removes the header offset. With a header, adapter position 3 binds products index 2.
            int position = headerHolder != null ? _position-1 : _position;
            // Holders that are not a BaseProductItem, such as the header holder, are left unbound.
            if(holder instanceof BaseProductItem) {
                BaseProductItem itemViewHolder = (BaseProductItem) holder;
                // The entry must be a Product at bind time; any other AbsListItem throws
                // ClassCastException here.
                itemViewHolder.bindHolder((Product) products.get(position));
                // The callback keeps this bound position for click events.
                itemViewHolder.setProductListener(new ProductItemCallback(holder.itemView, position));
            }
        }
    }

    /**
     * The header adds one row: 5 products with a header give 6.
     */
    @Override
    public int getItemCount() {
        return headerHolder != null ? products.size() + 1 : products.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (headerHolder != null && position == 0) {
            return -1;
        }
        // With a header, adapter position 1 maps to list index 0, as in onBindViewHolder.
        if (headerHolder != null) position--;
        // An index equal to the list size has no item, so the default type is returned without
        // reading the list.
        if(position == products.size()){
            return productType.value();
        }else {
            AbsListItem item = products.get(position);
            // Assigning the default here gives the item a fixed type, so the holder that
            // onCreateViewHolder builds matches what is bound later.
            if(item.getProductType() == null){
                item.setProductType(productType);
                return productType.value();
            }else{
                return item.getProductType().value();
            }
        }
    }

    /**
     * Takes a list index, not an adapter position; no header offset is applied.
     */
    public AbsListItem getItem(int position) {
        return products.get(position);
    }

    /**
     * Empties the list in place, so the caller's list is cleared too.
     */
    public void clear() {
        if(products != null){
            products.clear();
        }
    }

    /**
     * Wraps the view once. Later calls replace the holder, and onCreateViewHolder hands out this
     * same instance for every header row.
     */
    public void addHeaderView(View view) {
        headerHolder = new HeaderHolder(view);
    }

    public boolean isHeader(int position){
        return headerHolder != null && position == 0;
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Made anew on each bind. Each forwarded event is dropped while the matching listener is null,
     * and position holds the list index from bind time.
     */
    private class ProductItemCallback extends ProductListenerAdapter {
        View itemView;
        int position;
        ProductItemCallback(View itemView, int position) {
            this.itemView = itemView;
            this.position = position;
        }

        @Override
        public void vendorPopup(Product product){
            if(productListener != null) productListener.vendorPopup(product);
        }

        @Override
        public void onClick() {
            // Passes the list index with the header offset already removed, not the adapter
            // position.
            if (clickListener != null) clickListener.onClick(itemView, position);
        }

        @Override
        public void onLongClick() {
            if (clickListener != null) clickListener.onLongClick(itemView, position);
        }

        @Override
        public void addCart(Product product){
            if(productListener != null) productListener.addCart(product);
        }

        @Override
        public void click(Product product){
            if(productListener != null) productListener.click(product);
        }

        @Override
        public void vendorClick(VendorData vendor){
            if(productListener != null) productListener.vendorClick(vendor);
        }

        @Override
        public void commentClick(Product product){
            if(productListener != null) productListener.commentClick(product);
        }

        /**
         * Lists the report reasons for the product's customer. The tapped index goes to getReport:
         * a null result takes the block path, and anything else takes the report path. Both paths
         * ask for confirmation first.
         */
        @Override
        public void infoClick(final Product product){
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(context);
            builder.setItems(ReportRepository.getInstance().getReports(context, product.getCustomerId()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Report report = ReportRepository.getInstance().getReport(which);
                    ConfirmDialog confirmDialog = new ConfirmDialog(context);
                    if(report == null){
                        confirmDialog.show(context.getString(R.string.dialog_block_text), context.getString(R.string.dialog_yes), context.getString(R.string.dialog_no), true);
                    }else{
                        confirmDialog.show(context.getString(R.string.dialog_report_text), context.getString(R.string.dialog_yes), context.getString(R.string.dialog_no), true);
                    }

                    confirmDialog.setConfirmListener(new ConfirmListenerAdapter(){
                        @Override
                        public void confirm() {
                            // This non-cancellable progress dialog stays up until the API callback
                            // dismisses it.
                            final ProgressDialog processDialog = ProgressDialog.show(context, "", context.getText(R.string.progress_Wait), true);
                            if(report == null){
                                ApiClient.instance().setBlock(product.vendor.vendor_id, "", new ApiCallback<Void>() {
                                    @Override
                                    public void Finish(boolean success) {
                                        // The product is looked up again by identity, because its
                                        // index may have moved while the dialogs were open. A
                                        // negative result means it is already gone, so nothing is
                                        // removed.
                                        int index = products.indexOf(product);
                                        if (index >= 0) removeItem(index);
                                        processDialog.dismiss();
                                    }
                                });
                            }else{
                                // The report is filled in before sending. The reason id is copied
                                // from the report's own id, the product id comes from the product,
                                // and the other fields are empty strings.
                                report.setReason_id(report.getId());
                                report.setReason_text("");
                                report.setProduct_id(product.id);
                                report.setLive_url("");
                                report.setChat_id("");
                                ApiClient.instance().setCustomerReport(product.getCustomerId(), report, new ApiCallback<Void>() {
                                    @Override
                                    public void Finish(boolean success) {
                                        int index = products.indexOf(product);
                                        if (index >= 0) removeItem(index);
                                        processDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            });
            builder.show();
        }

        @Override
        public void setAnimateLike(final ProductViewHolder holder) {
            // A second like on a holder whose animation is still running is ignored.
            if (!animatorSets.containsKey(holder)) {
                holder.vBgLike.setVisibility(View.VISIBLE);
                holder.ivLike.setVisibility(View.VISIBLE);

                // Starting state: both views are shown at 10% scale, and the background is fully
                // opaque.
                holder.vBgLike.setScaleY(0.1f);
                holder.vBgLike.setScaleX(0.1f);
                holder.vBgLike.setAlpha(1f);
                holder.ivLike.setScaleY(0.1f);
                holder.ivLike.setScaleX(0.1f);

                AnimatorSet animatorSet = new AnimatorSet();
                // The set is registered before it starts, so cancelAnimateLike can find it
                // straight away.
                animatorSets.put(holder, animatorSet);

                ObjectAnimator bgScaleYAnim = ObjectAnimator.ofFloat(holder.vBgLike, "scaleY", 0.1f, 1f);
                bgScaleYAnim.setDuration(200);
                bgScaleYAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator bgScaleXAnim = ObjectAnimator.ofFloat(holder.vBgLike, "scaleX", 0.1f, 1f);
                bgScaleXAnim.setDuration(200);
                bgScaleXAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(holder.vBgLike, "alpha", 1f, 0f);
                bgAlphaAnim.setDuration(200);
                bgAlphaAnim.setStartDelay(150);
                bgAlphaAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator imgScaleUpYAnim = ObjectAnimator.ofFloat(holder.ivLike, "scaleY", 0.1f, 1f);
                imgScaleUpYAnim.setDuration(300);
                imgScaleUpYAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator imgScaleUpXAnim = ObjectAnimator.ofFloat(holder.ivLike, "scaleX", 0.1f, 1f);
                imgScaleUpXAnim.setDuration(300);
                imgScaleUpXAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator imgScaleDownYAnim = ObjectAnimator.ofFloat(holder.ivLike, "scaleY", 1f, 0f);
                imgScaleDownYAnim.setDuration(300);
                imgScaleDownYAnim.setInterpolator(accelerateInterpolator);
                ObjectAnimator imgScaleDownXAnim = ObjectAnimator.ofFloat(holder.ivLike, "scaleX", 1f, 0f);
                imgScaleDownXAnim.setDuration(300);
                imgScaleDownXAnim.setInterpolator(accelerateInterpolator);

                // Timeline: the background scales up from 0 to 200 ms and fades out from 150 to
                // 350 ms. The icon grows from 0 to 300 ms, then shrinks from 300 to 600 ms, once
                // imgScaleUpYAnim has ended.
                animatorSet.playTogether(bgScaleYAnim, bgScaleXAnim, bgAlphaAnim, imgScaleUpYAnim, imgScaleUpXAnim);
                animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);

                // Animator.cancel() also sends onAnimationEnd, so restAnimateLike runs both when
                // the set finishes and when it is cancelled.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        restAnimateLike(holder);
                    }
                });

                animatorSet.start();
            }
        }

        @Override
        public void cancelAnimateLike(ProductViewHolder holder) {
            // Does nothing when no animation is running. Cancelling reaches restAnimateLike
            // through the end listener.
            if (animatorSets.containsKey(holder)) {
                AnimatorSet animatorSet = animatorSets.get(holder);
                animatorSet.cancel();
            }
        }

        @Override
        public void restAnimateLike(ProductViewHolder holder) {
            // Removing the entry lets the next setAnimateLike on this holder start a new set.
            animatorSets.remove(holder);
            holder.vBgLike.setVisibility(View.GONE);
            holder.ivLike.setVisibility(View.GONE);
        }
    };

    /**
     * Takes a list index and notifies the matching adapter position. With a header, list index 2
     * is reported as position 3.
     */
    private void removeItem(int position) {
        products.remove(position);
        if(headerHolder == null){
            notifyItemRemoved(position);
        }else{
            notifyItemRemoved(position+1);
        }
    }

    /**
     * Replacing it with null stops vendor, cart, product and comment events from being passed on.
     */
    public void setProductListener(ProductListener _productListener) {
        productListener = _productListener;
    }

    /**
     * Replacing it with null stops row click and long-click events from being passed on.
     */
    public void setClickListener(ItemClickListener _clickListener) {
        this.clickListener = _clickListener;
    }
}
