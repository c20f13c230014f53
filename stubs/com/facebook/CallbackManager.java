// Stand-in for the Facebook SDK's CallbackManager. The login stand-in answers without starting an
// activity, so no activity result belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This stub always returns false, whereas the SDK's manager handles a login's activity
        // result.
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
