/*
 * Settings for one stream target: name, URL, credentials and active flag, with mode and auth
 * stored as ordinals of Streamer's enums.
 */
package com.gartavio.core.helper.wmspanel;

import com.wmspanel.libstream.Streamer;

public class StreamSettings {

    public String name;
    public String url;
    public Boolean active;
    public int mode;
    public int auth;
    public String username;
    public String password;

    public StreamSettings() {
    }

    /**
     * New entries start inactive, audio plus video, with default auth. The no-arg constructor
     * leaves every field null or zero.
     */
    public StreamSettings(String name, String url) {
        this.name = name;
        this.url = url;
        this.active = false;
        this.mode = Streamer.MODE.AUDIO_VIDEO.ordinal();
        this.auth = Streamer.AUTH.DEFAULT.ordinal();
    }

}
