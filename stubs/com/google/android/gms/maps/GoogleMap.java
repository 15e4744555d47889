// Stand-in for Google Play services' Maps GoogleMap: a renderer that keeps the markers, polylines
// and camera it is given and honours the listeners the code sets.
//  - Camera changes are reported to the OnCameraChangeListener on the main looper after they
//    happen (moves within one turn of the looper are reported once). The map's first frame, right
//    after onMapReady, reports the initial camera; then OnMapLoadedCallback is told once.
//  - For a run to read (stand-in only, not in Google's API): getMarkers() and getPolylines() list
//    what is on the map now (clear() and remove() take things off); getCameraPosition() is the
//    camera; clickMarker(marker) is a tap on a marker: it goes to the OnMarkerClickListener when
//    the marker is on the map and visible, and returns what the listener returned.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean cameraChangePending;
    private boolean loaded;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is added here; the library's addMarker throws
        // IllegalArgumentException when the options have no position.
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // No thread check here; the library's GoogleMap methods throw IllegalStateException when
        // called off the main thread.
        camera = update.applyTo(camera, viewWidth(), viewHeight(), density());
        cameraChanged();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    /** Stand-in only: the markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the polylines on the map now, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in only: a tap on the marker. Returns whether the click listener consumed it. */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible() || markerClickListener == null) {
            return false;
        }
        return markerClickListener.onMarkerClick(marker);
    }

    /** The first frame, after onMapReady: the initial camera is reported, then the map is loaded. */
    void firstFrame() {
        cameraChanged();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded) return;
                loaded = true;
                if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
            }
        });
    }

    private void cameraChanged() {
        if (cameraChangePending) return;
        cameraChangePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    private View view() {
        return fragment.getView();
    }

    private DisplayMetrics displayMetrics() {
        View view = view();
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    private int viewWidth() {
        View view = view();
        // Before layout, the screen size is used here, so newLatLngBounds never fails; the library
        // throws IllegalStateException while the map view has no size.
        return view != null && view.getWidth() > 0 ? view.getWidth() : displayMetrics().widthPixels;
    }

    private int viewHeight() {
        View view = view();
        return view != null && view.getHeight() > 0 ? view.getHeight() : displayMetrics().heightPixels;
    }

    private float density() {
        return displayMetrics().density;
    }
}
