/*
 * Wraps a map position so the Google Maps clustering utility can group it as a ClusterItem.
 */
package quarirel.commons.bean;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import quarirel.commons.R;

public class Marcador implements ClusterItem {
    private final LatLng posicao;
    private BitmapDescriptor icon;

    public Marcador(double lat, double lng){
        // The position is final, so a marker cannot be moved after construction.
        posicao = new LatLng(lat, lng);
    }
    public BitmapDescriptor getIcon(){
        // Builds a fresh descriptor from one fixed drawable on each call, so every marker gets the
        // same icon.
        return BitmapDescriptorFactory.fromResource(R.drawable.painel_maps_origem);
    }

    @Override
    public LatLng getPosition() {
        return posicao;
    }
}
