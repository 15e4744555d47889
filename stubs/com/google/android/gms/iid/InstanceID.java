// Stand-in for Google Play services' InstanceID: the push server's registration. getToken makes a
// token (a random UUID) the first time it is asked for an (authorizedEntity, scope) pair and keeps
// it in the app's SharedPreferences file "gms_iid_standin", so the same app gets the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context application = context.getApplicationContext();
        return new InstanceID(application != null ? application : context);
    }

    /**
     * Never throws or touches the network here, while Play services' getToken may throw
     * IOException and must not run on the main thread.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gms_iid_standin", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
