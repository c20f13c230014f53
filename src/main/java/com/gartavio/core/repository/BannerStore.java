/*
 * Holds the banner list process-wide in a static field and looks up a banner id by its link.
 */
package com.gartavio.core.repository;

import com.gartavio.core.models.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerStore {

    private static List<Banner> banners = new ArrayList<>();

    public static void setBanners(List<Banner> banners) {
        BannerStore.banners = banners;
    }

    public static List<Banner> getBanners() {
        return banners;
    }

    /**
     * Scans every banner, so when several share the link the last one's id wins; with no match the
     * initial empty id comes back.
     */
    public static String findBannerId(String link_id) {
        String banner_id = "";
        for (Banner banner : banners) {
            if (banner.link.equals(link_id)) {
                banner_id = banner.banner_id;
            }
        }

        return banner_id;
    }
}
