// Stand-in for the Kakao SDK's resource class com.kakao.s2.R (SDK not served): the few names the
// app uses, pointing at the app's own resources (values/strings_kakao.xml, drawable/kakao*).
package com.kakao.s2;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int com_kakao_kakaotalk_account = com.gartavio.lovely.R.string.com_kakao_kakaotalk_account;
        public static final int com_kakao_kakaostory_account = com.gartavio.lovely.R.string.com_kakao_kakaostory_account;
        public static final int com_kakao_other_kakaoaccount = com.gartavio.lovely.R.string.com_kakao_other_kakaoaccount;
        public static final int com_kakao_account_cancel = com.gartavio.lovely.R.string.com_kakao_account_cancel;
    }

    public static final class drawable {
        public static final int kakaotalk_icon = com.gartavio.lovely.R.drawable.kakaotalk_icon;
        public static final int kakaostory_icon = com.gartavio.lovely.R.drawable.kakaostory_icon;
        public static final int kakaoaccount_icon = com.gartavio.lovely.R.drawable.kakaoaccount_icon;
        public static final int kakao_cancel_button_background = com.gartavio.lovely.R.drawable.kakao_cancel_button_background;
        public static final int kakao_account_button_background = com.gartavio.lovely.R.drawable.kakao_account_button_background;
    }
}
