/*
 * Per-product live counters for views, hearts, chats, gifts and shares plus accumulated time, all
 * starting at zero.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class CollectLiveData {


    @Expose
    String productId;
    @Expose
    public int viewCnt = 0;
    @Expose
    public int heartCnt = 0;
    @Expose
    public int chatCnt = 0;
    @Expose
    public int giftCnt = 0;
    @Expose
    public int shareCnt = 0;
    @Expose
    int time = 0;

    /**
     * Accumulates: adding 5 and then 3 leaves time at 8.
     */
    public void addTime(int time){
        this.time += time;
    }
}
