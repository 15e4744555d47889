// Stand-in for Google's Directions web service, which cannot be reached here: asked for a route,
// it answers the straight leg from origin to destination (the two points, in that order).
// quarirel.commons.utils.MapUtils.getDirections asks it.
package com.google.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class DirectionsStandIn {

    private DirectionsStandIn() {
    }

    public static List<LatLng> route(LatLng origin, LatLng destination) {
        List<LatLng> route = new ArrayList<>();
        route.add(origin);
        route.add(destination);
        return route;
    }
}
