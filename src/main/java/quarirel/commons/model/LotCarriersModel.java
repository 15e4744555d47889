/*
 * Builds LotCarriers beans from a JSON array, reading each element's nested carrier company and
 * its numeric ids, quantity and timestamps. Missing numbers fall back to 0 and missing dates to
 * the current time.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.LotCarriers;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotCarriersModel {
    public static List<LotCarriers> GetFromJsonArray(JSONArray array){
        List<LotCarriers> lotCarrierses = new ArrayList<>();

        try{
            if(array.length() > 0){
                for(int i = 0; i < array.length(); i++){
                    LotCarriers lotCarriers = new LotCarriers();
                    JSONObject object = array.getJSONObject(i);

                    // Carrier
                    lotCarriers.carrier = CompanyModel.GetObjectJson(object.getJSONObject("carrier"));

                    lotCarriers.carrier_id = MyFunctions.parseIntegerJsonObject(object,"carrier_id",0);
                    lotCarriers.created_at = MyFunctions.parseDateJsonObject(object, "created_at",new Date());
                    lotCarriers.id = MyFunctions.parseIntegerJsonObject(object,"id",0);
                    lotCarriers.lot_id = MyFunctions.parseIntegerJsonObject(object,"lot_id",0);
                    lotCarriers.max_quantity = MyFunctions.parseIntegerJsonObject(object,"max_quantity",0);
                    lotCarriers.updated_at = MyFunctions.parseDateJsonObject(object, "updated_at",new Date());

                    lotCarrierses.add(lotCarriers);
                }
            }
        }catch(Exception ex){
            // getMessage can be null, so an empty string is logged in that case.
            Log.e("LotCarriersModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return lotCarrierses;
    }
}
