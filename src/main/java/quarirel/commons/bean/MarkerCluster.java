/*
 * A mutable holder that the clusterer fills in. The markers list starts empty so markers can be
 * added at once, and center stays null until the clusterer sets it.
 */
package quarirel.commons.bean;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of map markers close together on screen, made by
 * {@link quarirel.commons.model.MarkerClusterer}: the markers and the position that stands for
 * them (the first marker's position).
 */
public class MarkerCluster {

    public List<Marker> markers = new ArrayList<Marker>();
    public LatLng center;
}
