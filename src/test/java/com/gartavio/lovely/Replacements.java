package com.gartavio.lovely;

import android.content.Context;

import java.net.URI;

import replacement.ShopApiServer;

/**
 * Starts the replacement servers of stubs/ on the loopback ports the app's settings name.
 */
public final class Replacements {
    public final ShopApiServer shop;

    private Replacements(ShopApiServer shop) {
        this.shop = shop;
    }

    public static Replacements start(Context context) throws Exception {
        ShopApiServer shop = new ShopApiServer(port(context.getString(R.string.shop_api_address)));
        shop.start();
        return new Replacements(shop);
    }

    public void stop() {
        shop.stop();
    }

    private static int port(String address) {
        return URI.create(address).getPort();
    }
}
