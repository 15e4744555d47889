/*
 * Runs on the IntentService worker thread: it requests a GCM token, hands it to
 * App.setRegistrationID, then broadcasts GCM_TOKEN_RECEIVED locally.
 */
package quarirel.trucker.services;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import quarirel.commons.App;
import quarirel.trucker.R;

/**
 * This {@code IntentService} fetches the GCM Registration Token and stores it.
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A blocking network call. Its failure is caught below and only logged, and the stored
            // token is not replaced.
            String token = instanceID.getToken(getString(R.string.google_app_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Sent after both success and failure, so receivers learn that the attempt finished but
        // not whether it succeeded.
        Intent registrationComplete = new Intent("GCM_TOKEN_RECEIVED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Stores the registration token in the application.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        App.getInstance();
        App.setRegistrationID(token);
    }

}
