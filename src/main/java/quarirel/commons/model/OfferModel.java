/*
 * Turns offer JSON from the server into Offer beans and queries stored offers. GetListJson calls
 * GetObjectJson for each element, and that method hands the nested order, carrier and hours
 * objects to OrderModel, CompanyModel and HourModel. offerExists and getOffer look up saved rows,
 * the first by uuid and the second by local id.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Hour;
import quarirel.commons.bean.Offer;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe de listagem da oferta.
 */
public class OfferModel {

	/**
	 * GetObjectJson catches its own parse errors, so one bad offer still yields a partly filled
	 * bean. Only an element that is not a JSON object stops the loop, and then the offers read
	 * before it are returned.
	 */
	public static ArrayList<Offer> GetListJson(JSONArray jsonArray) {
		ArrayList<Offer> arrayList = new ArrayList<Offer>();

		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				arrayList.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {
			Log.e("OfferModel", ex.getMessage());
		}

		return arrayList;
	}
	
	/**
	 * Fields are filled in order inside one try; the first exception skips every later field, and
	 * the bean is returned as filled so far.
	 */
	public static Offer GetObjectJson(JSONObject jsonObject) {
		Offer bean = new Offer();

		try {

			bean.id = 0L;
			// The server id goes into offer_id while id is set to 0; id text that is not a number
			// makes parseLong throw, which leaves only id set.
			bean.offer_id = Long.parseLong(MyFunctions.parseStringJsonObject(jsonObject, "id", ""));
			bean.uuid = MyFunctions.parseStringJsonObject(jsonObject, "uuid", "");
			bean.active = MyFunctions.parseIsTrueJsonObject(jsonObject, "active", false);
			bean.available = MyFunctions.parseIsTrueJsonObject(jsonObject, "available", false);
			bean.featured = MyFunctions.parseIsTrueJsonObject(jsonObject, "featured", false);
			
			// owner_name has its own try, so a missing or non-text value becomes an empty string
			// without stopping the parse.
			try {
				bean.owner_name = jsonObject.getString("owner_name");
			} catch (Exception ex) {
				bean.owner_name = "";
			}			
			
			bean.ordem = OrderModel.GetObjectJson(jsonObject.getJSONObject("order"));
			// quantity and price are read as text; a value that Double.parseDouble rejects ends
			// the parse here, before distance and the optional fields.
			bean.quantity = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "quantity", ""));
			bean.price = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "price", ""));			
			bean.distance = MyFunctions.parseDoubleJsonObject(jsonObject, "distance", 0.0);
			
			if (jsonObject.has("carrier"))
				bean.company = CompanyModel.GetObjectJson(jsonObject.getJSONObject("carrier"));
			
			if (jsonObject.has("restrictions"))
				bean.restrictions = jsonObject.getString("restrictions");
			
			if (jsonObject.has("risk_managers"))
				bean.risk_managers = jsonObject.getString("risk_managers");
			
			// Optional keys are read only when present; for hours, trucks, bodies and observation
			// an explicit JSON null gives null or an empty string instead of failing.
			if (jsonObject.has("hours"))
				bean.hours = jsonObject.isNull("hours") ? null : HourModel.GetObjectJson(jsonObject.getJSONObject("hours"));
			
			if (jsonObject.has("toll_included"))
				bean.toll_included = MyFunctions.parseIsTrueJsonObject(jsonObject, "toll_included", false);
			
			if (jsonObject.has("trucks"))
				bean.trucks = jsonObject.isNull("trucks") ? "" : jsonObject.getString("trucks");
			
			if (jsonObject.has("bodies"))
				bean.bodies = jsonObject.isNull("bodies") ? "" : jsonObject.getString("bodies");
			
			if (jsonObject.has("observation"))
				bean.observation = jsonObject.isNull("observation") ? "" : jsonObject.getString("observation");
							

		} catch (Exception ex) {
			Log.e("OfferModel", ex.getMessage());
		}

		return bean;
	}
	
	
	/**
	 * Maps each Hour's number, as text, through DateUtils.getHourOffer and keeps the input order.
	 */
	public static ArrayList<String> GetListStringFromArray(ArrayList<Hour> horas) {
		ArrayList<String> onlyHours;
		onlyHours = new ArrayList<String>();

		for (int i = 0; i < horas.size(); i++) {
			onlyHours.add(DateUtils.getHourOffer(String.valueOf(horas.get(i).number)));
		}
		
		return onlyHours;
	}

	public static boolean offerExists(Offer offer) {
		boolean retorno = false;
		try {
			// An empty result makes get(0) throw; the exception is logged and the method returns
			// false.
			Offer.find(Offer.class, "uuid = ?", new String[]{offer.uuid}, "", "", "").get(0);
			retorno = true;
		} catch (Exception ex) {
			Log.e("OfferModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Looks up by the local id column, not offer_id, and returns null when no row matches.
	 */
	public static Offer getOffer(long offerId) {
		Offer retorno = null;
		try {
			retorno = Offer.find(Offer.class, "id = ?", new String[]{String.valueOf(offerId)}, "", "", "").get(0);
		} catch (Exception ex) {
			Log.e("OfferModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = null;
		}
		return retorno;
	}
}
