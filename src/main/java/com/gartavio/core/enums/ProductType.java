/*
 * Lists product list kinds, each with an integer code, and converts names or codes back to
 * constants. The two converters fall back to different defaults: an unrecognised name gives P2, an
 * unrecognised code gives P1.
 */
package com.gartavio.core.enums;

public enum ProductType {
    P1(0),
    P1S(1),
    P2(2),
    P2B(3),
    PL1(4),
    BL1(10),
    B2S(11),
    BSEARCH(12),
    BLT1(30),
    BLT2(31),

    Browse(40),
    Brand(41),
    Vendor_2way(42),
    Event(43),
    Search(44),

    Community_P1(100),
    Community_Search(101),
    ;

    /**
     * Equals the number of declared constants, 17. It is not computed from values(), so adding or
     * removing a constant means updating it by hand.
     */
    public static final int MAX_COUNT = 17;
    private int value;

    ProductType(int value) { this.value = value; }
    public int value() { return value; }

    public static ProductType ConvertString(String requestCode) {
        // Any exception from valueOf returns P2, including the NullPointerException for a null
        // name and the IllegalArgumentException for an unknown one.
        try { return ProductType.valueOf(requestCode); }
        catch (Exception e) { return P2; }
    }

    /**
     * Each of the 17 constants is tested once. A code with no match, such as 5 or 50, returns P1,
     * which is also the constant for 0.
     */
    public static ProductType ConvertInt(int requestCode) {
        return (requestCode == P1.value) ? P1 :
                (requestCode == P1S.value) ? P1S :
                (requestCode == P2.value) ? P2 :
                (requestCode == Browse.value) ? Browse :
                (requestCode == Brand.value) ? Brand :
                (requestCode == BL1.value) ? BL1 :
                (requestCode == Vendor_2way.value) ? Vendor_2way :
                (requestCode == Event.value) ? Event :
                (requestCode == P2B.value) ? P2B :
                (requestCode == Search.value) ? Search :
                (requestCode == PL1.value) ? PL1 :
                (requestCode == B2S.value) ? B2S :
                (requestCode == BSEARCH.value) ? BSEARCH :
                (requestCode == BLT1.value) ? BLT1 :
                (requestCode == BLT2.value) ? BLT2 :

                (requestCode == Community_P1.value) ? Community_P1 :
                (requestCode == Community_Search.value) ? Community_Search :

                P1;
    }
}
