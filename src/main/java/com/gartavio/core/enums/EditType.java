/*
 * Holds three edit modes coded 0 to 2, with conversions that treat a blank name or an unknown code
 * as ALL.
 */
package com.gartavio.core.enums;

import com.gartavio.core.helper.StringUtils;

public enum EditType {
    SELECT(0),
    EDIT(1),
    ALL(2)
    ;

    private int value;
    EditType(int value) { this.value = value; }
    public int value() { return value; }

    public static EditType ConvertString(String requestCode) {
        return (StringUtils.IsNullOrWhiteSpace(requestCode)) ? ALL : EditType.valueOf(requestCode);
    }

    /**
     * Codes outside 0 to 2, such as -1 or 5, return ALL, the same as code 2.
     */
    public static EditType ConvertInt(int requestCode) {
        switch (requestCode) {
            case 0: return SELECT;
            case 1: return EDIT;
            case 2: return ALL;
            default : return ALL;
        }
    }
}
