/*
 * Extends the base product view holder with extra view references for a channel row. Its ivImage
 * and tvVendorName redeclare base fields and hide them, so code that reaches the holder through a
 * ProductViewHolder reference reads the base copies.
 */
package com.gartavio.core.adapter.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ChannelProductViewHolder extends ProductViewHolder{
    public ImageView ivImage;
    public TextView tvBottom;
    public ImageView ivSymbol;
    public TextView tvVendorName;
    public TextView tvTag;
    public TextView tvChannel;
}
