/*
 * Turns a JSON array of vehicle records into VehicleHeader entries for display. Each header takes
 * its name from the plate and wraps one Vehicle, which VehicleModel parses from the same JSON
 * object.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Vehicle;
import quarirel.commons.bean.VehicleHeader;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleHeaderModel {
    public static ArrayList<VehicleHeader> GetListJson(JSONArray jsonArray){
        ArrayList<VehicleHeader> veiculos = new ArrayList<VehicleHeader>();
        try{
            // If element i fails, the loop stops there, and only the headers already added are
            // returned.
            for(int i = 0; i<jsonArray.length(); i++){
                veiculos.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        }catch(Exception ex){
            Log.e("VehicleHeaderModel", ex.getMessage());
        }
        return veiculos;
    }

    public static VehicleHeader GetObjectJson(JSONObject jsonObject){
        VehicleHeader veiculo = new VehicleHeader();
        try{
            // The header name comes from "plate", not from a name field.
            veiculo.name  = MyFunctions.parseStringJsonObject(jsonObject,"plate","");
            veiculo.photo = MyFunctions.parseStringJsonObject(jsonObject,"photo","");
            List<Vehicle> veiculos = new ArrayList<Vehicle>();
            // The whole record is passed on again, so the single Vehicle in the list sees the same
            // keys as the header.
            veiculos.add(VehicleModel.GetObjectJson(jsonObject));

            veiculo.vehicles = veiculos;
        }catch(Exception ex) {
            Log.e("VehicleHeaderModel", ex.getMessage());
        }
        return veiculo;
    }
}
