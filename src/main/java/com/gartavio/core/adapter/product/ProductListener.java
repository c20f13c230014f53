/*
 * Callbacks a product row uses to hand user actions to its owner: row taps, cart, product, vendor
 * and share actions, and the wish-list animation on a given holder.
 */
package com.gartavio.core.adapter.product;

import com.gartavio.core.adapter.holder.ProductViewHolder;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;

public interface ProductListener
{
	void onClick();
	void onLongClick();

	// Cart 추가
	void addCart(Product product);

	void click(Product product);

	void commentClick(Product product);
	void infoClick(Product product);
	void shareClick(Product product);
	void vendorClick(VendorData vendorData);
	void vendorPopup(Product product);

	void setAnimateLike(ProductViewHolder holder);
	void cancelAnimateLike(ProductViewHolder holder);
	void restAnimateLike(ProductViewHolder holder);

}
