/*
 * Converts trailer data between server JSON and Trailer beans in both directions. Trailers arrive
 * either as a JSON array or as up to three named fields of one object, and both paths hand each
 * entry to GetObjectJson. GetTrailersJson goes the other way, calling GetTrailerJson once per
 * trailer. The "1"/"0" strings it writes for has_insurance are values that GetObjectJson reads
 * back to the same flag.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Trailer;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailerModel {

	public static ArrayList <Trailer> GetListJson (JSONArray array) {

		ArrayList <Trailer> retorno = new ArrayList <Trailer> ();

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

	public static ArrayList <Trailer> GetListJson (JSONObject object) {

		ArrayList <Trailer> retorno = new ArrayList <Trailer> ();

		try {

			// isNull is true both for an absent key and for a JSON null, so an object with only
			// trailer1 set yields a one-element list; the order is always trailer1, trailer2,
			// trailer3.
			if (!object.isNull("trailer1")) {
				JSONObject obj = object.getJSONObject("trailer1");
				retorno.add( GetObjectJson(obj) );
			}

			if (!object.isNull("trailer2")) {
				JSONObject obj = object.getJSONObject("trailer2");
				retorno.add( GetObjectJson(obj) );
			}

			if (!object.isNull("trailer3")) {
				JSONObject obj = object.getJSONObject("trailer3");
				retorno.add( GetObjectJson(obj) );
			}

		} catch (Exception ex) {

			Log.e("TrailerModel", ex.getMessage ());
		}

		return retorno;
	}

	public static Trailer GetObjectJson (JSONObject obj) {

		Trailer retorno = new Trailer ();

		try {

			// A non-numeric id, such as an empty string, makes parseLong throw before any other
			// field is read, so the trailer is returned with only its defaults.
			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.uuid = MyFunctions.parseStringJsonObject(obj, "uuid", "");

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

			// The JSON key is "chassis" while the bean field is chassi; GetTrailerJson writes the
			// same key back.
			retorno.chassi = MyFunctions.parseStringJsonObject(obj, "chassis", "");

			// Only the text "0", compared ignoring case, gives false; "1" or any other text gives
			// true.
			retorno.has_insurance = MyFunctions.parseStringJsonObject(obj, "has_insurance", "0").equalsIgnoreCase("0") ? false : true;
			retorno.insurance_description = MyFunctions.parseStringJsonObject(obj, "insurance_description", "");

		} catch (Exception ex) {

			Log.e("TruckModel", ex.getMessage());
		}

		return retorno;
	}

	public static JSONArray GetTrailersJson(ArrayList<Trailer> data) {

		JSONArray mainArray = null;
		try {

			mainArray = new JSONArray();

			for(int index = 0; index < data.size(); index++) {
				mainArray.put( TrailerModel.GetTrailerJson(data.get(index)) );
			}

		} catch(Exception ex) {
			Log.e("Trailer Model", ex.getMessage());
			// Any failure, including a null list, returns null instead of a partly built array.
			mainArray = null;
		}

		return mainArray;
	}

	public static JSONObject GetTrailerJson(Trailer trailer) {

		JSONObject mainObj = new JSONObject();

		try {

			// Id and uuid are sent only for a trailer that has a uuid; without one the object
			// carries neither key.
			if(trailer.uuid != null) {
				mainObj.put("id", trailer.id);
				mainObj.put("uuid", trailer.uuid);
			}
			mainObj.put("brand", trailer.brand);
			mainObj.put("brandmodel", trailer.brandmodel);
			mainObj.put("plate", trailer.plate);
			mainObj.put("model_year", trailer.model_year);
			mainObj.put("build_year", trailer.build_year);
			mainObj.put("city", trailer.city);
			mainObj.put("color", trailer.color);
			mainObj.put("weight", trailer.weight);
			mainObj.put("renavam", trailer.renavam);
			mainObj.put("renavam_photo", trailer.renavam_photo);
			mainObj.put("insurance_description", trailer.insurance_description);
			mainObj.put("chassis", trailer.chassi);

			if(trailer.has_insurance) {
				mainObj.put("has_insurance", "1");
			} else {
				mainObj.put("has_insurance", "0");
			}

		} catch(Exception ex) {
			Log.e("Trailer Model", ex.getMessage());
		}

		return mainObj;
	}
}
