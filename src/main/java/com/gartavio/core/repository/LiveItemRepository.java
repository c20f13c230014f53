/*
 * Keeps a singleton copy of live items fetched from the server, both as a flat list for lookup by
 * product id and as groups of eight for getList(). refresh() rebuilds both on each successful
 * reply; a failed request leaves them unchanged.
 */
package com.gartavio.core.repository;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.models.LiveItem;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class LiveItemRepository {

    private static LiveItemRepository instance;

    private List<LiveItem> items;
    private List<LiveItem[]> itemGroups;

    public static synchronized LiveItemRepository getInstance(){
        if(instance == null){
            instance = new LiveItemRepository();
        }

        return instance;
    }

    /**
     * Private so getInstance() is the only way to obtain the repository.
     */
    private LiveItemRepository(){
        items = new ArrayList<>();
        itemGroups = new ArrayList<>();
    }

    /**
     * Replaces both lists with the server's items.
     */
    public void refresh() {
        ApiClient apiClient = ApiClient.instance();
        apiClient.getLiveItem(new ApiCallback<List<LiveItem>>() {

            @Override
            public void Success(List<LiveItem> models, Response response) {
                instance.items.clear();
                instance.itemGroups.clear();
                // Only full groups are kept: 20 items give two groups of eight, and the last four
                // appear only in the flat list.
                List<LiveItem> eight = new ArrayList<>();
                for (LiveItem liveItem : models) {
                    eight.add(liveItem);

                    if (eight.size() == 8) {
                        LiveItem[] group = new LiveItem[eight.size()];
                        eight.toArray(group);
                        instance.itemGroups.add(group);
                        eight.clear();
                    }
                }

                instance.items.addAll(models);
            }
        });
    }

    public List<LiveItem[]> getList(){
        return itemGroups;
    }

    /**
     * Linear scan returning the first item with the product id, or null.
     */
    public LiveItem get(String id){
        for (LiveItem item : items) {
            if(item.getProduct_id().equals(id)){
                return item;
            }
        }

        return null;
    }
}
