// Stand-in for Google Play services' Maps CameraPosition: where the camera looks (target) and at
// which zoom level (no tilt or bearing: the stand-in renderer looks straight down, north up).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    /**
     * Unlike the library's, positions here compare by identity: no equals.
     */
    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
