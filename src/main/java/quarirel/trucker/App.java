/*
 * Starts the trucker app. After the base class setup, it starts crash reporting and starts GCM
 * token registration only when the Play Services check passes. It then initialises the Facebook
 * SDK, loads the location service and asks Api for the MAC address.
 */
package quarirel.trucker;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

import quarirel.commons.utils.Api;
import quarirel.trucker.services.GCMRegistrationIntentService;
import quarirel.trucker.services.LocationBroadcastReceiver;

import io.fabric.sdk.android.Fabric;

public class App extends quarirel.commons.App {

	@Override
	public void onCreate() {

		super.onCreate();

        Fabric.with(this, new Crashlytics());

        if (checkPlayServices()) {
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }
		FacebookSdk.sdkInitialize(getApplicationContext());
		LocationBroadcastReceiver.loadLocationService(context);
		Api.tryToGetMacAddressByHotSpotRedir(this);
	}

}
