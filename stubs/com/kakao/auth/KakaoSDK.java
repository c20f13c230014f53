// Stand-in for the Kakao SDK's KakaoSDK (sign-in SDK, no service here): init keeps the app's
// adapter and refuses a second init, as the SDK does.
package com.kakao.auth;

public final class KakaoSDK {
    private static KakaoAdapter adapter;

    private KakaoSDK() {
    }

    public static synchronized void init(KakaoAdapter kakaoAdapter) {
        if (adapter != null) {
            throw new AlreadyInitializedException();
        }
        adapter = kakaoAdapter;
    }

    public static class AlreadyInitializedException extends RuntimeException {
        public AlreadyInitializedException() {
            super("KakaoSDK is already initialized");
        }
    }
}
