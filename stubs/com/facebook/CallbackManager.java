// Stand-in for the Facebook SDK's CallbackManager: the app hands it every activity result;
// results under a request code a login registered (LoginManager) are turned into that login's
// answer (see AccessToken for the extras the result Intent carries).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, while the SDK's CallbackManager is an interface whose Factory builds its
 * implementation.
 */
public class CallbackManager {

    /** How a registered login hears the answer: the token, or null when cancelled. */
    public interface Callback {
        void onResult(AccessToken tokenOrNull);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** Returns whether the result belonged to a registered login. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.onResult(AccessToken.fromLoginResult(data));
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
