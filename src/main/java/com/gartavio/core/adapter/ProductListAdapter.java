/*
 * Backs a product list with an ArrayAdapter whose rows are built by type-specific items from
 * ProductFactory. getItemViewType reports each item's ProductType value and gives the adapter's
 * default type to items that have none, and getView asks the factory for an item of that type,
 * which fills or reuses convertView. One shared ProductListenerAdapter forwards click, cart and
 * vendor events to an optional outer ProductListener. It also runs the like animation, keeping one
 * AnimatorSet per holder in animatorSets so a like cannot restart while one is playing.
 */
package com.gartavio.core.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;

import com.gartavio.core.adapter.product.BaseProductItem;
import com.gartavio.core.adapter.product.ProductFactory;
import com.gartavio.core.adapter.product.ProductListener;
import com.gartavio.core.adapter.product.ProductListenerAdapter;
import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.enums.ProductType;
import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductListAdapter extends ArrayAdapter<AbsListItem> {
    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    private ProductType productType;

    private ProductListener productListener;

    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Maps a holder to its running like animation. An entry exists only while that holder's
     * animation is in progress: it is added at start and removed by restAnimateLike when the set
     * ends or is cancelled.
     */
    private final Map<ProductViewHolder, AnimatorSet> animatorSets = new HashMap<>();


    /**
     * Every forwarding method checks productListener for null, so events are dropped until
     * setProductListener is called.
     */
    private ProductListenerAdapter productCallback = new ProductListenerAdapter() {
        @Override
        public void onClick() {
        }

        @Override
        public void onLongClick() {
        }

        @Override
        public void vendorPopup(Product product) {
            if (productListener != null) productListener.vendorPopup(product);
        }

        @Override
        public void addCart(Product product) {
            if (productListener != null) productListener.addCart(product);
        }

        @Override
        public void click(Product product) {
            if (productListener != null)
                productListener.click(product);
        }

        @Override
        public void vendorClick(VendorData vendorData) {
            if (productListener != null) productListener.vendorClick(vendorData);
        }

        @Override
        public void setAnimateLike(final ProductViewHolder holder) {
            // This guard makes a second like on the same holder do nothing while its animation is
            // still running.
            if (!animatorSets.containsKey(holder)) {
                holder.vBgLike.setVisibility(View.VISIBLE);
                holder.ivLike.setVisibility(View.VISIBLE);

                // Both views start at 10% scale, with the background fully opaque.
                holder.vBgLike.setScaleY(0.1f);
                holder.vBgLike.setScaleX(0.1f);
                holder.vBgLike.setAlpha(1.0f);
                holder.ivLike.setScaleY(0.1f);
                holder.ivLike.setScaleX(0.1f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSets.put(holder, animatorSet);

                ObjectAnimator bgScaleYAnim = ObjectAnimator.ofFloat(holder.vBgLike, "scaleY", 0.1f, 1f);
                bgScaleYAnim.setDuration(200);
                bgScaleYAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator bgScaleXAnim = ObjectAnimator.ofFloat(holder.vBgLike, "scaleX", 0.1f, 1f);
                bgScaleXAnim.setDuration(200);
                bgScaleXAnim.setInterpolator(decelerateInterpolator);
                ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(holder.vBgLike, "alpha", 1.0f, 0f);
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
                // 350 ms; the icon scales up from 0 to 300 ms, and after(imgScaleUpYAnim) starts
                // its scale-down at 300 ms, ending at 600 ms, so the whole set lasts 600 ms.
                animatorSet.playTogether(bgScaleYAnim, bgScaleXAnim, bgAlphaAnim, imgScaleUpYAnim, imgScaleUpXAnim);
                animatorSet.play(imgScaleDownYAnim).with(imgScaleDownXAnim).after(imgScaleUpYAnim);

                // AnimatorSet calls onAnimationEnd after a cancel as well, so this listener always
                // clears the map entry and hides both views.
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
            if (animatorSets.containsKey(holder)) {
                // Cancelling leads to restAnimateLike through the end listener, so the views are
                // hidden and the holder can animate again.
                animatorSets.get(holder).cancel();
            }
        }

        @Override
        public void restAnimateLike(ProductViewHolder holder) {
            animatorSets.remove(holder);
            holder.vBgLike.setVisibility(View.GONE);
            holder.ivLike.setVisibility(View.GONE);
        }
    };

    public ProductListAdapter(Context context, ArrayList<AbsListItem> products, ProductType productType) {
        // This layout id is not used by the getView below, which gets its rows from the factory
        // items.
        super(context, R.layout.list_item_product_2way, products);
        this.context = context;

        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.productType = productType;
    }

    @Override
    public AbsListItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Position -1 or a position past the end gets the default type instead of reading the
        // list.
        if (position == -1 || getCount() <= position) {
            return productType.value();
        } else {
            AbsListItem absListItem = getItem(position);
            // The default type is written into untyped items, so later calls and getView, which
            // passes getProductType() to ProductFactory, see the same type.
            if (absListItem.getProductType() == null) {
                absListItem.setProductType(productType);
                return productType.value();
            } else {
                return absListItem.getProductType().value();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value getItemViewType returns to lie in 0..16, or row recycling
        // breaks.
        return 17;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item is cast to Product, so the list must hold only Product instances even though
        // it is typed as AbsListItem.
        Product product = (Product) getItem(position);

        // A new item object is made on each call; it builds the row from convertView or inflates
        // one, and the shared productCallback is attached to it.
        BaseProductItem baseProduct = ProductFactory.createProduct(getContext(), resources, product.getProductType());
        View view = baseProduct.getView(product, convertView, parent, inflater);
        baseProduct.setProductListener(productCallback);

        return view;
    }

    public void setProductListener(ProductListener productListener) {
        this.productListener = productListener;
    }
}
