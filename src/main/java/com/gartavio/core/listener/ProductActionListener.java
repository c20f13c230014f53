/*
 * Carries selections of products, categories, brands, manufacturers, vendors and events to a
 * receiver. It also carries requests to refresh data, show the cart or menu, change the action bar
 * or title, set a filter, and finish or log out. A subclass overrides only the events it handles.
 */
package com.gartavio.core.listener;

import com.gartavio.core.models.AbsListItem;
import com.gartavio.core.models.Manufacturer;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.Search;
import com.gartavio.core.models.vendorModel.VendorData;

import java.util.ArrayList;
import java.util.List;

/**
 * Product, navigation and shop callbacks; every method defaults to a no-op.
 */
public abstract class ProductActionListener {
    /**
     * isCartMapping is passed through unchanged; nothing here reads it.
     */
    public void productClick(Product value, boolean isCartMapping){}
    public void productVideoClick(Product value){}
    public void searchClick(String name, Product value){}
    public void BrowseClick(String catId, List<String> catIds){}
    public void BrandCall(String brandId){}
    public void manufacturerClick(Manufacturer value){}
    public void vendorClick (VendorData value){}
    public void eventClick(String eventId, Search eventsearch){}
    public void refreshFeed(){}
    public void refreshShipping(){}
    public void refreshCart(){}
    public void refreshWishList() {}
    public void refreshVendorFollow(){}
    public void showCart(){}
    public void showMenu(){}
    public void closeMenu(){}
    /**
     * Hands over the whole item list, the previous and current positions and the Search state, and
     * leaves their meaning to the subclass.
     */
    public void productListClick(String catId, int prePosition, int position, ArrayList<AbsListItem> list, Search search) {}
    /**
     * isShow is the only input, and the default ignores it.
     */
    public void setActionbarStatus(boolean isShow) {}
    public void setTitleText(String text) {}
    public void changeMainCategory(boolean isChange) {}
    public void finish(){}
    public void logout(){}
    public void inboxClick(){}
    public void showProductDetail(Product value){}
    public void shopInit(boolean isNavigate){}
    public void setFilter(boolean isFilter){}
	public void manageBrand() {}
}
