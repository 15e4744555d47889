// Stand-in for Google Play services' GoogleSignInOptions: what the app asks of a sign-in (ID token
// for a server client id, scopes, e-mail, profile), kept as given.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {

    /**
     * Asks for neither e-mail nor profile here, while the Play services default asks for the user
     * id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(null, new ArrayList<Scope>(), false, false);

    private final String serverClientId;
    private final List<Scope> scopes;
    private final boolean email;
    private final boolean profile;

    private GoogleSignInOptions(String serverClientId, List<Scope> scopes, boolean email, boolean profile) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder {
        private String serverClientId;
        private final List<Scope> scopes;
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions base) {
            serverClientId = base.serverClientId;
            scopes = new ArrayList<>(base.scopes);
            email = base.email;
            profile = base.profile;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Takes a single scope here, while the Play services method also takes further scopes as
         * varargs.
         */
        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, scopes, email, profile);
        }
    }
}
