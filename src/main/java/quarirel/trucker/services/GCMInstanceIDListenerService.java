package quarirel.trucker.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated Instance ID token.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        // Registration runs again, so the refreshed token is fetched and stored in place of the
        // old one.
        startService(intent);
    }

}
