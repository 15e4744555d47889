// Stand-in for Google Play services' GoogleSignInApi: Google's sign-in service.
// getSignInIntent gives the Intent the app starts for result (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN"; nothing is shown). Whoever plays the sign-in
// screen answers it with a result Intent, which the app hands to getSignInResultFromIntent. Its
// String extras:
//   "idToken"      the ID token; the sign-in succeeded when it is there and not empty,
//                  otherwise (or with no Intent at all) it was cancelled
//   "id"           the account's id
//   "email"        the account's e-mail
//   "displayName"  the account's full name
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * A class here, while GoogleSignInApi in Play services is an interface; silentSignIn, signOut and
 * revokeAccess are absent.
 */
public class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null || idToken.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), idToken,
                data.getStringExtra("email"), data.getStringExtra("displayName"));
        return new GoogleSignInResult(account, new Status(0, "SUCCESS"));
    }
}
