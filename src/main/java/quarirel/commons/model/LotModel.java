/*
 * Turns server JSON into Lot beans, finds stored lots by uuid, and sorts lots by start date.
 * GetObjectJson fills one Lot from nested company, address, cargo and price type data, and
 * GetListJson applies it to each array element. lotExists and getLot find the stored copy of a Lot
 * by its uuid alone.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Lot;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotModel {
    public static ArrayList<Lot> GetListJson(JSONArray array) {
        ArrayList<Lot> arrayList = new ArrayList<Lot>();

        try {
            for (int i = 0; i < array.length(); i++) {
                // GetObjectJson catches its own errors, so only a non-object element ends this
                // loop early, keeping the lots read before it.
                arrayList.add(LotModel.GetObjectJson(array.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("LotModel", ex.getMessage());
        }

        return arrayList;
    }

    public static Lot GetObjectJson(JSONObject object) {
        Lot bean = new Lot();

        try {
            // id is fixed at 0 while the server's id goes into lot_id.
            bean.id = 0L;
            bean.lot_id = Long.parseLong(MyFunctions.parseStringJsonObject(object, "id", ""));
            bean.uuid = MyFunctions.parseStringJsonObject(object, "uuid", "");

            if (object.has("company")) {
                bean.company = CompanyModel.GetObjectJson(object.getJSONObject("company"));
            }

            // These keys are read without a has check, so if one is missing the exception skips
            // every field after it, and the partly filled Lot is still returned.
            bean.fromAdress = AddressModel.GetObjectJson(object.getJSONObject("from_address"));
            bean.toAddress = AddressModel.GetObjectJson(object.getJSONObject("to_address"));
            bean.quantity = Double.parseDouble(MyFunctions.parseStringJsonObject(object, "quantity", ""));
            bean.price = Double.parseDouble(MyFunctions.parseStringJsonObject(object, "price", ""));
            bean.price_type_id = Long.parseLong(MyFunctions.parseStringJsonObject(object, "price_type_id", ""));
            // The price type is looked up from the id parsed on the line above, so this line must
            // stay after it.
            bean.priceType = PriceTypelModel.GetPriceTypeById(bean.price_type_id);
            bean.observation = MyFunctions.parseStringJsonObject(object, "observation", "");
            bean.active = MyFunctions.parseIsTrueJsonObject(object, "active", false);
            bean.cargo = CargoModel.GetObjectJson(object.getJSONObject("cargo"));
            bean.distance = Double.parseDouble(MyFunctions.parseStringJsonObject(object, "distance", ""));

            // Dates and max_quantity are optional and stay unset when their key is absent.
            if (object.has("start_date")) {
                bean.startDate = DateUtils.GetDateFromDateString(MyFunctions.parseStringJsonObject(object, "start_date", ""));
            }

            if (object.has("end_date")) {
                bean.endDate = DateUtils.GetDateFromDateString(MyFunctions.parseStringJsonObject(object, "end_date", ""));
            }

            if(object.has("max_quantity")){
                bean.max_quantity = MyFunctions.parseDoubleJsonObject(object,"max_quantity",0.0);
            }
        } catch (Exception ex) {
            Log.e("LotModel", ex.getMessage());
        }
        return bean;
    }

    public static boolean lotExists(Lot lot) {
        boolean retorno = false;
        try {
            // An empty result makes get(0) throw; the exception is caught and logged, so false
            // means no stored lot has that uuid.
            Lot.find(Lot.class, "uuid = ?", new String[]{lot.uuid}, "", "", "").get(0);
            retorno = true;
        } catch (Exception ex) {
            Log.e("LotModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }

    public static Lot getLot(Lot lot) {
        Lot retorno = null;
        try {
            // Returns the first stored lot with the same uuid, or null when there is none.
            retorno = Lot.find(Lot.class, "uuid = ?", new String[]{lot.uuid}, "", "", "").get(0);
        } catch (Exception ex) {
            Log.e("LotModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }

    // Sorts by start date, then reverses the order when rev is true
    public static ArrayList<Lot> orderLot(ArrayList<Lot> arrayLot, Boolean rev) {
        // Sorts the given list in place and returns that same list; for start days 3, 1, 2 the
        // order becomes 1, 2, 3, or 3, 2, 1 when rev is true.
        Collections.sort(arrayLot, new Comparator<Lot>() {
            @Override
            public int compare(Lot tb1, Lot tb2) {
                return tb1.startDate.compareTo(tb2.startDate);
            }
        });

        if(rev){
            Collections.reverse(arrayLot);
        }

        return arrayLot;
    }
}
