// Stand-in for the Kakao SDK's LogoutResponseCallback: the answer to UserManagement.requestLogout.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
