/*
 * Builds Track beans from JSON location points and turns them into map coordinates. GetTracks
 * parses each array element through GetTrack, and GetCoordinates then maps the resulting list to
 * LatLng values in the same order.
 */
package quarirel.commons.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import quarirel.commons.bean.Track;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackModel {

	public static Track GetTrack (JSONObject jsonObject) {

		Track retorno = null;

		try {
			// The Track exists before any field is read, so a missing or bad "date" makes
			// getString throw, and the point comes back non-null with lat and lng never set.
			retorno = new Track ();

			retorno.date = DateUtils.getDateLocation (jsonObject.getString ("date"));

			retorno.lat = MyFunctions.parseDoubleJsonObject (jsonObject, "lat", 0.0);

			retorno.lng = MyFunctions.parseDoubleJsonObject (jsonObject, "lng", 0.0);

		} catch (Exception ex) {

			// The null check keeps a null exception message from being passed to Log.e.
			Log.e("TrackModel", ex.getMessage () == null ? "" : ex.getMessage ());
		}

		return retorno;
	}

	public static List <Track> GetTracks (JSONArray jsonArray) {

		List <Track> retorno = new ArrayList <Track> ();

		try {

			for (int i=0; i<jsonArray.length (); i++) {

				JSONObject objeto = jsonArray.getJSONObject (i);

				Track track = TrackModel.GetTrack (objeto);

				retorno.add (track);
			}

		} catch (Exception ex) {

			Log.e("TrackModel", ex.getMessage () == null ? "" : ex.getMessage ());
		}

		return retorno;
	}

	public static List <LatLng> GetCoordinates (List <Track> tracks) {

		List <LatLng> coordenadas = new ArrayList <LatLng> ();

		try {

			for (Track track : tracks) {

				// Each track yields exactly one LatLng, so the index of a coordinate matches the
				// index of its track.
				LatLng latLng = new LatLng (track.lat, track.lng);

				coordenadas.add (latLng);
			}

		} catch (Exception ex) {

			Log.e("TrackModel", ex.getMessage ());
		}

		return coordenadas;
	}
}
