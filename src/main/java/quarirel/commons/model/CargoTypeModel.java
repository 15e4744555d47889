/*
 * Converts JSON into CargoType objects and provides helpers that link a full list of cargo types
 * to a chosen subset. GetObjectJson reads every field with fallback defaults, including qty.
 * GetObjectJsonWithFavorite instead uses strict JSONObject getters and stops at the first missing
 * key. GetListIntegerFromArray turns a subset into positions within the full list, and
 * GetListCargosWithIds maps those positions back, so both calls must receive the same list in the
 * same order. The last two methods read the cargoTypes list held by the App singleton.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.CargoType;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CargoTypeModel {

    public static ArrayList<CargoType> GetListJson(JSONArray ar){
        ArrayList<CargoType> cargoTypes = new ArrayList<>();
        try {
            for (int i = 0; i < ar.length(); i++)
                cargoTypes.add(CargoTypeModel.GetObjectJson(ar.getJSONObject(i)));
        } catch (Exception e) {
            Log.e("CargoTypeModel", e.getMessage());
        }
        return cargoTypes;
    }

    public static ArrayList<CargoType> GetListJsonWithFavorite(JSONArray ar){
        ArrayList<CargoType> cargoTypes = new ArrayList<>();
        try {
            for (int i = 0; i < ar.length(); i++)
                cargoTypes.add(CargoTypeModel.GetObjectJsonWithFavorite(ar.getJSONObject(i)));
        } catch (Exception e) {
            Log.e("CargoTypeModel", e.getMessage());
        }
        return cargoTypes;
    }

    public static CargoType GetObjectJson(JSONObject obj){
        CargoType type = new CargoType();
        try {
            type.id          = Long.parseLong(MyFunctions.parseStringJsonObject(obj, "id", ""));
            type.description = MyFunctions.parseStringJsonObject(obj, "description", "");
            type.active      = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            type.favorite    = MyFunctions.parseBooleanJsonObject(obj, "favorite", false);
            type.quantity    = MyFunctions.parseIntegerJsonObject(obj, "qty", 0);
        } catch (Exception e) {
            Log.e("CargoTypeModel", e.getMessage());
        }
        return type;
    }

    public static CargoType GetObjectJsonWithFavorite(JSONObject obj){
        CargoType type = new CargoType();
        try {
            // getString and getBoolean throw when their key is missing, so the fields after the
            // failing one stay unset. quantity is never read here. getBoolean also accepts the
            // strings "true" and "false".
            type.id          = Long.parseLong(obj.getString("id"));
            type.description = obj.getString("description");
            type.active      = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            type.favorite    = obj.getBoolean("favorite");
        } catch (Exception e) {
            Log.e("CargoTypeModel", e.getMessage());
        }
        return type;
    }

    public static ArrayList<String> GetListStringFromArray(ArrayList<CargoType> cargas){
        ArrayList<String> onlyString = new ArrayList<>();
        for(int i = 0; i < cargas.size(); i++)
            onlyString.add(cargas.get(i).description);
        return onlyString;
    }

    /**
     * Returns positions in todasCargas, not ids, ordered by the full list. For example, full ids
     * [5,7,9] and preferred ids [9,5] give [0,2]. A preferred id that appears twice adds its
     * position twice.
     */
    public static ArrayList<Integer> GetListIntegerFromArray(ArrayList<CargoType> todasCargas, ArrayList<CargoType> cargasPreferidas){
        ArrayList<Integer> onlyInteger = new ArrayList<>();
        for(int i = 0; i < todasCargas.size(); i++){
            for (int j = 0; j < cargasPreferidas.size(); j++) {
                if(todasCargas.get(i).id == cargasPreferidas.get(j).id)
                    onlyInteger.add(i);
            }
        }
        return onlyInteger;
    }

    public static ArrayList<CargoType> GetOnlyFavoritesListCargos(ArrayList<CargoType> cargas){
        ArrayList<CargoType> cargosFavorites = new ArrayList<>();
        CargoType cargoType;
        for(int i = 0; i < cargas.size(); i++){
            cargoType = cargas.get(i);
            if(cargoType.favorite)
                cargosFavorites.add(cargoType);
        }
        return cargosFavorites;
    }

    /**
     * Each entry of ids is a position in cargas, not a CargoType id. A position outside the list
     * throws IndexOutOfBoundsException.
     */
    public static ArrayList<CargoType> GetListCargosWithIds(ArrayList<CargoType> cargas, ArrayList<Integer> ids){
        ArrayList<CargoType> cargosCheckeds = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++)
            cargosCheckeds.add(cargas.get(ids.get(i)));
        return cargosCheckeds;
    }

    public static ArrayList<Integer> GetListIdCargosWithCargos(ArrayList<CargoType> cargas){
        ArrayList<Integer> cargosIds = new ArrayList<>();
        for(int i = 0; i < cargas.size(); i++)
            cargosIds.add((int)cargas.get(i).id);
        return cargosIds;
    }

    /**
     * Produces an object such as {"cargo_type_id":[3,8]} for ids 3 and 8. It returns null when
     * building fails, so callers must check for null.
     */
    public static JSONObject GetListIdsCargosJson(ArrayList<CargoType> cargas){
        ArrayList<Integer> listIds = GetListIdCargosWithCargos(cargas);
        JSONObject object = null;
        try {
            JSONArray ar = new JSONArray(listIds);
            object = new JSONObject();
            object.put("cargo_type_id",ar);
        } catch (Exception e) {
            Log.e("CargoTypeModel", e.getMessage());
            object = null;
        }
        return object;
    }

    /**
     * Returns the App-wide list itself, so changes made to it are seen by every other user of that
     * list.
     */
    public static ArrayList<CargoType> GetAll(){ return App.getInstance().cargoTypes; }

    /**
     * Builds a new list on each call that holds the active types in their original order.
     */
    public static ArrayList<CargoType> GetActives(){
        ArrayList<CargoType> cargoTypes = App.getInstance().cargoTypes;
        ArrayList<CargoType> onlyActives = new ArrayList<>();
        for (int i = 0; i < cargoTypes.size(); i++){
            if(cargoTypes.get(i).active)
                onlyActives.add(cargoTypes.get(i));
        }
        return onlyActives;
    }
}
