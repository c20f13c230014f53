/*
 * Caches the user's wish list as two lists from one getWishList reply: the wish-list entries, and
 * full Product objects for the same items. refresh() replaces both, then calls refreshWishList on
 * a copy of the registered listener list. Entries are looked up by product_id and products by id.
 * The static listener methods need the singleton to exist first, or the listener is dropped.
 */
package com.gartavio.core.repository;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.wishListModel.WishList;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class WishListRepository {

    private static WishListRepository instance;

    private List<WishList.Product> wishLists;

    private List<Product> products;

    private List<ProductActionListener> shopListeners;

    public static synchronized WishListRepository getInstance() {
        if (instance == null) {
            instance = new WishListRepository();
        }
        return instance;
    }

    /**
     * Ignored until getInstance() has run, so a screen must touch the repository before
     * registering to be told of refreshes.
     */
    public static void setShopListener(ProductActionListener listener) {
        if (instance != null && instance.shopListeners != null) {
            instance.shopListeners.add(listener);
        }
    }

    public static void removeShopListener(ProductActionListener listener) {
        if (instance != null && instance.shopListeners != null) {
            instance.shopListeners.remove(listener);
        }
    }

    public WishListRepository() {
        wishLists = new ArrayList<>();
        products = new ArrayList<>();
        shopListeners = new ArrayList<>();
    }

    public void setWishLists(List<WishList.Product> wishLists) {
        // Writes to the static instance, so it changes the cache that getInstance() returns.
        this.instance.wishLists = wishLists;
    }

    public List<WishList.Product> getWishLists() {
        return wishLists;
    }

    /**
     * Overload of getWishLists that returns the first entry whose product_id equals the key, or
     * null when none matches or the list is null.
     */
    public WishList.Product getWishLists(String key) {
        if (wishLists != null) {
            for (WishList.Product wishList : wishLists) {
                if (wishList.product_id.equals(key)) {
                    return wishList;
                }
            }
        }
        return null;
    }

    public void setProducts(List<Product> products) {
        this.instance.products = products;
    }

    /**
     * Matches on Product.id, the field name used by the full product objects rather than the
     * product_id of wish-list entries.
     */
    public Product getProduct(String key) {
        if (products != null) {
            for (Product product : products) {
                if (product.id.equals(key)) {
                    return product;
                }
            }
        }
        return null;
    }

    public void refresh() {
        ApiClient client = ApiClient.instance();
        client.getWishList(new ApiCallback<WishList>() {
            @Override
            public void Failure(ApiError error) {
                // On failure both lists are emptied, so every lookup returns null until the next
                // successful load.
                wishLists = new ArrayList<>();
                LogHelper.writeLogDebug("WishListRepository", "onDataLoad:" + error.message);
                setWishLists(new ArrayList<>());
                setProducts(new ArrayList<>());
            }

            @Override
            public void Success(WishList wishList, Response response) {
                // Both lists come from one reply, so entries and products always describe the same
                // load: entries from products, full products from org_products.
                setWishLists(wishList.products);
                setProducts(wishList.org_products);
                LogHelper.writeLogDebug("WishListRepository", "onDataLoad:" + instance.wishLists.size());
            }

            @Override
            public void Finish(boolean success) {
                // Listeners are told from Finish, with the flag unchecked, so they refresh after a
                // failed load too and then see empty lists.
                if (shopListeners != null) {
                    // A copy: a listener may remove itself while told (the product detail screens do).
                    for (ProductActionListener bauShopListener : new ArrayList<>(shopListeners)) {
                        bauShopListener.refreshWishList();
                    }
                }
            }
        });
    }
}
