/*
 * Gson-mapped origin entry with endpoint strings, a duration and NetworkModel profiles; Lombok
 * @Data generates its accessors, equals, hashCode and toString.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class Origin {
    @Expose
    String name;
    @Expose
    String rtmp;
    @Expose
    String playback;
    @Expose
    String hls_playback;
    @Expose
    String ping;
    @Expose
    int duration;
    @Expose
    String ABtype;
    /**
     * Read from JSON but never written back, since serialize is false.
     */
    @Expose(serialize = false)
    List<NetworkModel> network;
    double avgPing;
    boolean isFinish = false;

    @Data
    public class NetworkModel {
        @Expose
        String type;
        @Expose
        int width;
        @Expose
        int height;
        @Expose
        int bit_rate;
        @Expose
        int max_bit_rate;
        @Expose
        int frameRate;
        @Expose
        int audioRate;
    }
}
