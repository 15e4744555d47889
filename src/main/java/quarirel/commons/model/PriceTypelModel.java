/*
 * Parses price type JSON into PriceType beans, checks for stored rows by id, and builds unsaved
 * price types with fixed unit suffixes.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.PriceType;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe de listagem do tipo de preço.
 */
public class PriceTypelModel {

	public static ArrayList<PriceType> GetListJson(JSONArray jsonArray) {
		ArrayList<PriceType> arrayList = new ArrayList<PriceType>();

		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				arrayList.add(GetObjectJson(obj));
			}

		} catch (Exception ex) {
			Log.e("PriceTypelModel", ex.getMessage());
		}

		return arrayList;
	}
	
	public static PriceType GetObjectJson(JSONObject jsonObject) {
		PriceType bean = new PriceType();

		try {
						
			// A non-numeric id stops the parse and leaves description and type unset.
			bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(jsonObject, "id", ""));
			bean.description = MyFunctions.parseStringJsonObject(jsonObject, "description","");
			bean.type = MyFunctions.parseStringJsonObject(jsonObject, "type","");
			
		} catch (Exception ex) {
			Log.e("PriceTypelModel", ex.getMessage());
		}

		return bean;
	}

	public static boolean priceTypeExists(PriceType priceType) {
		boolean retorno = false;
		try {
			// Looks up by the bean's id; get(0) throws on an empty result, which is logged and
			// becomes false.
			PriceType.find(PriceType.class, "id = ?", new String[]{String.valueOf(priceType.id)}, "", "", "").get(0);
			retorno = true;
		} catch (Exception ex) {
			Log.e("PriceTypeModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = false;
		}
		return retorno;
	}

	public static PriceType getPriceType(PriceType priceType) {
		PriceType retorno = null;
		try {
			// Returns the stored row with this id, or null when none matches.
			retorno = PriceType.find(PriceType.class, "id = ?", new String[]{String.valueOf(priceType.id)}, "", "", "").get(0);
		} catch (Exception ex) {
			Log.e("PriceTypeModel", ex.getMessage() == null ? "" : ex.getMessage());
			retorno = null;
		}
		return retorno;
	}

	/**
	 * Builds a new PriceType without touching the database, and only description is chosen: id 1
	 * gives "/ton", 2 gives "/viagem", 3 gives "/m³", and any other id an empty string. type stays
	 * unset.
	 */
	public static PriceType GetPriceTypeById(long id){
		PriceType priceType = new PriceType();
		priceType.id = id;
		if(id == 1){
			priceType.description = "/ton";
		}else if(id == 2){
			priceType.description = "/viagem";
		}else if(id == 3){
			priceType.description = "/m³";
		}else{
			priceType.description = "";
		}
		return priceType;
	}
}
