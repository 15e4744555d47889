/*
 * Parses server JSON into TollIncluded beans: GetListJson walks the array in order and hands each
 * element to GetObjectJson, which reads id, description and qty.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.TollIncluded;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TollIncludedModel {

	public static ArrayList <TollIncluded> GetListJson (JSONArray array) {

		ArrayList <TollIncluded> retorno = new ArrayList <TollIncluded> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				// GetObjectJson catches its own errors, so only an element that is not a JSON
				// object ends the loop early, leaving the items read so far in the list.
				retorno.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {

			Log.e("TollIncluded", ex.getMessage());
		}

		return retorno;
	}

	public static TollIncluded GetObjectJson (JSONObject obj) {

		TollIncluded retorno = new TollIncluded ();

		try {

			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.description = MyFunctions.parseStringJsonObject(obj, "description", "");
			retorno.quantity = MyFunctions.parseIntegerJsonObject(obj, "qty", 0);

		} catch (Exception ex) {

			Log.e("TruckTypeModel", ex.getMessage());
		}

		return retorno;
	}
}
