/*
 * Gives every ProductListener method except onClick and onLongClick an empty body, so a listener
 * overrides only the actions it needs but must still implement those two row callbacks.
 */
package com.gartavio.core.adapter.product;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;

// ProductListener 의 일부 메서드에 빈 구현을 둔다
public abstract class ProductListenerAdapter implements ProductListener
{
	/**
	 * Empty default: without an override, tapping the price view adds nothing to a cart.
	 */
	@Override
	public void addCart(Product product){}


	@Override
	public void click(Product product){}

	@Override
	public void commentClick(Product product) {}

	@Override
	public void infoClick(Product product) {}

	@Override
	public void shareClick(Product product) {}

	@Override
	public void vendorClick(VendorData vendorData) {}

	@Override
	public void vendorPopup(Product product){}


	@Override
	public void setAnimateLike(ProductViewHolder holder){}

	@Override
	public void cancelAnimateLike(ProductViewHolder mViewHolder){}

	@Override
	public void restAnimateLike(ProductViewHolder holder){}

}
