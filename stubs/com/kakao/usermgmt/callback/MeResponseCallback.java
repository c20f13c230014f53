// Stand-in for the Kakao SDK's MeResponseCallback: the answer to UserManagement.requestMe.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback {
    public abstract void onSuccess(UserProfile result);

    /**
     * Called on the main thread after onSuccess.
     */
    public void onSuccessForUiThread(UserProfile result) {
    }

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();
}
