/*
 * Holds the vendors the signed-in user follows, as loaded by refresh() from getVendorFollowIdList.
 * After each load, trigger() calls refreshVendorFollow on every registered ProductActionListener.
 * getVendorFollow and getVendorIds read the cached list by vendor_id. The static listener methods
 * act only once getInstance() has created the singleton; before that, a listener passed to them is
 * dropped without notice.
 */
package com.gartavio.core.repository;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.vendorModel.VendorFollow;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class VendorFollowRepository {

    private static VendorFollowRepository instance;

    private List<VendorFollow> vendorFollows;

    private List<ProductActionListener> shopListeners;

    public static synchronized VendorFollowRepository getInstance() {
        if (instance == null) {
            instance = new VendorFollowRepository();
        }
        return instance;
    }

    /**
     * Does nothing when no instance exists yet, so call getInstance() before registering or the
     * listener is never told of refreshes.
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

    public VendorFollowRepository() {
        vendorFollows = new ArrayList<>();
        shopListeners = new ArrayList<>();
    }

    public void setVendorFollows(List<VendorFollow> vendorFollows) {
        // Stores on the static instance, not necessarily on this object.
        this.instance.vendorFollows = vendorFollows;
    }

    public List<VendorFollow> getVendorFollows() {
        return vendorFollows;
    }

    /**
     * Linear scan that returns the first entry whose vendor_id equals the key, or null when none
     * matches or the list is null.
     */
    public VendorFollow getVendorFollow(String key) {
        if (vendorFollows != null) {
            for (VendorFollow vendorFollow : vendorFollows) {
                if (vendorFollow.vendor_id.equals(key)) {
                    return vendorFollow;
                }
            }
        }
        return null;
    }

    public List<String> getVendorIds() {
        List<String> vendorIds = new ArrayList<>();
        if (vendorFollows != null) {
            for (VendorFollow vendorFollow : vendorFollows) {
                vendorIds.add(vendorFollow.vendor_id);
            }
        }
        return vendorIds;
    }

    public void refresh() {
        ApiClient client = ApiClient.instance();
        client.getVendorFollowIdList(new ApiCallback<List<VendorFollow>>() {
            @Override
            public void Failure(ApiError error) {
                // A failed load replaces the list with an empty one, so getVendorIds then returns
                // an empty list and getVendorFollow returns null.
                vendorFollows = new ArrayList<>();
                LogHelper.writeLogDebug("VendorFollowRepository", "onDataLoad:" + error.message);
            }

            @Override
            public void Success(List<VendorFollow> vendorFollows, Response response) {
                setVendorFollows(vendorFollows);
                LogHelper.writeLogDebug("VendorFollowRepository", "onDataLoad:" + instance.vendorFollows.size());
            }

            @Override
            public void Finish(boolean success) {
                // Listeners are told from Finish rather than Success, and the success flag is not
                // checked, so refreshVendorFollow is called after either outcome.
                trigger();
            }
        });
    }

    /**
     * Public, so callers can notify listeners without reloading; it walks the listener list
     * directly.
     */
    public void trigger() {
        if (shopListeners != null) {
            for (ProductActionListener bauShopListener : shopListeners) {
                bauShopListener.refreshVendorFollow();
            }
        }
    }
}
