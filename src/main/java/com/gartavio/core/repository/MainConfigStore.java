/*
 * Keeps the main configuration and its main list in static fields; setMainConfig replaces both,
 * while setMainList replaces only the list, with a copy.
 */
package com.gartavio.core.repository;

import com.gartavio.core.models.MainConfig;
import com.gartavio.core.models.MainList;

import java.util.ArrayList;
import java.util.List;

public class MainConfigStore {
    private static MainConfig mainConfig;

    public static void setMainConfig(MainConfig mainConfig2) {
        mainConfig = mainConfig2;

        mainList = mainConfig2.getMain();
    }

    public static MainConfig getMainConfig() {
        return mainConfig;
    }


    /**
     * False until a config is set, as is useHeartAnim.
     */
    public static boolean use525CAST() {
        return mainConfig == null? false : mainConfig.isUse525CAST();
    }

    public static boolean useHeartAnim() {
        return mainConfig == null? false : mainConfig.isUseHeartAnim();
    }


    private static List<MainList> mainList;

    public static void setMainList(List<MainList> mainList2) {
        mainList = new ArrayList<>();

       mainList.addAll(mainList2);
    }

    public static List<MainList> getMainList() {
        // Returns a new empty list, not stored, when no list was set.
        return mainList == null ? new ArrayList<MainList>() : mainList;
    }
}
