// Stand-in for Google Play services' Maps Marker: a marker on a GoogleMap. It keeps what it was
// given; remove() takes it off its map (GoogleMap.getMarkers() no longer lists it).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible;
    private final List<Marker> onMap;

    /** Made by GoogleMap.addMarker; onMap is that map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onMap.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + (visible ? "" : ", hidden") + "}";
    }
}
