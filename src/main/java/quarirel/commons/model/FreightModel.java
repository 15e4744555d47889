/*
 * Parses freight JSON into Freight beans and looks stored freights up by uuid. Nested driver,
 * offer, vehicle and truck objects are filled through their own model classes, and only when those
 * keys exist. getFreight attaches the offer to a stored freight, and orderFreight sorts freights
 * by their offer's date.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Freight;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreightModel
{
    public static ArrayList<Freight> GetListJson(JSONArray array)
    {
        ArrayList<Freight> arrayList = new ArrayList<Freight>();
        try
        {
            // A failure at one element ends the loop; earlier freights are kept.
            for (int i = 0; i < array.length(); i++)
            {
                arrayList.add(FreightModel.GetObjectJson(array.getJSONObject(i)));
            }
        }
        catch (Exception e) {
            Log.e("FreightModel", e.getMessage());
        }
        return arrayList;
    }

    public static Freight GetObjectJson(JSONObject obj)
    {
        Freight freight = new Freight();
        try
        {
            // The JSON "id" goes to freight_id, while the bean's own id is set to 0L.
            freight.id = 0L;
            freight.freight_id = MyFunctions.parseLongJsonObject(obj, "id", 0L);
            freight.active = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            freight.available = MyFunctions.parseIsTrueJsonObject(obj, "available", false);
            // cancel_reason_id is assigned again below from the key "cancel_reason_id", and that
            // later value is the one kept.
            freight.cancel_reason_id = MyFunctions.parseLongJsonObject(obj, "cancel_readon_id", 0L);
            freight.company_vehicle_id = MyFunctions.parseLongJsonObject(obj, "company_vehicle_id", 0L);
            freight.company_truck_id = MyFunctions.parseLongJsonObject(obj, "company_truck_id", 0L);
            if(obj.has("driver"))
                freight.driver = DriverModel.GetObjectJson(obj.getJSONObject("driver"));
            freight.driver_id = MyFunctions.parseLongJsonObject(obj, "driver_id", 0L);
            freight.uuid = MyFunctions.parseStringJsonObject(obj, "uuid", "");
            freight.offer_id = MyFunctions.parseLongJsonObject(obj, "offer_id", 0L);
            // quantity comes through as text. A missing key yields "", which Double.parseDouble
            // rejects. The catch then leaves this and every later field at its default, so, for
            // example, there is no offer and no contact_type.
            freight.quantity = Double.parseDouble(MyFunctions.parseStringJsonObject(obj, "quantity", ""));
            // These repeat the reads above with the same keys and defaults, so the values do not
            // change.
            freight.company_vehicle_id = MyFunctions.parseLongJsonObject(obj, "company_vehicle_id", 0L);
            freight.driver_id = MyFunctions.parseLongJsonObject(obj, "driver_id", 0L);
            freight.period_id = MyFunctions.parseLongJsonObject(obj, "period_id", 0L);
            freight.cancel_reason_id = MyFunctions.parseLongJsonObject(obj, "cancel_reason_id", 0L);
            freight.status = MyFunctions.parseIntegerJsonObject(obj, "status", 0);
            // Timestamps are read as milliseconds since the epoch; a missing one gives new
            // Date(0).
            freight.created_at = new Date(MyFunctions.parseLongJsonObject(obj, "created_at", 0L));
            freight.updated_at = new Date(MyFunctions.parseLongJsonObject(obj, "updated_at", 0L));
            if(obj.has("offer"))
                freight.offer = OfferModel.GetObjectJson(obj.getJSONObject("offer"));
            if(obj.has("company_vehicle"))
                freight.vehicle = VehicleModel.GetObjectJson(obj.getJSONObject("company_vehicle"));
            if(obj.has("company_truck"))
                freight.companyTruck = CompanyTruckModel.GetObjectJson(obj.getJSONObject("company_truck"));
            freight.contact_type = MyFunctions.parseStringJsonObject(obj, "contact_type", "");
        }
        catch (Exception e) {
            Log.e("FreightModel", e.getMessage());
        }
        return freight;
    }

    public static boolean freightExists(Freight freight){
        boolean retorno = false;
        try{
            Freight.find(Freight.class, "uuid = ?", new String[]{freight.uuid}, "","","").get(0);
            retorno = true;
        }catch(Exception ex){
            Log.e("FreightModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }

    public static Freight getFreight(Freight freight){
        Freight retorno = null;
        try{
            retorno = Freight.find(Freight.class, "uuid = ?", new String[]{freight.uuid}, "", "", "").get(0);
            // The offer is loaded by the argument's offer_id, not the stored row's. Any failure,
            // including no match, returns null.
            retorno.offer = OfferModel.getOffer(freight.offer_id);
        }catch(Exception ex){
            Log.e("FreightModel", ex.getMessage() == null? "" : ex.getMessage());
            retorno = null;
        }
        return retorno;
    }

    /**
     * Sorts the given list in place by offer.ordem.date, earliest first when ascending and latest
     * first otherwise, and returns that same list. Every element needs a non-null offer, ordem and
     * date, or the sort throws.
     */
    public static ArrayList<Freight> orderFreight(ArrayList<Freight> arrayList, Boolean ascending){
        Collections.sort(arrayList, new Comparator<Freight>() {
            @Override
            public int compare(Freight o1, Freight o2) {
                return o1.offer.ordem.date.compareTo(o2.offer.ordem.date);
            }
        });
        // Reversing the ascending result puts the latest first; freights with equal dates also end
        // up in the reverse of their ascending order.
        if(!ascending)
            Collections.reverse(arrayList);
        return arrayList;
    }
}
