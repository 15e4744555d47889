/*
 * Tracks the device through the fused location provider and feeds each accepted fix to storage and
 * geofence matching. onCreate checks permissions and Play Services, then builds and connects a
 * GoogleApiClient. onConnected subscribes to updates, saves the last known location and matches
 * geofences. onLocationChanged saves at most about once per five minutes. saveCurrentLocation
 * records the fix in LocationModel and in app params, may start FlushLocationService, and stops
 * this service when no geofences are stored. Connection problems are only logged, with a label
 * from getReason.
 */
package quarirel.trucker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import quarirel.commons.App;
import quarirel.commons.bean.MyGeoFence;
import quarirel.commons.model.LocationModel;
import quarirel.commons.model.MyGeoFenceModel;
import quarirel.commons.utils.Api;
import quarirel.trucker.utils.MyFunctions;

import java.util.Date;
import java.util.List;

public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "FusedLocationService";
    /**
     * Last fix passed to saveCurrentLocation; latitudeAtual and longitudeAtual copy its
     * coordinates for geofence matching.
     */
    public Location location;
    private GoogleApiClient locationClient;
    private LocationRequest locationRequest;
    private Context context;
    private double latitudeAtual;
    private double longitudeAtual;
    /**
     * Epoch milliseconds of the last save. It stays zero until the first save, so the first update
     * always passes the five-minute check.
     */
    private long lastSaveTime;

    public static void stopNow(Context context) {
        if (MyFunctions.isFusedServiceRunning(context)) {
            Intent intent = new Intent(context, FusedLocationService.class);
            context.stopService(intent);
        }
    }

    public static void startNow(Context context) {

        if (!MyFunctions.isFusedServiceRunning(context)) {
            Intent iGeo = new Intent(context, FusedLocationService.class);
            context.startService(iGeo);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        CheckPlayServices();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            if (locationClient != null)
                locationClient.disconnect();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "FusedLocationService");
        // Only logs. The connection is set up once in onCreate, so repeated starts do not
        // reconnect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On API 23 and above, returns false without connecting when neither fine nor coarse location
     * is granted; one of the two is enough. Otherwise it returns true only when Play Services is
     * available, after starting an asynchronous connect that later calls onConnected or
     * onConnectionFailed.
     */
    public boolean CheckPlayServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        boolean response;
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (isAvailable == ConnectionResult.SUCCESS) {
            locationClient =
                    new GoogleApiClient.Builder(context, this, this)
                            .addApi(LocationServices.API).build();
            // The request must exist before connect, because onConnected passes it to
            // requestLocationUpdates.
            createLocationRequest();
            locationClient.connect();
            response = true;
            Log.i(TAG, "Entered");
        } else {
            response = false;
        }
        return response;
    }

    protected void createLocationRequest() {
        Log.i(TAG, "Request");
        locationRequest = new LocationRequest();
        // Updates are asked for every 300000 ms (five minutes), but may arrive as often as every
        // 60000 ms when other apps request location; onLocationChanged throttles those.
        locationRequest.setInterval(300000);
        locationRequest.setFastestInterval(60000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle bundle) {

        Log.i(TAG, "Conectado");
        if (locationClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
                // The last known location gives a first fix at once instead of waiting for an
                // update. It may be null, in which case saveCurrentLocation does nothing.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                saveCurrentLocation(lastLocation);
                GeofencingService.Match_Geofences(context, latitudeAtual, longitudeAtual);
            } catch (Exception ex) {

            }
        }


    }

    private void saveCurrentLocation(Location location) {
        // A null fix is ignored and leaves all fields unchanged.
        if (location != null) {
            this.location = location;
            latitudeAtual = location.getLatitude();
            longitudeAtual = location.getLongitude();
            lastSaveTime = new Date().getTime();

            Log.d(TAG, "Location at " + lastSaveTime + " "
                    + latitudeAtual + " " + longitudeAtual);

            try {
                quarirel.commons.bean.Location loc = new quarirel.commons.bean.Location();
                loc.latitude = latitudeAtual;
                loc.longitude = longitudeAtual;
                // Tags the stored fix with the current user's UUID from Api.
                loc.uuid = Api.getInstance(context).getCurrentUserUUID();
                LocationModel.SaveLocation(loc);

                // When the age from getGeoLocAge exceeds 1*60*60 (3600), the flush service is
                // started; startNow itself skips the start when that service is already running.
                long diff = MyFunctions.getGeoLocAge(context);
                if (diff > 1 * 60 * 60) {
                    FlushLocationService.startNow(context);
                }

                // Stored as strings; last_geoloc holds the epoch milliseconds of this save.
                App.setParam(context, "latitude", String.valueOf(latitudeAtual));
                App.setParam(context, "longitude", String.valueOf(longitudeAtual));
                App.setParam(context, "last_geoloc", String.valueOf(lastSaveTime));

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() == null ? "" : ex.getMessage());
            }

            // Tracking is only needed while geofences exist, so with an empty list the service
            // stops itself after saving this fix.
            List<MyGeoFence> fences = MyGeoFenceModel.GetGeoFences(context);
            if (fences.size() == 0) {
                Log.d(TAG, "no fences... stopping");
                stopSelf();
            }
        }
    }

    /**
     * Maps a ConnectionResult code to a label for logging. Codes not listed return null, which
     * prints as "null" in the log message.
     */
    private String getReason(int errorCode) {
        String reason = null;

        switch (errorCode) {
            case ConnectionResult.API_UNAVAILABLE:
                reason = "API UNAVAILABLE";
                break;
            case ConnectionResult.CANCELED:
                reason = "CANCELED";
                break;

            case ConnectionResult.DEVELOPER_ERROR:
                reason = "DEVELOPER ERROR";
                break;

            case ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED:
                reason = "DRIVE EXTERNAL STORAGE REQUIRED";
                break;

            case ConnectionResult.INTERNAL_ERROR:
                reason = "INTERNAL ERROR";
                break;

            case ConnectionResult.INTERRUPTED:
                reason = "INTERRUPTED";
                break;

            case ConnectionResult.INVALID_ACCOUNT:
                reason = "INVALID ACCOUNT";
                break;

            case ConnectionResult.LICENSE_CHECK_FAILED:
                reason = "LICENSE CHECK FAILED";
                break;

            case ConnectionResult.NETWORK_ERROR:
                reason = "NETWORK ERROR";
                break;

            case ConnectionResult.RESOLUTION_REQUIRED:
                reason = "RESOLUTION REQUIRED";
                break;

            case ConnectionResult.SERVICE_DISABLED:
                reason = "SERVICE DISABLED";
                break;

            case ConnectionResult.SERVICE_INVALID:
                reason = "SERVICE INVALID";
                break;

            case ConnectionResult.SERVICE_MISSING:
                reason = "SERVICE MISSING";
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                reason = "SERVICE VERSION UPDATE REQUIRED";
                break;

            case ConnectionResult.SIGN_IN_REQUIRED:
                reason = "SIGN IN REQUIRED";
                break;

            case ConnectionResult.TIMEOUT:
                reason = "TIMEOUT";
                break;
        }

        return reason;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Conexão GPS suspensa: " + getReason(cause));
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        try {
            long time = new Date().getTime();
            // Saves only if at least 299000 ms (five minutes less one second) have passed since
            // the last save, so updates that arrive slightly early for the 300000 ms interval
            // still count. Example: with the last save at 1000000, an update at 1299500 gives
            // 299500 and is saved; an update at 1100000 gives 100000 and is dropped.
            if ((time - lastSaveTime) >= (5 * 60 * 1000) - 1000) {
                saveCurrentLocation(location);
                GeofencingService.Match_Geofences(context, latitudeAtual, longitudeAtual);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Conexão Falhou: " + getReason(connectionResult.getErrorCode()));
    }

}
