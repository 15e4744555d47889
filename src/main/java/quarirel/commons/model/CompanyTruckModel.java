/*
 * Parses truck JSON into CompanyTruck beans, delegating nested truck, trailer and company data to
 * TruckModel, TrailerModel and CompanyModel. GetListJson calls GetObjectJson for each array
 * element, and since GetObjectJson logs its own errors, a bad field costs only the rest of that
 * one truck.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.CompanyTruck;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyTruckModel {

    public static ArrayList<CompanyTruck> GetListJson(JSONArray array){

        ArrayList<CompanyTruck> list = new ArrayList<CompanyTruck>();

        try {
            // Only a non-object element breaks out here, returning the trucks parsed so far.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                CompanyTruck bean = GetObjectJson(obj);
                list.add(bean);
            }
        } catch (Exception ex) {
            Log.e("CompanyTruckModel", ex.getMessage());
        }

        return list;
    }

    /**
     * Fields are read in order, and the first exception ends the parse. A missing total_length
     * reads as 0; a non-numeric one leaves capacity, active, truck, trailers, company and the id
     * strings unset.
     */
    public static CompanyTruck GetObjectJson(JSONObject obj){
        CompanyTruck bean = new CompanyTruck();
        try {
            bean.id = MyFunctions.parseLongJsonObject(obj, "id", 0L);
            bean.description = MyFunctions.parseStringJsonObject(obj, "description", "");

            // Type and body ids come from the nested "vehicle" object; without it both fields keep
            // the bean's defaults.
            if(obj.has("vehicle")){
                bean.truck_type_id = MyFunctions.parseLongJsonObject(obj.getJSONObject("vehicle"), "vehicle_type_id", 0L);
                bean.truck_model_id = MyFunctions.parseLongJsonObject(obj.getJSONObject("vehicle"), "vehicle_body_id", 0L);
            }

            bean.company_id = MyFunctions.parseLongJsonObject(obj, "company_id", 0L);
            bean.total_length = Double.parseDouble(MyFunctions.parseStringJsonObject(obj,"total_length","0"));
            bean.capacity = MyFunctions.parseStringJsonObject(obj, "capacity", "");
            bean.active = MyFunctions.parseIsTrueJsonObject(obj, "active", false);

            if(obj.has("truck"))
                bean.truck = TruckModel.GetObjectJson(obj.getJSONObject("truck"));

            // Optional keys are guarded with has(), so an absent key leaves the field at its
            // default rather than taking the "0" fallback.
            if(obj.has("trailer1_id"))
                bean.trailer1_id = MyFunctions.parseStringJsonObject(obj, "trailer1_id", "0");

            if(obj.has("trailer2_id"))
                bean.trailer2_id = MyFunctions.parseStringJsonObject(obj, "trailer2_id", "0");

            if(obj.has("trailer3_id"))
                bean.trailer3_id = MyFunctions.parseStringJsonObject(obj, "trailer3_id", "0");

            // TrailerModel.GetListJson receives this whole object rather than a nested value.
            bean.trailers = TrailerModel.GetListJson(obj);

            if(obj.has("vehicle_id"))
                bean.vehicle_id = MyFunctions.parseStringJsonObject(obj, "vehicle_id", "0");

            if(obj.has("truck_id"))
                bean.truck_id = MyFunctions.parseStringJsonObject(obj, "truck_id", "0");

            // CompanyModel.GetObjectJson catches its own errors, so a malformed company gives a
            // partly filled Company without ending this parse.
            if(obj.has("company"))
                bean.company = CompanyModel.GetObjectJson(obj.getJSONObject("company"));

            if(obj.has("tractor_id"))
                bean.tractor_id = MyFunctions.parseStringJsonObject(obj, "tractor_id", "0");

        }catch(Exception ex){
            Log.e("CompanyTruckModel", ex.getMessage());
        }
        return bean;
    }

}
