/*
 * Maps the app's main configuration from Gson: feature flags, a version check URL and whether the
 * update is required, the list of main entries and the chat server type. Lombok generates getters
 * and setters, with isX getters for the booleans. The hand-written equals, hashCode and toString
 * cover all seven fields in one shared order.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MainConfig {
    @Expose boolean use525CAST;
    @Expose boolean useHeartAnim;
    /**
     * Gson builds the object through the implicit no-arg constructor, so a flag that is absent
     * from the JSON stays false.
     */
    @Expose boolean version_check = false;
    @Expose String version_url;
    @Expose boolean version_requisite = false;
    /**
     * Compared and hashed through List equality, so both the order and the contents of the entries
     * count.
     */
    @Expose List<MainList> main;
    @Expose String chatServerType;

    public boolean canEqual(Object other) {
        return other instanceof MainConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MainConfig)) {
            return false;
        }
        MainConfig other = (MainConfig) o;
        // Booleans are compared with == and reference fields with Objects.equals, so two null
        // values count as equal.
        return other.canEqual(this)
                && isUse525CAST() == other.isUse525CAST()
                && isUseHeartAnim() == other.isUseHeartAnim()
                && isVersion_check() == other.isVersion_check()
                && Objects.equals(getVersion_url(), other.getVersion_url())
                && isVersion_requisite() == other.isVersion_requisite()
                && Objects.equals(getMain(), other.getMain())
                && Objects.equals(getChatServerType(), other.getChatServerType());
    }

    @Override
    public int hashCode() {
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For example, the
        // first step with use525CAST false gives 1·31 + 1237 = 1268.
        result = result * 31 + (isUse525CAST() ? 1231 : 1237);
        result = result * 31 + (isUseHeartAnim() ? 1231 : 1237);
        result = result * 31 + (isVersion_check() ? 1231 : 1237);
        result = result * 31 + Objects.hashCode(getVersion_url());
        result = result * 31 + (isVersion_requisite() ? 1231 : 1237);
        result = result * 31 + Objects.hashCode(getMain());
        result = result * 31 + Objects.hashCode(getChatServerType());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in the same order that equals and hashCode use, including the full
        // main list.
        return "MainConfig(use525CAST=" + isUse525CAST() + ", useHeartAnim=" + isUseHeartAnim() + ", version_check="
                + isVersion_check() + ", version_url=" + getVersion_url() + ", version_requisite="
                + isVersion_requisite() + ", main=" + getMain() + ", chatServerType=" + getChatServerType() + ")";
    }
}
