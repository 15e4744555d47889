/*
 * Keeps the whole freight list as one JSON snapshot in a local row and answers lookups from it.
 * salvaFretes replaces the row, and obterFretes returns its parsed JSON. obterFrete and
 * freightExists search its "freights" array by uuid.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Freight;
import quarirel.commons.bean.FreightOffline;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreightOfflineModel {

    public static JSONObject obterFrete(String uuid){
        try{
            // Only the first row is read; salvaFretes deletes all rows before saving, which keeps
            // a single snapshot.
            ArrayList<FreightOffline> arrayList = (ArrayList<FreightOffline>)FreightOffline.listAll(FreightOffline.class);
            if(arrayList.isEmpty()) return null;
            FreightOffline freightOffline = arrayList.get(0);
            JSONObject jsonObject = new JSONObject(freightOffline.json);
            JSONArray lista = jsonObject.getJSONArray("freights");
            ArrayList<Freight> fretes = new ArrayList<Freight>();
            if(lista != null){
                int index = 0;
                // The index stays aligned with lista because GetListJson adds one Freight per
                // element in order, and GetObjectJson returns a bean even when parsing fails.
                for(Freight freight : FreightModel.GetListJson(lista)){
                    // The match ignores case, and the raw JSON entry is returned rather than the
                    // parsed Freight.
                    if(freight.uuid.equalsIgnoreCase(uuid)){
                        return lista.getJSONObject(index);
                    }
                    index++;
                }
            }
        }catch(Exception e){
            Log.e("FreightOfflineModel", e.getMessage());
        }
        return null;
    }
    public static JSONObject obterFretes(){
        try{
            ArrayList<FreightOffline> arrayList = (ArrayList<FreightOffline>) FreightOffline.listAll(FreightOffline.class);
            if(arrayList.isEmpty()) return null;
            FreightOffline freightOffline = arrayList.get(0);
            return new JSONObject(freightOffline.json);
        }catch(Exception e){
            Log.e("FreightOfflineModel", e.getMessage());
        }
        return null;
    }
    public static void salvaFretes(String json) {
            // Deleting first means the new snapshot replaces every earlier one instead of adding
            // to them.
            FreightOffline.deleteAll(FreightOffline.class);
            FreightOffline novoJson = new FreightOffline();
            novoJson.id = 0L;
            novoJson.json = json;
            novoJson.save();
    }
    /**
     * Adds the freight to the stored snapshot's "freights" list, or starts one, and saves it in
     * place of the stored row, so obterFrete finds it by uuid.
     */
    public static void salvarFrete(String json){
        try{
            JSONObject fretes = obterFretes();
            if (fretes == null) fretes = new JSONObject().put("freights", new JSONArray());
            // Nothing checks for duplicates: saving the same uuid twice leaves two entries, and
            // obterFrete returns the earlier one.
            fretes.getJSONArray("freights").put(new JSONObject(json));
            salvaFretes(fretes.toString());
        }catch(Exception e){
            Log.e("FreightOfflineModel", e.getMessage() == null ? "" : e.getMessage());
        }
    }

    public static boolean freightExists(String uuid){
        boolean retorno = false;
        try{
            JSONObject frete = obterFrete(uuid);
            // True only when the snapshot holds an entry whose uuid matches, ignoring case.
            retorno = frete != null;
        }catch(Exception ex){
            Log.e("FreightOffline", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }
}
