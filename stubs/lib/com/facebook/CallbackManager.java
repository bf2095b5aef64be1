// Stand-in for the Facebook SDK's CallbackManager (sign-in, not served): an activity hands it the
// results it gets, and it passes each to the callback registered for the request code.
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
