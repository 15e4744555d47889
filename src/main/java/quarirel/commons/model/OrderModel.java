/*
 * Parses order JSON into Ordem beans, passing the nested lot to LotModel, and looks up stored
 * orders by uuid.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Ordem;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe de listagem da order
 */
public class OrderModel {

	/**
	 * Only an element that is not a JSON object stops the loop; GetObjectJson catches its own
	 * errors and returns partial beans.
	 */
	public static ArrayList<Ordem> GetListJson(JSONArray jsonArray) {
		ArrayList<Ordem> arrayList = new ArrayList<Ordem>();

		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				arrayList.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {
			Log.e("OrderModel", ex.getMessage());
		}

		return arrayList;
	}
	
	public static Ordem GetObjectJson(JSONObject jsonObject) {
		Ordem bean = new Ordem();

		try {
	
			bean.id = 0L;
			// The server id goes into order_id and id is set to 0; a non-numeric id ends the parse
			// with only id set.
			bean.order_id = Long.parseLong(MyFunctions.parseStringJsonObject(jsonObject, "id", ""));			
			bean.uuid = MyFunctions.parseStringJsonObject(jsonObject, "uuid", "");
			bean.active = MyFunctions.parseIsTrueJsonObject(jsonObject, "active", false);
			// A missing lot object throws here, so period_id and date are left unset.
			bean.lot = LotModel.GetObjectJson(jsonObject.getJSONObject("lot"));
			bean.period_id = MyFunctions.parseIntegerJsonObject(jsonObject, "period_id", 0);
			bean.date = DateUtils.GetDateFromDateString(MyFunctions.parseStringJsonObject(jsonObject, "date", ""));
			
			
		} catch (Exception ex) {
			Log.e("OrderModel", ex.getMessage());
		}

		return bean;
	}

	public static boolean orderExists(Ordem ordem) {
		boolean retorno = false;
		try {
			// An empty result makes get(0) throw, and that is turned into false.
			Ordem.find(Ordem.class, "uuid = ?", new String[]{ordem.uuid}, "", "", "").get(0);
			retorno = true;
		} catch (Exception ex) {
			Log.e("OrderModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Returns the stored row that shares this order's uuid, or null when there is none.
	 */
	public static Ordem getOrder(Ordem ordem) {
		Ordem retorno = null;
		try {
			retorno = Ordem.find(Ordem.class, "uuid = ?", new String[]{ordem.uuid}, "", "", "").get(0);
		} catch (Exception ex) {
			Log.e("OrderModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = null;
		}
		return retorno;
	}
}
