/*
 * Holds one downloadable music item as mapped by Gson, and derives display and storage values from
 * its fields. getName adds the item id for admin logins, getPath URL-encodes the file name part of
 * the stored path, and getMusicPath builds a local file path from the temp directory, the id and
 * getExtension. copy and clear duplicate or reset the serialized fields.
 */
package com.gartavio.core.models;

import android.content.Context;

import com.gartavio.core.adapter.MusicAdapter;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.usersModel.Login;
import com.google.gson.annotations.Expose;

import java.net.URLEncoder;

public class Download {

    @Expose public String download_id;
    @Expose public String title;
    @Expose public String name;
    @Expose public String duration;
    @Expose public String image;
    /**
     * Private so callers choose between getPath, which returns the encoded form, and getOrgPath,
     * which returns the raw value.
     */
    @Expose private String path;
    @Expose public String count;
    @Expose public String filename;
    @Expose public String mask;
    @Expose public String sort_order;
    @Expose public boolean is_like;
    public boolean isSelect;
    @Expose public String music_path = "";
    @Expose public long musicSeek = 0L;
    @Expose public long musicTotalSec = 0L;
    @Expose public boolean is_local = false;

    public String getName(Context context) {
        // Only an admin login sees the id, e.g. name "Song" and id "42" give "Song :: 42".
        // Everyone else sees the bare name.
        if(ConfigHelper.isLogin()) {
            Login login = ConfigHelper.getLogin(context);
            if(login.admin) {
                return this.name + " :: " + this.download_id;
            }
        }
        return this.name;
    }

    public void setPath(String path) { this.path = path; }
    public String getPath() {
        try {
            // Everything up to and including the last slash is kept as it is. If there is no
            // slash, lastIndexOf gives -1, so the prefix is empty and the whole string gets
            // encoded.
            String first = this.path.substring(0, this.path.lastIndexOf("/") + 1);
            // URLEncoder uses form encoding and turns spaces into "+", so those are swapped for
            // "%20", e.g. ".../a b.mp3" becomes ".../a%20b.mp3".
            String last = URLEncoder.encode(this.path.substring(this.path.lastIndexOf("/") + 1, this.path.length()), "UTF-8").replace("+", "%20");
            return first + last;
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when path is null or encoding fails. It returns "" when the helper reports
            // null or whitespace, otherwise the raw path.
            return StringUtils.IsNullOrWhiteSpace(this.path) ? "" : this.path;
        }
    }

    public String getOrgPath() {
        return this.path;
    }

    public String getMusicPath(Context context) {
        // For example, id "42" with mask "a.MP3" gives "<tempdir>/42.mp3".
        return MusicAdapter.createTempDir(context) + "/" + this.download_id + getExtension();
    }

    public String getExtension() {
        String ext;
        // A local item takes its extension from path and any other item from mask, so that field
        // must be non-null. When there is no dot, the whole string is used as the extension.
        if(this.is_local) {
            ext = this.path.substring(this.path.lastIndexOf(".") + 1);
        } else {
            ext = this.mask.substring(this.mask.lastIndexOf(".") + 1);
        }
        return ".".concat(ext.toLowerCase());
    }

    public String getMusicCount() {
        // A missing count is shown as "0", the same value clear stores.
        return this.count == null ? "0" : this.count;
    }

    /**
     * The copy is field by field, so isSelect is not carried over and the copy starts unselected.
     */
    public Download copy() {
        Download download = new Download();

        download.download_id = this.download_id;
        download.title = this.title;
        download.name = this.name;
        download.duration = this.duration;
        download.image = this.image;
        download.path = this.path;
        download.count = this.count;
        download.filename = this.filename;
        download.mask = this.mask;
        download.sort_order = this.sort_order;
        download.is_like = this.is_like;
        download.is_local = this.is_local;
        download.music_path = this.music_path;
        download.musicSeek = this.musicSeek;
        download.musicTotalSec = this.musicTotalSec;

        return download;
    }

    public void clear() {
        this.download_id = "";
        this.title = "";
        this.name = "";
        this.duration = "";
        this.image = "";
        this.path = "";
        // Set to "0" rather than "" so that count stays a numeric string after a reset.
        this.count = "0";
        this.filename = "";
        this.mask = "";
        this.sort_order = "";
        this.is_like = false;
        this.is_local = false;
        this.music_path = "";
        this.musicSeek = 0L;
        this.musicTotalSec = 0L;
    }
}
