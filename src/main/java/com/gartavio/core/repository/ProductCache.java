/*
 * Keeps product lists process-wide in a Hashtable, under random integer keys made by newKey().
 * Lists are stored with setProduct and read with getProduct. The static loadMore and notify calls
 * forward a key to every registered Listener. They do nothing until setListener has created the
 * singleton's listener list.
 */
package com.gartavio.core.repository;

import com.gartavio.core.models.Product;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProductCache {
    public int hotProductKey;

    private static ProductCache instance;

    private Map<Integer, List<Product>> products;

    private List<ProductCache.Listener> listeners;

    public static synchronized void loadMore(int key) {
        if (instance != null && instance.listeners != null) {
            for (ProductCache.Listener listener : instance.listeners) {
                if (listener != null)
                    listener.loadMore(key);
            }
        }
    }

    public static synchronized void notify(int key) {
        if (instance != null && instance.listeners != null) {
            for (ProductCache.Listener listener : instance.listeners) {
                if (listener != null)
                    listener.notify(key);
            }
        }
    }

    public static synchronized ProductCache getInstance() {
        if (instance == null) {
            instance = new ProductCache();
        }
        return instance;
    }

    public ProductCache() {
        products = new Hashtable<>();
    }

    /**
     * Draws a key from 0 to 99999 and recurses until it misses the map. The key is not reserved,
     * so it is free only until some list is stored under it.
     */
    public int newKey() {
        int key = generateKey();

        if (!products.isEmpty() && products.containsKey(key)) {
            key = newKey();
        }

        return key;
    }

    private int generateKey() {
        Random rand = new Random();
        return rand.nextInt(100000);
    }

    public List<Product> getProduct(int key) {
        // An empty map returns a new empty list, but a filled map without the key returns null.
        // With only key 7 stored, getProduct(5) is null.
        return products.isEmpty() ? new ArrayList<Product>() : products.get(key);
    }

    public void setProduct(int key, List<Product> products) {
        this.products.put(key, products);
    }

    public void removeProduct(int key) {
        products.remove(key);
    }

    /**
     * Always adds to the singleton's listener list, not to this object's, and creates the
     * singleton and the list first if needed.
     */
    public void setListener(ProductCache.Listener listener) {
        if (instance == null) {
            getInstance();
        }
        if (instance.listeners == null) {
            instance.listeners = new ArrayList<>();
        }
        instance.listeners.add(listener);
    }

    public void removeListener(ProductCache.Listener listener) {
        if (instance != null && instance.listeners != null) {
            instance.listeners.remove(listener);
        }
    }

    public interface Listener {
        public void notify(int key);
        public void loadMore(int key);
    }
}
