/*
 * Maps a DVR or VOD record for Gson, with Lombok generating a getter and setter for each
 * package-private field. equals, hashCode and toString are written by hand and cover the same
 * fields in the same order, so two equal instances always hash alike. productId and product_id are
 * separate fields. The annotation on product_id lets Gson read it but not write it.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DvrModel {
    @Expose String customer_id;
    @Expose String vendorId;
    @Expose String productId;
    @Expose String vodId;
    @Expose String playback;
    @Expose String hls_playback;
    @Expose String network;
    /**
     * Stored as int, so a missing JSON value leaves 0, and equals compares it with == rather than
     * Objects.equals.
     */
    @Expose int mcc;
    @Expose int mnc;
    @Expose String device;
    @Expose String version;
    @Expose String abType;
    @Expose String name;
    @Expose String description;
    @Expose String hashtag;
    /**
     * Compared as a list, so the same categories in a different order make two models unequal.
     */
    @Expose List<String> categories;
    @Expose String location;
    @Expose(serialize = false) String product_id;

    /**
     * equals calls canEqual on the other object, so a subclass that overrides canEqual to refuse
     * plain DvrModel instances keeps equality symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof DvrModel;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DvrModel)) {
            return false;
        }
        DvrModel other = (DvrModel) o;
        // Objects.equals treats two nulls as equal, so a pair of models with the same fields unset
        // still match.
        return other.canEqual(this)
                && Objects.equals(getCustomer_id(), other.getCustomer_id())
                && Objects.equals(getVendorId(), other.getVendorId())
                && Objects.equals(getProductId(), other.getProductId())
                && Objects.equals(getVodId(), other.getVodId())
                && Objects.equals(getPlayback(), other.getPlayback())
                && Objects.equals(getHls_playback(), other.getHls_playback())
                && Objects.equals(getNetwork(), other.getNetwork())
                && getMcc() == other.getMcc()
                && getMnc() == other.getMnc()
                && Objects.equals(getDevice(), other.getDevice())
                && Objects.equals(getVersion(), other.getVersion())
                && Objects.equals(getAbType(), other.getAbType())
                && Objects.equals(getName(), other.getName())
                && Objects.equals(getDescription(), other.getDescription())
                && Objects.equals(getHashtag(), other.getHashtag())
                && Objects.equals(getCategories(), other.getCategories())
                && Objects.equals(getLocation(), other.getLocation())
                && Objects.equals(getProduct_id(), other.getProduct_id());
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash. A null field adds 0, and int
        // overflow wraps silently. Adding a field to equals without adding it here, or the other
        // way round, breaks lookups in hash-based collections.
        int result = 1;
        result = result * 31 + Objects.hashCode(getCustomer_id());
        result = result * 31 + Objects.hashCode(getVendorId());
        result = result * 31 + Objects.hashCode(getProductId());
        result = result * 31 + Objects.hashCode(getVodId());
        result = result * 31 + Objects.hashCode(getPlayback());
        result = result * 31 + Objects.hashCode(getHls_playback());
        result = result * 31 + Objects.hashCode(getNetwork());
        result = result * 31 + getMcc();
        result = result * 31 + getMnc();
        result = result * 31 + Objects.hashCode(getDevice());
        result = result * 31 + Objects.hashCode(getVersion());
        result = result * 31 + Objects.hashCode(getAbType());
        result = result * 31 + Objects.hashCode(getName());
        result = result * 31 + Objects.hashCode(getDescription());
        result = result * 31 + Objects.hashCode(getHashtag());
        result = result * 31 + Objects.hashCode(getCategories());
        result = result * 31 + Objects.hashCode(getLocation());
        result = result * 31 + Objects.hashCode(getProduct_id());
        return result;
    }

    @Override
    public String toString() {
        // Every field is printed, including product_id, which Gson does not serialize. Null values
        // appear as "null".
        return "DvrModel(customer_id=" + getCustomer_id() + ", vendorId=" + getVendorId() + ", productId="
                + getProductId() + ", vodId=" + getVodId() + ", playback=" + getPlayback() + ", hls_playback="
                + getHls_playback() + ", network=" + getNetwork() + ", mcc=" + getMcc() + ", mnc=" + getMnc()
                + ", device=" + getDevice() + ", version=" + getVersion() + ", abType=" + getAbType() + ", name="
                + getName() + ", description=" + getDescription() + ", hashtag=" + getHashtag() + ", categories="
                + getCategories() + ", location=" + getLocation() + ", product_id=" + getProduct_id() + ")";
    }
}
