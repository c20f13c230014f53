/*
 * Pairs a vendor tag from JSON with a local selection flag. Equality and hashing cover both, so
 * calling setSelect changes the hash. An instance toggled while held in a HashSet or used as a
 * HashMap key will no longer be found there.
 */
package com.gartavio.core.models.tagCloudModel;

import com.google.gson.annotations.Expose;

public class TagCloud {

    @Expose
    String vendor_tag;

    boolean isSelect = false;

    public boolean canEqual(Object other) {
        return other instanceof TagCloud;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TagCloud)) {
            return false;
        }
        TagCloud other = (TagCloud) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisVendorTag = getVendor_tag();
        String otherVendorTag = other.getVendor_tag();
        if (thisVendorTag == null ? otherVendorTag != null : !thisVendorTag.equals(otherVendorTag)) {
            return false;
        }
        return isSelect() == other.isSelect();
    }

    @Override
    public int hashCode() {
        int result = 1;
        String vendorTag = getVendor_tag();
        result = result * 31 + (vendorTag == null ? 0 : vendorTag.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = result * 31 + (isSelect() ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "TagCloud(vendor_tag=" + getVendor_tag() + ", isSelect=" + isSelect() + ")";
    }

    public String getVendor_tag() {
        return vendor_tag;
    }

    public void setVendor_tag(String vendor_tag) {
        this.vendor_tag = vendor_tag;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
