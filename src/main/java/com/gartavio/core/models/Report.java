/*
 * Carries one report, with Gson @Expose flags splitting its fields when the Gson instance honors
 * them. id and name are read from JSON but never written, while the reason, product, live URL and
 * chat fields are written but never read. Equality, hashing and the text form all cover the same
 * seven fields through their getters.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class Report {
    @Expose(serialize = false)
    String id;

    @Expose(serialize = false)
    String name;

    @Expose(deserialize = false)
    String reason_id;

    @Expose(deserialize = false)
    String reason_text;

    @Expose(deserialize = false)
    String product_id;

    @Expose(deserialize = false)
    String live_url;

    @Expose(deserialize = false)
    String chat_id;

    /**
     * A subclass can override this to refuse equality with a plain Report. equals asks the other
     * object, which keeps the comparison symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof Report;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Report)) {
            return false;
        }
        Report other = (Report) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so fields left unset match each other.
        return Objects.equals(getId(), other.getId())
                && Objects.equals(getName(), other.getName())
                && Objects.equals(getReason_id(), other.getReason_id())
                && Objects.equals(getReason_text(), other.getReason_text())
                && Objects.equals(getProduct_id(), other.getProduct_id())
                && Objects.equals(getLive_url(), other.getLive_url())
                && Objects.equals(getChat_id(), other.getChat_id());
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal reports always share a hash.
        return Objects.hash(getId(), getName(), getReason_id(), getReason_text(), getProduct_id(), getLive_url(),
                getChat_id());
    }

    @Override
    public String toString() {
        return "Report(id=" + getId() + ", name=" + getName() + ", reason_id=" + getReason_id() + ", reason_text="
                + getReason_text() + ", product_id=" + getProduct_id() + ", live_url=" + getLive_url() + ", chat_id="
                + getChat_id() + ")";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason_id() {
        return reason_id;
    }

    public void setReason_id(String reason_id) {
        this.reason_id = reason_id;
    }

    public String getReason_text() {
        return reason_text;
    }

    public void setReason_text(String reason_text) {
        this.reason_text = reason_text;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getLive_url() {
        return live_url;
    }

    public void setLive_url(String live_url) {
        this.live_url = live_url;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }
}
