// Stand-in for the Facebook SDK's LoginManager: Facebook's login service.
// logInWithReadPermissions starts, for result under request code 64206, an Intent with action
// "com.facebook.login.LOGIN" and the permissions as the String-list extra "permissions" (nothing
// is shown; nothing remote is registered). Whoever plays the login screen answers it with a result
// Intent; the app's onActivityResult hands it to its CallbackManager, which tells the registered
// FacebookCallback onSuccess when the Intent carries "accessToken", onCancel otherwise (extras: see
// com.facebook.AccessToken).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onResult(AccessToken tokenOrNull) {
                // onError is never called here, unlike the SDK, which reports failed logins
                // through it.
                if (tokenOrNull != null) callback.onSuccess(new LoginResult(tokenOrNull));
                else callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
