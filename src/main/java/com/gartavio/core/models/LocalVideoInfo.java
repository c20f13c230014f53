/*
 * Parcelable record of a local video's path and its duration, given both in milliseconds and as
 * display text, plus an optional thumbnail held only in memory.
 */
package com.gartavio.core.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LocalVideoInfo implements Parcelable {

    public String videoPath;
    public long durationMills;
    public String strDuration;
    /**
     * Not written to the parcel, so an instance rebuilt from a Parcel has a null thumbnail.
     */
    public Bitmap thumbnail;

    public LocalVideoInfo(Parcel in) {
        // The read order (string, long, string) has to match writeToParcel exactly, or the fields
        // get the wrong values.
        videoPath = in.readString();
        durationMills = in.readLong();
        strDuration = in.readString();
    }

    public LocalVideoInfo () {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoPath);
        dest.writeLong(this.durationMills);
        dest.writeString(this.strDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalVideoInfo> CREATOR = new Creator<LocalVideoInfo>() {
        @Override
        public LocalVideoInfo createFromParcel(Parcel in) {
            return new LocalVideoInfo(in);
        }

        @Override
        public LocalVideoInfo[] newArray(int size) {
            return new LocalVideoInfo[size];
        }
    };
}
