/*
 * Parses truck types from JSON and serves them from the list kept in App.getInstance().truckTypes.
 * GetListJson hands each array element to GetObjectJson. GetActives filters that shared list and
 * sorts the result by description. GetTruckTypeJson rebuilds JSON for one type found by
 * GetTruckTypeById.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.TruckType;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckTypeModel {

	public static ArrayList <TruckType> GetListJson (JSONArray array) {

		ArrayList <TruckType> retorno = new ArrayList <TruckType> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				retorno.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {

			Log.e("TruckTypeModel", ex.getMessage());
		}

		return retorno;
	}

	public static TruckType GetObjectJson (JSONObject obj) {

		TruckType retorno = new TruckType ();

		try {

			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.active = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
			retorno.description = MyFunctions.parseStringJsonObject(obj, "description", "");
			// The three counts go through Integer.parseInt, so an empty or non-numeric count
			// throws, and every field after it, through icon, pbt and qty, keeps its default.
			retorno.truck_qty = Integer.parseInt (MyFunctions.parseStringJsonObject(obj, "truck_qty", ""));
			retorno.tractor_qty = Integer.parseInt (MyFunctions.parseStringJsonObject(obj, "tractor_qty", ""));
			retorno.trailer_qty = Integer.parseInt (MyFunctions.parseStringJsonObject(obj, "trailer_qty", ""));
			retorno.icon = MyFunctions.parseStringJsonObject(obj, "icon", "");
			retorno.pbt = MyFunctions.parseStringJsonObject(obj, "pbt", "");
			// qty is read here, but GetTruckTypeJson does not write it back.
			retorno.quantity = MyFunctions.parseIntegerJsonObject(obj, "qty", 0);

		} catch (Exception ex) {

			Log.e("TruckTypeModel", ex.getMessage ());
		}

		return retorno;
	}

	public static ArrayList <String> GetListStringFromArray (ArrayList <TruckType> trucksType) {

		ArrayList <String> retorno = new ArrayList <String> ();

		for (int i=0; i<trucksType.size (); i++) {

			retorno.add (trucksType.get (i).description);
		}

		return retorno;
	}

	//Consulta

	public static ArrayList <TruckType> GetAll () {

		// The caller gets the shared list itself, not a copy.
		return App.getInstance ().truckTypes;
	}

	public static ArrayList <TruckType> GetActives () {

		ArrayList <TruckType> trucksType = App.getInstance ().truckTypes;
		ArrayList <TruckType> retorno = new ArrayList <TruckType> ();

		for (int i=0; i < trucksType.size (); i++) {

			if (trucksType.get (i).active) {

				retorno.add (trucksType.get (i));
			}
		}

		// compareTo orders by UTF-16 code units, so it is case sensitive: "Zeta" sorts before
		// "alpha" because uppercase letters come first. The sort is stable, so equal descriptions
		// keep their list order.
		Collections.sort (retorno, new Comparator<TruckType> () {
			@Override
			public int compare (TruckType lhs, TruckType rhs) {
				return lhs.description.compareTo (rhs.description);
			}
		});

		return retorno;
	}

	public static TruckType GetTruckTypeById (long truckTypeId) {

		// Returns the first type with a matching id, or null when the list is unset or nothing
		// matches.
		if (App.getInstance ().truckTypes != null) {

			ArrayList <TruckType> trucksType = App.getInstance ().truckTypes;

			for (int i=0; i < trucksType.size (); i++) {

				if (trucksType.get (i).id == truckTypeId) return trucksType.get (i);
			}
		}

		return null;
	}

	public static JSONObject GetTruckTypeJson(long truckTypeId) {

		TruckType truckType = GetTruckTypeById(truckTypeId);

		JSONObject mainObj = new JSONObject();

		try {

			mainObj.put("id", truckType.id);
			mainObj.put("description", truckType.description);
			mainObj.put("icon", truckType.icon);

			// Active is written as the string "1" or "0" rather than as a JSON boolean.
			if(truckType.active) {
				mainObj.put("active", "1");
			} else {
				mainObj.put("active", "0");
			}

			// The counts are written as JSON numbers, unlike the active flag.
			mainObj.put("truck_qty", truckType.truck_qty);
			mainObj.put("tractor_qty", truckType.tractor_qty);
			mainObj.put("trailer_qty", truckType.trailer_qty);
			mainObj.put("pbt", truckType.pbt);

		} catch(Exception ex) {
			Log.e ("LocalModel", ex.getMessage ());
		}

		return mainObj;
	}
}
