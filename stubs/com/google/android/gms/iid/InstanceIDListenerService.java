// Stand-in for Google Play services' InstanceIDListenerService: a plain Service whose
// onTokenRefresh the app overrides; a run calls onTokenRefresh itself to play a token refresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
