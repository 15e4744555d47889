/*
 * Converts JSON into Cargo objects and delegates the nested cargo type to CargoTypeModel. Failures
 * are logged, and the object or list is returned as far as it was built.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Cargo;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CargoModel {

    public static ArrayList<Cargo> GetListJson(JSONArray ar){
        ArrayList<Cargo> cargos = new ArrayList<>();
        try {
            for (int i = 0; i < ar.length(); i++)
                cargos.add(CargoModel.GetObjectJson(ar.getJSONObject(i)));
        } catch (Exception e) {
            Log.e("CargoModel", e.getMessage());
        }
        return cargos;
    }

    public static Cargo GetObjectJson(JSONObject obj){
        Cargo cargo = new Cargo();
        try {
            cargo.id        = Long.parseLong(MyFunctions.parseStringJsonObject(obj,"id",""));
            cargo.name      = MyFunctions.parseStringJsonObject(obj,"name", "");
            cargo.active    = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            // A missing or non-object cargo_type makes getJSONObject throw, which leaves cargoType
            // unset while id, name and active are already filled.
            cargo.cargoType = CargoTypeModel.GetObjectJson(obj.getJSONObject("cargo_type"));
        } catch (Exception e) {
            Log.e("CargoModel", e.getMessage());
        }
        return cargo;
    }
}
