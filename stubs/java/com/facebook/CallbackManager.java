// Stand-in for the Facebook SDK's CallbackManager (Facebook login, not to be had here): the
// activity feeds it its onActivityResult; it hands the login answer to the callback that
// LoginManager registered on it (see LoginManager for the answer's extras).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
