/*
 * Maps trucks and truck-model filter entries between server JSON and beans, and checks the local
 * store for a truck by uuid. The list methods walk an array and delegate each element to
 * GetObjectJsonFilter or GetObjectJson. GetTruckJson serializes a Truck back with the same keys,
 * writing its flags as "1"/"0". truckExists and getTruck both run the same uuid query through
 * Truck.find.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Truck;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckModel {

	/**
	 * The bean named TruckModel is written with its full package because this class has the same
	 * simple name.
	 */
	public static ArrayList <quarirel.commons.bean.TruckModel> GetListJsonFilter (JSONArray array) {

		ArrayList <quarirel.commons.bean.TruckModel> retorno = new ArrayList <quarirel.commons.bean.TruckModel> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				// Each element becomes a bean with id, description and qty; the helper catches its
				// own errors, so only an element that is not an object cuts the list short.
				retorno.add( GetObjectJsonFilter (obj) );
			}

		} catch (Exception ex) {
			Log.e("TruckModel", ex.getMessage ());
		}

		return retorno;
	}

	public static ArrayList <Truck> GetListJson (JSONArray array) {

		ArrayList <Truck> retorno = new ArrayList <Truck> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				retorno.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage());
		}

		return retorno;
	}

	public static quarirel.commons.bean.TruckModel GetObjectJsonFilter (JSONObject obj) {

		quarirel.commons.bean.TruckModel retorno = new quarirel.commons.bean.TruckModel ();

		try {

			// Unlike GetObjectJson, the id here is read as an integer with -1 as the fallback
			// instead of going through Long.parseLong.
			retorno.id = MyFunctions.parseIntegerJsonObject(obj, "id", -1);

			retorno.description = MyFunctions.parseStringJsonObject(obj, "description", "");
			retorno.quantity = MyFunctions.parseIntegerJsonObject(obj, "qty", 0);

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage () == null ? "" : ex.getMessage ());
		}

		return retorno;
	}

	public static Truck GetObjectJson (JSONObject obj) {

		Truck retorno = new Truck ();

		try {

			// A non-numeric id makes parseLong throw before any other field is read, leaving the
			// truck with only its defaults.
			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.uuid = MyFunctions.parseStringJsonObject(obj, "uuid", "");

			retorno.photo = MyFunctions.parseStringJsonObject(obj, "photo", "");
			retorno.photo = MyFunctions.parseStringJsonObject(obj, "photo", "");
			retorno.alias = MyFunctions.parseStringJsonObject(obj, "alias", "");
			retorno.brand = MyFunctions.parseStringJsonObject(obj, "brand", "");
			retorno.brandmodel = MyFunctions.parseStringJsonObject(obj, "brandmodel", "");
			retorno.build_year = MyFunctions.parseStringJsonObject(obj, "build_year", "");
			retorno.model_year = MyFunctions.parseStringJsonObject(obj, "model_year", "");
			retorno.city = MyFunctions.parseStringJsonObject(obj, "city", "");
			retorno.color = MyFunctions.parseStringJsonObject(obj, "color", "");

			retorno.plate = MyFunctions.parseStringJsonObject(obj, "plate", "");
			retorno.renavam_photo = MyFunctions.parseStringJsonObject(obj, "renavam_photo", "");
			retorno.renavam = MyFunctions.parseStringJsonObject(obj, "renavam", "");
			retorno.weight = MyFunctions.parseStringJsonObject(obj, "weight", "");

			retorno.chassi = MyFunctions.parseStringJsonObject(obj, "chassis", "");

			// Any value other than "0" (case ignored) sets the flag; has_tracker below follows the
			// same rule.
			retorno.has_insurance = MyFunctions.parseStringJsonObject(obj, "has_insurance", "0").equalsIgnoreCase("0") ? false : true;
			retorno.insurance_description = MyFunctions.parseStringJsonObject(obj, "insurance_description", "");

			retorno.has_tracker = MyFunctions.parseStringJsonObject(obj, "has_tracker", "0").equalsIgnoreCase("0") ? false : true;

			retorno.tracker_description = MyFunctions.parseStringJsonObject(obj, "tracker_description", "");
			// has is true even for a JSON null, in which case getJSONObject throws and the catch
			// logs it; because this is the last step, no other field is lost.
			if (obj.has("company")) retorno.company = CompanyModel.GetObjectJson(obj.getJSONObject("company"));

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage());
		}

		return retorno;
	}

	public static JSONObject GetTruckJson(Truck data) {

		JSONObject mainObj = null;

		try {

			mainObj = new JSONObject();

			// A truck without a uuid is sent without id and uuid keys.
			if(data.uuid != null) {
				mainObj.put("id", data.id);
				mainObj.put("uuid", data.uuid);
			}

			// Android's JSONObject.put removes the key when the value is null, so unset string
			// fields are left out of the object.
			mainObj.put("photo", data.photo);
			mainObj.put("alias", data.alias);
			mainObj.put("brand", data.brand);
			mainObj.put("brandmodel", data.brandmodel);
			mainObj.put("plate", data.plate);
			mainObj.put("model_year", data.model_year);
			mainObj.put("build_year", data.build_year);
			mainObj.put("city", data.city);
			mainObj.put("color", data.color);
			mainObj.put("weight", data.weight);
			mainObj.put("renavam", data.renavam);
			mainObj.put("renavam_photo", data.renavam_photo);
			mainObj.put("insurance_description", data.insurance_description);
			mainObj.put("tracker_description", data.tracker_description);
			mainObj.put("chassis", data.chassi);

			if(data.has_tracker) {
				mainObj.put("has_tracker", "1");
			} else {
				mainObj.put("has_tracker", "0");
			}

			if(data.has_insurance) {
				mainObj.put("has_insurance", "1");
			} else {
				mainObj.put("has_insurance", "0");
			}
		} catch(Exception ex) {
			Log.e("Truck Model", ex.getMessage());
			// On failure the caller gets null rather than a partial object.
			mainObj = null;
		}

		return mainObj;
	}

	public static boolean truckExists(Truck data) {

		boolean retorno = false;

		try {

			// get(0) throws when no stored truck has this uuid
			Truck.find(Truck.class, "uuid = ?",
					new String[]{data.uuid}, "", "", "").get(0);

			// Reached only when the query returned at least one row; several trucks with the same
			// uuid still count as one hit.
			retorno = true;

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage () == null ? "" : ex.getMessage ());
		}

		return retorno;
	}

	public static Truck getTruck(Truck data) {

		Truck retorno = null;

		try {

			// Returns the first stored truck with the same uuid, or null when none matches,
			// because get(0) throws and retorno stays null.
			retorno = Truck.find(Truck.class, "uuid = ?",
					new String[]{data.uuid}, "", "", "").get(0);

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage () == null ? "" : ex.getMessage ());
		}

		return retorno;
	}
}
