// Stand-in for the Kakao SDK's KakaoAdapter: the app's configuration handed to KakaoSDK.init.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract IApplicationConfig getApplicationConfig();
}
