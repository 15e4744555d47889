/*
 * Turns server JSON into RiskManager beans and finds one by id in the list held by the App
 * singleton. GetListJson hands each array element to GetObjectJson. GetRiskManagerById searches
 * App.getInstance().riskManagers, so that list must be filled before it is called.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.RiskManager;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskManagerModel {

	public static ArrayList <RiskManager> GetListJson (JSONArray array) {

		ArrayList <RiskManager> retorno = new ArrayList <RiskManager> ();

		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				// GetObjectJson catches its own errors, so only an element that is not a JSON
				// object ends the loop early; the items read before it are kept.
				retorno.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {

			Log.e("RiskManagerModel", ex.getMessage());
		}

		return retorno;
	}

	public static RiskManager GetObjectJson (JSONObject obj) {

		RiskManager retorno = new RiskManager ();

		try {

			// If the id text is not a number, for example empty, parseLong throws and the catch
			// logs it, so name and quantity are never set on the returned object.
			retorno.id = Long.parseLong (MyFunctions.parseStringJsonObject(obj, "id", ""));
			retorno.name = MyFunctions.parseStringJsonObject(obj, "name", "");
			retorno.quantity = MyFunctions.parseIntegerJsonObject(obj, "qty", 0);

		} catch (Exception ex) {

			Log.e("RiskManagerModel", ex.getMessage());
		}

		return retorno;
	}
	
	public static RiskManager GetRiskManagerById (long riskManagerId) {

		ArrayList <RiskManager> risksManagersArray = App.getInstance().riskManagers;

		for (int i=0; i < risksManagersArray.size (); i++) {
			
			// The first entry whose id matches wins; null means no match.
			if (risksManagersArray.get (i).id == riskManagerId) return risksManagersArray.get (i);
		}

		return null;
	}
}
