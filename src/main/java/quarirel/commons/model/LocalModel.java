/*
 * Converts Local entries between server JSON and beans, and edits in-memory lists of them. A Local
 * is either a route (origin and destination CidadeEstado, isRoute true) or a single address (a
 * city or a whole state, flagged as origin and/or destination). GetListJson reads the "routes"
 * object and then the "addresses" object, passing each item to its own parser. GetLocalJson writes
 * one Local back under a "route" or an "address" key. Parse failures are logged and give partly
 * filled beans or shorter lists rather than exceptions.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.Local;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalModel {
    /**
     * Returns a new list, in the same order, holding every entry whose id differs from local.id.
     * The input list is left unchanged, and all entries sharing that id are dropped.
     */
    public static ArrayList<Local> GetNewListLocalsRemoveLocal(ArrayList<Local> listLocal, Local local) {
        ArrayList<Local> novoArray = new ArrayList<Local>();
        for (int i = 0; i < listLocal.size(); i++) {
            if (listLocal.get(i).id != local.id) {
                novoArray.add(listLocal.get(i));
            }
        }

        return novoArray;
    }

    /**
     * An id of 0 marks a Local not yet stored, so it is appended to the caller's own list, which
     * is also returned. Any other id builds a new list in which each entry with that id is
     * replaced by local; if no entry matches, local is left out.
     */
    public static ArrayList<Local> GetNewListLocals(ArrayList<Local> listLocal, Local local) {

        if (local.id == 0) {
            listLocal.add(local);
        } else {
            ArrayList<Local> novoArray = new ArrayList<Local>();
            for (int i = 0; i < listLocal.size(); i++) {
                if (listLocal.get(i).id == local.id) {
                    novoArray.add(local);
                } else {
                    novoArray.add(listLocal.get(i));
                }
            }
            listLocal = novoArray;
        }
        return listLocal;
    }

    public static JSONObject GetLocalJson(Local localJson) {
        JSONObject mainObj = null;
        try {
            mainObj = new JSONObject();
            // Routes put both endpoints and the direction flag under "route"; addresses put the
            // flags and city data under "address".
            if (localJson.isRoute) {
                JSONObject object = new JSONObject();
                object.put("bothdirection", localJson.isBothDirection);

                object.put("destination", CidadeEstadoModel.GetCidadeEstadoJson(localJson.destination));
                object.put("origin", CidadeEstadoModel.GetCidadeEstadoJson(localJson.origin));

                mainObj.put("route", object);
            } else {
                JSONObject object = new JSONObject();
                object.put("origin", localJson.isOrigin);
                object.put("destination", localJson.isDestiny);
                // A city id of "0" means the entry is a whole state
                object.put("id", localJson.city.city_id.equalsIgnoreCase("0") ? localJson.city.state_id : localJson.city.city_id);
                object.put("name", localJson.city.name);
                object.put("state_id", localJson.city.state_id);
                mainObj.put("address", object);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing city, makes the method return null, so callers must
            // check the result.
            Log.e("LocalModel", ex.getMessage());
            mainObj = null;
        }
        return mainObj;
    }


    public static ArrayList<Local> GetListJson(JSONObject json) {
        ArrayList<Local> listLocal = new ArrayList<Local>();

        try {
            // Routes and addresses sit in separate try blocks so that a missing "routes" object
            // still lets the addresses load; routes always come first in the result.
            listLocal.addAll(GetListJsonRoute(MyFunctions.convertJSONObjectToJSSONArray(json.getJSONObject("routes"))));
        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }

        try {
            listLocal.addAll(GetListJsonAddress(MyFunctions.convertJSONObjectToJSSONArray(json.getJSONObject("addresses"))));
        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }


        return listLocal;
    }
    public static ArrayList<Local> GetListJsonRoute(JSONArray array) {
        ArrayList<Local> listLocal = new ArrayList<Local>();

        try {
            for (int i = 0; i < array.length(); i++) {
                listLocal.add(LocalModel.GetObjectJsonRoute(array.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }
        return listLocal;
    }

    public static ArrayList<Local> GetListJsonAddress(JSONArray array) {
        ArrayList<Local> listLocal = new ArrayList<Local>();

        try {
            for (int i = 0; i < array.length(); i++) {
                listLocal.add(LocalModel.GetObjectJsonAddress(array.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }
        return listLocal;
    }

    public static Local GetObjectJsonRoute(JSONObject object) {
        Local local = new Local();

        try {
            local.isRoute = true;
            // With the default "", a missing id makes Long.parseLong throw and skips every later
            // field, but the Local is still returned with isRoute true.
            local.id = Long.parseLong(MyFunctions.parseStringJsonObject(object, "id", ""));
            // Any value other than "0" (ignoring case) counts as both directions, so "1" gives
            // true.
            local.isBothDirection = MyFunctions.parseStringJsonObject(object, "bothdirection", "0").equalsIgnoreCase("0") ? false : true;


            // isNull is true for an absent or null origin_uf; then the endpoint is read from the
            // nested object, otherwise it is a whole state built from the UF text.
            if (object.isNull("origin_uf")) {
                local.origin = CidadeEstadoModel.GetCidadeObjectJson2(object.getJSONObject("origin"));
            } else {
                local.origin = CidadeEstadoModel.GetEstadoObjectJson2(MyFunctions.parseStringJsonObject(object, "origin_uf", ""));
            }

            if (object.isNull("destination_uf")) {
                local.destination = CidadeEstadoModel.GetCidadeObjectJson2(object.getJSONObject("destination"));
            } else {
                local.destination = CidadeEstadoModel.GetEstadoObjectJson2(MyFunctions.parseStringJsonObject(object, "destination_uf", ""));
            }

        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }

        return local;
    }

    public static Local GetObjectJsonAddress(JSONObject object) {
        Local local = new Local();

        try {
            local.isRoute = false;
            // Unlike routes, a missing id here defaults to "0", which GetNewListLocals treats as a
            // new entry.
            local.id = Long.parseLong(MyFunctions.parseStringJsonObject(object, "id", "0"));
            local.isOrigin = MyFunctions.parseIsTrueJsonObject(object, "origin", false);
            local.isDestiny = MyFunctions.parseIsTrueJsonObject(object, "destination", false);

            // Without a city the address covers a whole state: city_id "0" and the UF as both
            // state_id and name. GetLocalJson sends the state_id as the id when city_id is "0".
            if (object.isNull("city")) {
                CidadeEstado cidadeEstado = new CidadeEstado();
                cidadeEstado.city_id = "0";
                cidadeEstado.state_id = MyFunctions.parseStringJsonObject(object, "uf", "");
                cidadeEstado.name = MyFunctions.parseStringJsonObject(object, "uf", "");
                local.city = cidadeEstado;
            } else {
                local.city = CidadeEstadoModel.GetCidadeObjectJson2(object.getJSONObject("city"));
            }
        } catch (Exception ex) {
            Log.e("LocalModel", ex.getMessage());
        }

        return local;
    }
}
