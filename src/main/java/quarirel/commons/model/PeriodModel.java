/*
 * Parses period JSON objects, alone or as an array, into Period beans that hold an id and a
 * description.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Period;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe de listagem do periodo.
 */
public class PeriodModel {

	public static ArrayList<Period> GetListJson(JSONArray jsonArray) {
		ArrayList<Period> arrayList = new ArrayList<Period>();

		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				// Element errors are caught inside GetObjectJson, so only a non-object element
				// cuts the list short.
				arrayList.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {
			Log.e("PeriodModel", ex.getMessage());
		}

		return arrayList;
	}
	
	public static Period GetObjectJson(JSONObject jsonObject) {
		Period bean = new Period();

		try {
						
			// Non-numeric id text makes parseLong throw, and description is then left unset.
			bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(jsonObject, "id", ""));
			bean.description = MyFunctions.parseStringJsonObject(jsonObject, "description","");
			
		} catch (Exception ex) {
			Log.e("PeriodModel", ex.getMessage());
		}

		return bean;
	}
	
}
