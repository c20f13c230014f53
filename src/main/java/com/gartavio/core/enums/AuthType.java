/*
 * Identifies the sign-in provider by a code from 1 to 4 and converts names or codes back, falling
 * back to BAUSHOP for a blank name or an unknown code.
 */
package com.gartavio.core.enums;

import com.gartavio.core.helper.StringUtils;

public enum AuthType {
    FACEBOOK(1),
    BAUSHOP(2),
    GOOGLE(3),
    KAKAO(4)
    ;

    private int value;
    AuthType(int value) { this.value = value; }
    public int value() { return value; }

    /**
     * A non-blank name that matches no constant makes valueOf throw instead of falling back to
     * BAUSHOP.
     */
    public static AuthType ConvertString(String requestCode) {
        return (StringUtils.IsNullOrWhiteSpace(requestCode)) ? BAUSHOP : AuthType.valueOf(requestCode);
    }

    public static AuthType ConvertInt(int requestCode) {
        switch (requestCode) {
            case 1: return FACEBOOK;
            case 2: return BAUSHOP;
            case 3: return GOOGLE;
            case 4: return KAKAO;
            default: return BAUSHOP;
        }
    }
}
