// Stand-in for Google Maps Android API utility library's ClusterItem: an item placed on a map at
// a position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
