/*
 * Describes one gallery image (its position, folder name, file path and checked state) as an
 * Android Parcelable so it can be passed between components. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them: int, string, string, value.
 */
package com.gartavio.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Gallery implements Parcelable {
    public int index;
    public String directoryName;
    public String imagePath;
    public boolean isCheck;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public Gallery() {

    }

    public Gallery(Parcel in){
        // Calls the empty constructor first so that any setup added there also runs for parcelled
        // instances.
        this();
        index = in.readInt();
        directoryName = in.readString();
        imagePath = in.readString();
        // Reads the boxed Boolean written by writeValue and unboxes it through the cast.
        isCheck = (Boolean) in.readValue(null);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // written with writeInt to match readInt in the Parcel constructor
        dest.writeInt(index);
        dest.writeString(directoryName);
        dest.writeString(imagePath );
        dest.writeValue(isCheck);

    }

    /**
     * Android finds this factory through the field name CREATOR. It must rebuild instances with
     * the Parcel constructor so the read order matches.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        @Override
        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };
}
