/*
 * Holds a mobile country code and network code pair from Gson, with value equality over both ints.
 * For example, mcc 250 and mnc 1 hash to (1·31 + 250)·31 + 1 = 8712.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MCC {
    @Expose int mcc;
    @Expose int mnc;

    public boolean canEqual(Object other) {
        return other instanceof MCC;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MCC)) {
            return false;
        }
        MCC other = (MCC) o;
        // canEqual is checked on the other object so a subclass can refuse equality symmetrically.
        return other.canEqual(this)
                && getMcc() == other.getMcc()
                && getMnc() == other.getMnc();
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = result * 31 + getMcc();
        result = result * 31 + getMnc();
        return result;
    }

    @Override
    public String toString() {
        return "MCC(mcc=" + getMcc() + ", mnc=" + getMnc() + ")";
    }
}
