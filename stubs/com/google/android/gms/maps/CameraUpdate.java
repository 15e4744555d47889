// Stand-in for Google Play services' Maps CameraUpdate: a camera move made by
// CameraUpdateFactory, applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a view of width x height pixels. */
    CameraPosition applyTo(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, clamp(Float.isNaN(zoom) ? current.zoom : zoom));
        }
        // Centre on the middle of the box in Mercator space; zoom in as far as the box still fits
        // inside the view less the padding on each side.
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double fit = MAX_ZOOM;
        if (east > west) fit = Math.min(fit, log2(availableWidth / (256.0 * density * (east - west))));
        if (bottom > top) fit = Math.min(fit, log2(availableHeight / (256.0 * density * (bottom - top))));
        LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), (west + east) / 2 * 360.0 - 180.0);
        return CameraPosition.fromLatLngZoom(centre, clamp((float) fit));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
