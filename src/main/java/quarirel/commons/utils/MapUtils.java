/*
 * Map drawing helpers built around one camera rule: frame fits a set of points with padding, or
 * centres a single point at a fixed zoom. placeMarker and moveCamera handle the user's own
 * position. fittomarkers and drawDirection gather points and pass them to frame.
 * setDirectionsOffer chains the other two: getDirections fills a list the caller owns inside a
 * posted callback and then signals done, whose handleMessage draws from that same list.
 */
package quarirel.commons.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsStandIn;

import quarirel.commons.App;
import quarirel.commons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Maps helpers. None takes a Context: a colour resource id is resolved through the
 * application's static {@link App#context}.
 */
public class MapUtils {

    /** Zoom used when the camera is centred on one point (the callers' own fallback uses 15). */
    private static final float ZOOM = 15f;
    /** Pixels kept free around the points a camera fit frames. */
    private static final int PADDING = 80;

    /**
     * Puts the "me" marker at lat/lng and returns it. The previous marker, if any, is removed
     * first, so only one stays on the map. Without a map (not ready yet) nothing changes and
     * previous is returned.
     */
    public static Marker placeMarker(GoogleMap map, double lat, double lng, Marker previous) {
        if (map == null) {
            // Returns previous so the caller can always assign the result back to its field.
            return previous;
        }
        if (previous != null) {
            // The old marker is removed before the new one is added. A caller that ignores the
            // return value keeps a reference to a marker that is no longer on the map.
            previous.remove();
        }
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.painel_maps_ondeestou))
                .title("Eu"));
    }

    /** Centres the camera on lat/lng at zoom 15. Does nothing without a map. */
    public static void moveCamera(GoogleMap map, double lat, double lng) {
        if (map == null) {
            return;
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), ZOOM));
    }

    /**
     * Moves the camera so every marker of the list is in view. Null entries are skipped; with no
     * marker (or no map) the camera stays; a single position is centred at zoom 15.
     */
    public static void fittomarkers(GoogleMap map, List<Marker> markers) {
        List<LatLng> points = new ArrayList<LatLng>();
        // A null list counts as empty, so the camera stays where it is.
        if (markers != null) {
            for (Marker marker : markers) {
                if (marker != null) {
                    points.add(marker.getPosition());
                }
            }
        }
        frame(map, points);
    }

    /**
     * Asks the directions service for the route from origin to destination. The answer arrives
     * later through {@code done}: {@code out} is filled with the route's points (its earlier
     * content replaced) on done's thread, then a message is sent to done.
     */
    public static void getDirections(final ArrayList<LatLng> out, double fromLat, double fromLng,
                                     double toLat, double toLng, final Handler done) {
        final LatLng from = new LatLng(fromLat, fromLng);
        final LatLng to = new LatLng(toLat, toLng);
        // Without done the lookup still runs on the main looper, but nothing signals when out has
        // been filled.
        Handler handler = done != null ? done : new Handler(Looper.getMainLooper());
        // The route lookup runs inside this posted Runnable, so it runs on the handler's thread,
        // not on a background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<LatLng> route = DirectionsStandIn.route(from, to);
                // out is cleared only once the answer is ready, so until then it keeps its earlier
                // points.
                out.clear();
                out.addAll(route);
                if (done != null) {
                    // The message is empty. The receiver reads the result from out, not from the
                    // message.
                    done.sendMessage(done.obtainMessage());
                }
            }
        });
    }

    /**
     * Draws the route as a line of the given colour (an ARGB value), marks origin and destination,
     * and moves the camera so the route, both ends and {@code me} (if not null) are in view.
     */
    public static void drawDirection(GoogleMap map, int color, ArrayList<LatLng> route,
                                     double fromLat, double fromLng, double toLat, double toLng, Marker me) {
        LatLng from = new LatLng(fromLat, fromLng);
        LatLng to = new LatLng(toLat, toLng);

        // Points are joined in list order. An empty route draws an empty line, but the two end
        // markers are still added.
        map.addPolyline(new PolylineOptions().addAll(route).color(color));
        map.addMarker(new MarkerOptions().position(from).title("Origem"));
        map.addMarker(new MarkerOptions().position(to).title("Destino"));

        // A copy, so adding the ends and the user's position leaves the caller's route unchanged.
        List<LatLng> points = new ArrayList<LatLng>(route);
        points.add(from);
        points.add(to);
        if (me != null) {
            points.add(me.getPosition());
        }
        // Both ends are always in the list, so the camera moves even when the route is empty.
        frame(map, points);
    }

    /**
     * Draws an offer's route from origin to destination in the colour of the resource
     * {@code colorRes}, as {@link #drawDirection} does. When {@code route} is null (the only caller
     * passes null) the route is first asked of the directions service and drawn when it arrives,
     * on the main thread; otherwise the given route is drawn at once. The colour is resolved here,
     * so a bad resource id throws to the caller.
     */
    public static void setDirectionsOffer(final GoogleMap map, ArrayList<LatLng> route, int colorRes,
                                          final double fromLat, final double fromLng,
                                          final double toLat, final double toLng) {
        // The colour is resolved before any asynchronous work, so the delayed callback only uses a
        // plain ARGB int.
        final int color = App.context.getResources().getColor(colorRes);
        if (route != null) {
            drawDirection(map, color, route, fromLat, fromLng, toLat, toLng, null);
            return;
        }
        // Owned by this call: getDirections fills it and the Handler below reads it, both on the
        // main looper.
        final ArrayList<LatLng> fetched = new ArrayList<LatLng>();
        getDirections(fetched, fromLat, fromLng, toLat, toLng, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The delayed draw has no caller waiting for it, so exceptions are logged instead
                // of thrown. A null exception message is logged as empty text.
                try {
                    drawDirection(map, color, fetched, fromLat, fromLng, toLat, toLng, null);
                } catch (Exception ex) {
                    Log.e("MapUtils", ex.getMessage() == null ? "" : ex.getMessage());
                }
            }
        });
    }

    /** Moves the camera so all points are in view (one point: centred at zoom 15). */
    private static void frame(GoogleMap map, List<LatLng> points) {
        // There is nothing to fit, so the camera stays unchanged.
        if (map == null || points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();
        // When all the points are the same, the bounds have zero size. That case is centred at
        // ZOOM instead of fitted.
        if (bounds.southwest.equals(bounds.northeast)) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.southwest, ZOOM));
        } else {
            // The Maps library throws here if the map view has not been laid out yet.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
        }
    }
}
