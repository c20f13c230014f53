/*
 * Holds the view references of one product row, so an adapter can fill the row without looking the
 * views up again. It has no behaviour: every field is public, starts null, and is set and read by
 * code outside the class. The fields cover a horizontal product list with its adapter, live and
 * my-list badges, name, quantity, price and status texts, follow and like controls, vendor and
 * shipping details, and a loading spinner. The channel and video holders extend it with more
 * views.
 */
package com.gartavio.core.adapter.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.ProductListAdapter;

import it.sephiroth.android.library.widget.HListView;

public class ProductViewHolder {
    public TextView tvItemCount;
    /**
     * HListView comes from the it.sephiroth library and is a horizontally scrolling list.
     */
    public HListView hlvProduct;
    public ProductListAdapter mAdapter;
    public RelativeLayout rlProductEmpty;
    public RelativeLayout rlInnerProduct;

    // Live
    public LinearLayout llLive;
    public ImageView ivLiveCheck;
    public TextView tvLiveText;

    // MyList
    public LinearLayout llMyList;
    public ImageView ivMyList;

    public ImageView ivImage;
    public TextView tvProdName;
    public TextView tvProdQty;
    public TextView tvProdAmt;
    public TextView tvProdDisAmt;
    public TextView tvProdStatus;
    public TextView tvProdEnable;
    public LinearLayout llFollow;
    public LinearLayout llContentType;
    public RelativeLayout rlPlay;
    public ImageView ivFollow;
    public ImageButton btnFollow;
    public TextView tvFollow;
    public TextView tvVendorName;
    public ImageView ivVendorUser;
    public ImageView ivShippingType;

    public LinearLayout llShopAll;
    public TextView tvInnerProdName;
    public TextView tvShippingText;
    public TextView tvShippingCourier;
    public LinearLayout llAmt;

    public TextView tvOnAir;
    public ProgressBar spinner;
    public LinearLayout llProduct;

    public View vBgLike;
    public ImageView ivLike;
    public TextView tvDescription;
}
