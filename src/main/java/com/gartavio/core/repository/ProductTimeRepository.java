/*
 * Holds the latest products from getFeedShop and treats the first one as the timed product. Sale
 * state, the opening-soon check and opening time all come from that product's current, special
 * start and special end times. The product is set only after a non-empty reply, so callers should
 * check isProduct() before calling the time methods.
 */
package com.gartavio.core.repository;

import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.models.Product;

import java.util.List;

import retrofit.client.Response;

public class ProductTimeRepository {

    private Product product;
    private List<Product> products;
    private boolean loaded = false;
    private boolean onSale = false;

    private static ProductTimeRepository instance;

    public static synchronized ProductTimeRepository getInstance() {
        if (instance == null) {
            instance = new ProductTimeRepository();
        }
        return instance;
    }

    public void refresh() {
        ApiClient client = ApiClient.instance();
        client.getFeedShop(10, 1, new ApiCallback<List<Product>>() {
            @Override
            public void Success(List<Product> products, Response response) {
                ProductTimeRepository.this.products = products;

                // The products list is replaced even by an empty reply. However, product and
                // loaded change only for a non-empty reply, so an empty reply leaves the earlier
                // product in use.
                if (!ProductTimeRepository.this.products.isEmpty()) {
                    ProductTimeRepository.this.product = ProductTimeRepository.this.products.get(0);
                    ProductTimeRepository.this.loaded = true;
                }
            }
        });
    }

    public boolean isProduct() {
        return loaded;
    }

    public boolean isSale() {
        LogHelper.writeLogInfo("ProductTimeRepository", product.id + ", now " + product.getNow());
        LogHelper.writeLogInfo("ProductTimeRepository", product.id + ", start " + product.getSpecialStartTime());
        LogHelper.writeLogInfo("ProductTimeRepository", product.id + ", end " + product.getSpecialEndTime());
        onSale = false;
        // On sale means now is strictly after the start and not after the end. Now equal to the
        // start gives false, and now equal to the end gives true.
        if (product.getNow().after(product.getSpecialStartTime())) {
            onSale = !product.getNow().after(product.getSpecialEndTime());
        }
        return onSale;
    }

    public boolean isOpeningNotify() {
        long diff = product.dateDifferenceToInt(product.getNow(), product.getSpecialStartTime());
        // True only when the difference from now to the start lies in 0..10800 (60*60*3), both
        // ends included; negative values, such as a start already past, give false.
        return  diff >= 0 && diff <= 60*60*3;
    }

    public String openingTime() {
        String diff = product.dateDifference(product.getNow(), product.getSpecialStartTime());
        return diff;
    }

    public Product getProduct() {
        return product;
    }

    public List<Product> getProducts() {
        return products;
    }
}
