package com.gartavio.core.models;

import com.google.gson.a.a_2;

import java.util.List;

import lombok.Data;

@Data
public class Origin {
    @a_2
    String name;
    @a_2
    String rtmp;
    @a_2
    String playback;
    @a_2
    String hls_playback;
    @a_2
    String ping;
    @a_2
    int duration;
    @a_2
    String ABtype;
    @a_2(serialize = false)
    List<NetworkModel> network;
    double avgPing;
    boolean isFinish = false;

    /**
     * This is a non-static inner class, so every NetworkModel needs an enclosing Origin instance.
     */
    @Data
    public class NetworkModel {
        @a_2
        String type;
        @a_2
        int width;
        @a_2
        int height;
        @a_2
        int bit_rate;
        @a_2
        int max_bit_rate;
        @a_2
        int frameRate;
        @a_2
        int audioRate;
    }
}
