/*
 * Parses truck-model entries from JSON and answers lookups against the list held in
 * App.getInstance().truckModels. The query methods read that shared list directly, so it must be
 * loaded before GetAll, GetActives, GetTruckModelById or GetTruckModelJson is called.
 * GetTruckModelJson builds its output from the GetTruckModelById result.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckModelModel {

	public static ArrayList <quarirel.commons.bean.TruckModel> GetListJson (JSONArray array) {

		ArrayList <quarirel.commons.bean.TruckModel> retorno = new ArrayList <quarirel.commons.bean.TruckModel> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				retorno.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {

			Log.e ("TruckModelModel", ex.getMessage ());
		}

		return retorno;
	}

	public static quarirel.commons.bean.TruckModel GetObjectJson (JSONObject obj) {

		quarirel.commons.bean.TruckModel retorno = new quarirel.commons.bean.TruckModel ();

		try {

			// A non-numeric id stops parsing before description, active and unit are read, so
			// those fields keep their defaults on the returned bean.
			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.description = MyFunctions.parseStringJsonObject(obj, "description", "");
			retorno.active = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
			retorno.unit = MyFunctions.parseStringJsonObject(obj, "unit", "");

		} catch (Exception ex) {

			Log.e("TruckModelModel", ex.getMessage ());
		}

		return retorno;
	}

	public static ArrayList <String> GetListStringFromArray (ArrayList <quarirel.commons.bean.TruckModel> trucksModel) {

		ArrayList <String> retorno = new ArrayList <String> ();

		for (int i=0; i<trucksModel.size (); i++) {

			// Descriptions keep the list order, so position i here matches trucksModel.get(i).
			retorno.add (trucksModel.get (i).description);
		}

		return retorno;
	}

	//Consulta

	public static ArrayList <quarirel.commons.bean.TruckModel> GetAll () {

		// Returns the shared list itself, so changes made by the caller are seen by every other
		// reader of App.getInstance().truckModels.
		return App.getInstance ().truckModels;
	}

	public static ArrayList <quarirel.commons.bean.TruckModel> GetActives () {

		ArrayList <quarirel.commons.bean.TruckModel> trucksModel = App.getInstance ().truckModels;
		ArrayList <quarirel.commons.bean.TruckModel> retorno = new ArrayList <quarirel.commons.bean.TruckModel> ();

		for (int i=0; i < trucksModel.size (); i++) {

			// Inactive entries are skipped without changing the order of the rest; for example, [A
			// active, B inactive, C active] gives [A, C].
			if (trucksModel.get (i).active) {

				retorno.add (trucksModel.get (i));
			}
		}

		return retorno;
	}

	public static quarirel.commons.bean.TruckModel GetTruckModelById (long truckModelId) {

		ArrayList <quarirel.commons.bean.TruckModel> trucksModel = App.getInstance ().truckModels;

		// Returns the first entry with a matching id, or null when the list is unset or has no
		// match.
		if (trucksModel != null) {

			for (int i=0; i < trucksModel.size (); i++) {

				if (trucksModel.get (i).id == truckModelId) return trucksModel.get (i);
			}
		}

		return null;
	}

	public static JSONObject GetTruckModelJson(long truckModelId) {

		quarirel.commons.bean.TruckModel truckModel = GetTruckModelById(truckModelId);

		JSONObject mainObj = new JSONObject();

		try {

			mainObj.put("id", truckModel.id);
			mainObj.put("description", truckModel.description);

			// Active is written as the string "1" or "0", not as a JSON boolean.
			if(truckModel.active) {
				mainObj.put("active", "1");
			} else {
				mainObj.put("active", "0");
			}

			mainObj.put("unit", truckModel.unit);

		} catch(Exception ex) {
			Log.e ("TruckModelModel", ex.getMessage ());
		}
		return mainObj;
	}

}
