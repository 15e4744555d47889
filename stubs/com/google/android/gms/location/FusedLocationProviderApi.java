// Stand-in for Google Play services' FusedLocationProviderApi: the device's location, handed on to
// Android's LocationManager (under Robolectric its shadow feeds the fixes).
//  - requestLocationUpdates registers with LocationManager on the GPS provider for
//    PRIORITY_HIGH_ACCURACY, the network provider otherwise, at most one fix per fastest interval,
//    on the main looper, and calls the app's LocationListener with each fix while the client stays
//    connected (after disconnect() the registration is dropped at the next fix). Asking again with
//    the same listener replaces its earlier request.
//  - getLastLocation is the newer of LocationManager's last known GPS and network fixes, or null.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing here, while Play services returns a PendingResult of Status;
     * removeLocationUpdates is absent.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        final LocationManager manager = locationManager(client);
        android.location.LocationListener previous = registrations.remove(listener);
        if (previous != null) manager.removeUpdates(previous);

        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener onDevice = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    manager.removeUpdates(this);
                    registrations.remove(listener);
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        registrations.put(listener, onDevice);
        // Only the fastest interval sets the pace here; the request's interval, smallest
        // displacement and expiry, which Play services honours, are not passed on.
        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, onDevice, Looper.getMainLooper());
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) return network;
        if (network == null) return gps;
        return network.getTime() > gps.getTime() ? network : gps;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
