/*
 * Stores one raw freight JSON string per uuid in a local table and reads it back as a JSONObject.
 * salvaFrete updates the row matching the uuid or inserts a new one. Both obterFrete and
 * salvaFrete first call freightExists, which runs the same uuid query.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.DetailedFreightOffline;

import org.json.JSONObject;

public class DetailedFreightOfflineModel {

    public static JSONObject obterFrete(String uuid) {
        try {
            // The query runs twice, once to check and once to read. Null is returned when no row
            // matches or the stored text is not valid JSON.
            if (freightExists(uuid)) {
                DetailedFreightOffline freightOffline = DetailedFreightOffline.find(DetailedFreightOffline.class,"uuid = ?", new String[]{uuid}, "","","").get(0);
                return new JSONObject(freightOffline.json);
            }
        } catch (Exception e) {
            Log.e("FreightOfflineModel", e.getMessage());
        }
        return null;
    }

    public static boolean freightExists(String uuid) {
        boolean retorno = false;
        try {
            // get(0) on an empty result throws, which is how absence is detected; the row found is
            // discarded.
            DetailedFreightOffline.find(DetailedFreightOffline.class, "uuid = ?", new String[]{uuid}, "", "", "").get(0);
            retorno = true;
        } catch (Exception ex) {
            Log.e("DetailedFreightOffline", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }
    public static void salvaFrete(String json, String uuid) {
        if (DetailedFreightOfflineModel.freightExists(uuid)) {
            DetailedFreightOffline novoJson = DetailedFreightOffline.find(DetailedFreightOffline.class, "uuid = ?", new String[]{uuid}, "", "", "").get(0);
            novoJson.json = json;
            novoJson.save();
        } else {
            DetailedFreightOffline novoJson = new DetailedFreightOffline();
            // A new row starts with id 0L and the given uuid before save.
            novoJson.id = 0L;
            novoJson.uuid = uuid;
            novoJson.json = json;
            novoJson.save();
        }
    }

}
