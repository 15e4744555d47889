/*
 * Groups markers in screen space in one greedy pass, using the map projection read once per call.
 * The constructor only stores its arguments. createMarkerClusters does all the work and can be
 * called again after the camera moves; each call projects the markers afresh and builds new
 * clusters.
 */
package quarirel.commons.model;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;

import quarirel.commons.bean.MarkerCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups markers that lie close together on screen, at the map's current camera.
 *
 * Each marker, in order, joins the nearest cluster whose centre is within gridSize pixels of it
 * horizontally and vertically (through the map's projection); when there is none it starts a new
 * cluster centred on itself. The markers of the clusters returned are hidden: the caller draws one
 * marker per cluster in their place.
 *
 * multipleMarkers: when true only clusters of two or more markers are returned, and a marker alone
 * stays as it is (visible); when false (the only caller) every marker is in a returned cluster,
 * singles included.
 */
public class MarkerClusterer {

    private final GoogleMap map;
    private final Marker[] markers;
    private final int gridSize;
    private final boolean multipleMarkers;

    public MarkerClusterer(GoogleMap map, Marker[] markers, int gridSize, boolean multipleMarkers) {
        this.map = map;
        this.markers = markers;
        this.gridSize = gridSize;
        this.multipleMarkers = multipleMarkers;
    }

    public List<MarkerCluster> createMarkerClusters() {
        // The projection reflects the camera at this moment, so the clusters are only valid for
        // the current view.
        Projection projection = map.getProjection();
        List<MarkerCluster> clusters = new ArrayList<MarkerCluster>();
        // Holds the screen point of each cluster's first marker, at the same index as its cluster.
        // A centre never moves when more markers join.
        List<Point> centres = new ArrayList<Point>();

        for (Marker marker : markers) {
            if (marker == null) {
                // Null entries in the array are skipped and end up in no cluster.
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());

            int nearest = -1;
            double nearestDistance = Double.MAX_VALUE;
            for (int i = 0; i < centres.size(); i++) {
                Point centre = centres.get(i);
                int dx = Math.abs(point.x - centre.x);
                int dy = Math.abs(point.y - centre.y);
                // This is a square test with sides of 2*gridSize. With gridSize 50, dx 40 and dy
                // 45 pass, while dx 51 fails whatever dy is.
                if (dx <= gridSize && dy <= gridSize) {
                    // Among the centres that pass, Euclidean distance picks the closest. On a tie
                    // the earlier cluster stays, because the comparison is strict.
                    double distance = Math.hypot(dx, dy);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = i;
                    }
                }
            }

            // The result depends on the order of the markers. A marker beyond gridSize of every
            // existing centre starts its own cluster, even if a later marker lies between them.
            if (nearest >= 0) {
                clusters.get(nearest).markers.add(marker);
            } else {
                MarkerCluster cluster = new MarkerCluster();
                cluster.center = marker.getPosition();
                cluster.markers.add(marker);
                clusters.add(cluster);
                centres.add(point);
            }
        }

        List<MarkerCluster> result = new ArrayList<MarkerCluster>();
        for (MarkerCluster cluster : clusters) {
            // A single-marker cluster skipped here keeps its marker visible.
            if (multipleMarkers && cluster.markers.size() < 2) {
                continue;
            }
            for (Marker marker : cluster.markers) {
                // Only markers of returned clusters are hidden. Nothing in this class makes a
                // marker visible again.
                marker.setVisible(false);
            }
            result.add(cluster);
        }
        return result;
    }
}
