// Stand-in for Google Play services' GcmListenerService: a plain Service whose onMessageReceived
// the app overrides. No push server reaches it here: a run hands a message by calling
// onMessageReceived(from, data) on the service itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
