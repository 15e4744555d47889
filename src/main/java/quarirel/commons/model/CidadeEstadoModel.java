/*
 * Turns city and state JSON into CidadeEstado rows and keeps the local table and a private
 * cities.json file in step with the server. get_cities_from_api_and_save_in_db is the load path:
 * it runs only when the table is empty and no load is flagged as running, fetches from Api, and
 * hands the response to GetListJsonAndSave, which replaces the table with the parsed cities plus
 * 27 fixed state rows. Two string params, updating_cities and last_update_cities, act as shared
 * progress flags written through App and read by CitiesIsUpdating and CitiesIsUpdated. State rows
 * carry city_id "0", which GetCidadeEstadoJson checks when it emits an id. SalvarJson,
 * VerificaJsonCidades and getObjectJsonCidades write, probe and read that same file.
 */
package quarirel.commons.model;

import android.content.Context;
import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.MyFunctions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CidadeEstadoModel {

    /**
     * Counts every CidadeEstado row with no where clause, so city rows and state rows are counted
     * together.
     */
    public static Long count(){
        return CidadeEstado.count(CidadeEstado.class, null, null);
    }

    /**
     * Puts all "states" entries first, then all "cities" entries. Both arrays are fetched before
     * either loop, so if either key is missing the result is empty; a failure inside a loop
     * returns only the entries added before it.
     */
    public static ArrayList<CidadeEstado> GetListJson(JSONObject obj){
        ArrayList<CidadeEstado> arrayList = new ArrayList<>();

        try{
            JSONArray arrayEstados = obj.getJSONArray("states");
            JSONArray arrayCidades = obj.getJSONArray("cities");

            for(int i=0; i < arrayEstados.length(); i++)
                arrayList.add(GetEstadoObjectJson(arrayEstados.getJSONObject(i)));

            for(int i=0; i < arrayCidades.length(); i++)
                arrayList.add(GetCidadeObjectJson(arrayCidades.getJSONObject(i)));

        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return arrayList;
    }

    public static void GetListJsonAndSave(String TAG, JSONObject obj){
        try{
            Log.d(TAG, "pass1");

            Long cnt = CidadeEstado.count(CidadeEstado.class, null, null);
            Log.d(TAG, "count: " + cnt);

            // The table is emptied before "result" is read, so a response without that key leaves
            // the table empty; otherwise the parsed cities and states below replace the old rows.
            CidadeEstado.deleteAll(CidadeEstado.class);
            Log.d(TAG, "pass11");
            JSONArray arrayCidades = obj.getJSONArray("result");
            Log.d(TAG, "pass111");

            ArrayList<CidadeEstado> array = new ArrayList<CidadeEstado>();

            Log.d(TAG, "pass2");
            // Cities from "result" go through GetCidadeObjectJson2, which takes the state code
            // from "uf" rather than "state_id".
            for(int i=0; i < arrayCidades.length(); i++)
                array.add(GetCidadeObjectJson2(arrayCidades.getJSONObject(i)));

            Log.d(TAG, "pass22");

            // add states
            array.add(createEstadoObject("Acre", "AC"));
            array.add(createEstadoObject("Alagoas", "AL"));
            array.add(createEstadoObject("Amapá", "AP"));
            array.add(createEstadoObject("Amazonas", "AM"));
            array.add(createEstadoObject("Bahis", "BA"));
            array.add(createEstadoObject("Ceará", "CE"));
            array.add(createEstadoObject("Distrito Federal", "DF"));
            array.add(createEstadoObject("Espirito Santo", "ES"));
            array.add(createEstadoObject("Goiás", "GO"));
            array.add(createEstadoObject("Maranhão", "MA"));
            array.add(createEstadoObject("Mato Grosso", "MT"));
            array.add(createEstadoObject("Mato Grosso do Sul", "MS"));
            array.add(createEstadoObject("Minas Gerais", "MG"));
            array.add(createEstadoObject("Pará", "PA"));
            array.add(createEstadoObject("Paraíba", "PB"));
            array.add(createEstadoObject("Paraná", "PR"));
            array.add(createEstadoObject("Pernambuco", "PE"));
            array.add(createEstadoObject("Piauí", "PI"));
            array.add(createEstadoObject("Rio de Janeiro", "RJ"));
            array.add(createEstadoObject("Rio Grande do Norte", "RN"));
            array.add(createEstadoObject("Rio Grande do Sul", "RS"));
            array.add(createEstadoObject("Rondônia", "RO"));
            array.add(createEstadoObject("Roraima", "RR"));
            array.add(createEstadoObject("Santa Catarina", "SC"));
            array.add(createEstadoObject("São Paulo", "SP"));
            array.add(createEstadoObject("Sergipe", "SE"));
            array.add(createEstadoObject("Tocantins", "TO"));

            // The 27 state rows appended above are the same entries VerificarDadosBanco adds to
            // its expected list, so the two stay comparable.
            Log.d(TAG, "pass3");
            // Everything is saved in one call after parsing ends, so an exception anywhere above
            // skips the save entirely.
            CidadeEstado.saveInTx(array);
            Log.d(TAG, "pass4");

            array.clear();
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }
    }

    /**
     * Same as GetListJson limited to "cities"; a missing key gives an empty list.
     */
    public static ArrayList<CidadeEstado> GetListOnlyCities(JSONObject obj){
        ArrayList<CidadeEstado> arrayList = new ArrayList<>();

        try{
            JSONArray arrayCidades = obj.getJSONArray("cities");

            for(int i=0; i < arrayCidades.length(); i++)
                arrayList.add(GetCidadeObjectJson(arrayCidades.getJSONObject(i)));
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return arrayList;
    }

    /**
     * Same as GetListJson limited to "states"; a missing key gives an empty list.
     */
    public static ArrayList<CidadeEstado> GetListOnlyState(JSONObject obj){
        ArrayList<CidadeEstado> arrayList = new ArrayList<>();

        try{
            JSONArray arrayEstados = obj.getJSONArray("states");

            for(int i=0; i < arrayEstados.length(); i++)
                arrayList.add(GetEstadoObjectJson(arrayEstados.getJSONObject(i)));

        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return arrayList;
    }

    /**
     * getString throws on a missing key, so fields after the missing one stay unset and the partly
     * filled bean is still returned.
     */
    public static CidadeEstado GetCidadeObjectJson(JSONObject obj){
        CidadeEstado bean = new CidadeEstado();
        try{
            bean.city_id = obj.getString("id");
            bean.name = obj.getString("name");
            bean.state_id = obj.getString("state_id");
            // NFD splits each accented letter into a base letter plus a combining mark, and the
            // regex drops every non-ASCII char, so "São Paulo" becomes "Sao Paulo".
            bean.city_clean_name = Normalizer.normalize(bean.name, Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return bean;
    }

    /**
     * Each key is read with "" as the fallback, and the state code comes from "uf" instead of
     * "state_id".
     */
    public static CidadeEstado GetCidadeObjectJson2(JSONObject obj){
        CidadeEstado bean = new CidadeEstado();
        try{
            bean.city_id = MyFunctions.parseStringJsonObject(obj, "id", "");
            bean.name = MyFunctions.parseStringJsonObject(obj,"name", "");
            bean.state_id = MyFunctions.parseStringJsonObject(obj, "uf", "");
            bean.city_clean_name = Normalizer.normalize(bean.name, Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return bean;
    }

    /**
     * The state's "id" fills both city_id and state_id, so city_id is "0" here only when the JSON
     * id is "0", unlike rows from createEstadoObject.
     */
    public static CidadeEstado GetEstadoObjectJson(JSONObject obj){
        CidadeEstado bean = new CidadeEstado();
        try{
            bean.city_id = MyFunctions.parseStringJsonObject(obj, "id", "");
            bean.name = MyFunctions.parseStringJsonObject(obj,"name", "");
            bean.state_id = MyFunctions.parseStringJsonObject(obj, "id", "");
            bean.city_clean_name = Normalizer.normalize(bean.name, Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return bean;
    }

    /**
     * Builds a state row from a code alone: the code serves as both name and state_id, and city_id
     * is "0".
     */
    public static CidadeEstado GetEstadoObjectJson2(String uf){
        CidadeEstado bean = new CidadeEstado();
        try{
            bean.city_id = "0";
            bean.name = uf;
            bean.state_id = uf;
            bean.city_clean_name = Normalizer.normalize(bean.name, Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return bean;
    }

    /**
     * Builds a state row with city_id "0"; for example ("Ceará", "CE") gives name "Ceará",
     * state_id "CE" and clean name "Ceara".
     */
    public static CidadeEstado createEstadoObject(String name, String state_id){
        CidadeEstado bean = new CidadeEstado();
        try{
            bean.city_id = "0";
            bean.name = name;
            bean.state_id = state_id;
            bean.city_clean_name = Normalizer.normalize(name, Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
        }

        return bean;
    }

    /**
     * Emits state_id as "id" when city_id is "0" and city_id otherwise; a row from
     * createEstadoObject("Goiás", "GO") gives id "GO". A null city_id throws inside the try and
     * the method returns null.
     */
    public static JSONObject GetCidadeEstadoJson(CidadeEstado cidadeEstado){
        JSONObject object = null;
        try{
            object = new JSONObject();
            object.put("id", cidadeEstado.city_id.equalsIgnoreCase("0")?cidadeEstado.state_id:cidadeEstado.city_id);
            object.put("name", cidadeEstado.name);
            object.put("state_id", cidadeEstado.state_id);
            object.put("city_clean_name", cidadeEstado.city_clean_name);
        }catch(Exception ex){
            Log.e("CidadeEstadoModel", ex.getMessage());
            object = null;
        }
        return object;
    }

    /**
     * Writes the JSON text as UTF-8 to the app-private cities.json; MODE_PRIVATE replaces any
     * earlier contents. Errors are only logged.
     */
    public static void SalvarJson(Context context, JSONObject json){
        FileOutputStream fos;
        final String FILENAME = "cities.json";

        try{
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(json.toString().getBytes("UTF-8"));
            fos.close();
        }catch(Exception ex){
            Log.e("Model", ex.getMessage() == null?"":ex.getMessage());
        }
    }

    /**
     * Rebuilds the list GetListJsonAndSave would save from the same response, without writing it,
     * and compares it with the stored rows; any exception leaves the result false.
     */
    public static boolean VerificarDadosBanco(JSONObject json){
        boolean retorno = false;

        try{
            JSONArray arrayCidades = json.getJSONArray("result");

            ArrayList<CidadeEstado> array2 = new ArrayList<CidadeEstado>();

            for(int i=0; i < arrayCidades.length(); i++)
                array2.add(GetCidadeObjectJson2(arrayCidades.getJSONObject(i)));

            // add states
            array2.add(createEstadoObject("Acre", "AC"));
            array2.add(createEstadoObject("Alagoas", "AL"));
            array2.add(createEstadoObject("Amapá", "AP"));
            array2.add(createEstadoObject("Amazonas", "AM"));
            array2.add(createEstadoObject("Bahis", "BA"));
            array2.add(createEstadoObject("Ceará", "CE"));
            array2.add(createEstadoObject("Distrito Federal", "DF"));
            array2.add(createEstadoObject("Espirito Santo", "ES"));
            array2.add(createEstadoObject("Goiás", "GO"));
            array2.add(createEstadoObject("Maranhão", "MA"));
            array2.add(createEstadoObject("Mato Grosso", "MT"));
            array2.add(createEstadoObject("Mato Grosso do Sul", "MS"));
            array2.add(createEstadoObject("Minas Gerais", "MG"));
            array2.add(createEstadoObject("Pará", "PA"));
            array2.add(createEstadoObject("Paraíba", "PB"));
            array2.add(createEstadoObject("Paraná", "PR"));
            array2.add(createEstadoObject("Pernambuco", "PE"));
            array2.add(createEstadoObject("Piauí", "PI"));
            array2.add(createEstadoObject("Rio de Janeiro", "RJ"));
            array2.add(createEstadoObject("Rio Grande do Norte", "RN"));
            array2.add(createEstadoObject("Rio Grande do Sul", "RS"));
            array2.add(createEstadoObject("Rondônia", "RO"));
            array2.add(createEstadoObject("Roraima", "RR"));
            array2.add(createEstadoObject("Santa Catarina", "SC"));
            array2.add(createEstadoObject("São Paulo", "SP"));
            array2.add(createEstadoObject("Sergipe", "SE"));
            array2.add(createEstadoObject("Tocantins", "TO"));


            List<CidadeEstado> arrayBanco = CidadeEstado.listAll(CidadeEstado.class);

            // The size check rejects stored extras that containsAll alone would accept: 3 cities
            // give 30 expected entries, so the table must hold exactly 30. containsAll then
            // depends on how CidadeEstado defines equals.
            if(array2.size() != arrayBanco.size()){
                retorno = false;
            }else{
                retorno = arrayBanco.containsAll(array2);
            }

        }catch(Exception ex){
            Log.e("CidadeModel", ex.getMessage()==null?"":ex.getMessage());
        }

        return  retorno;
    }

    /**
     * True only when cities.json opens and available() reports bytes; a missing file throws on
     * open and gives false.
     */
    public static boolean VerificaJsonCidades(Context context){
        boolean retorno = false;
        FileInputStream fis;
        final String FILENAME = "cities.json";

        try{
            fis = context.openFileInput(FILENAME);
            if(fis.available() > 0) retorno = true; else retorno = false;
        }catch(Exception ex){
            Log.e("Model", ex.getMessage() == null?"":ex.getMessage());
        }
        return retorno;
    }

    /**
     * Returns null when cities.json is absent, empty or not valid JSON. The file is read as UTF-8,
     * as SalvarJson writes it.
     */
    public static JSONObject getObjectJsonCidades(Context context){
        try{
            // Probing first lets a missing or empty file return null without attempting a parse.
            if(VerificaJsonCidades(context)){
                StringBuilder sb = new StringBuilder();
                FileInputStream fis;
                final String FILENAME = "cities.json";

                fis = context.openFileInput(FILENAME);
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

                int ch;
                // Reads one char at a time until read() returns -1 at the end of the stream.
                while ((ch = reader.read()) != -1)
                    sb.append((char)ch);

                return new JSONObject(sb.toString());
            }
        }catch(Exception ex){
            Log.e("Splash", ex.getMessage() == null?"":ex.getMessage());
        }
        return null;
    }

    /**
     * Any non-empty value counts as updated; setOK stores "ok" for true and "" for false.
     */
    public static boolean CitiesIsUpdated(Context context){
        return !App.getParam(context, "last_update_cities", "").isEmpty();
    }

    /**
     * Any non-empty value counts as a load in progress; setUpdatingMode stores "ok" or "".
     */
    public static boolean CitiesIsUpdating(Context context){
        return !App.getParam(context, "updating_cities", "").isEmpty();
    }

    /**
     * mode is unboxed by the == true comparison, so it must not be null; false stores "", which
     * CitiesIsUpdating reads as not updating.
     */
    public static void setUpdatingMode(Context context, Boolean mode){
        App.setParam(context, "updating_cities", mode == true?"ok":"");
    }

    public static void setOK(Context context, Boolean mode){
        App.setParam(context,"last_update_cities", mode == true?"ok":"");
    }

    /**
     * Starts at most one background load: the guard skips the fetch while rows exist or a request
     * is flagged as pending, and the flag is set before the request so the success, error and
     * catch paths can each clear it.
     */
    public static void get_cities_from_api_and_save_in_db(final Context context, final String TAG){
        final long cnt = CidadeEstado.count(CidadeEstado.class, null, null);
        Log.d(TAG, "get_cities_from_api_and_save_in_db. cnt=" + cnt);

        if(cnt != 0 || CidadeEstadoModel.CitiesIsUpdating(context)){
            return;
        }

        CidadeEstadoModel.setUpdatingMode(context, true);

        try{
            Log.d(TAG, "getting");

            Api.getInstance(context).cidadeEstadoBuscarTodas(new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject obj) {
                    try{
                        Log.d(TAG,"saving");

                        // GetListJsonAndSave logs and swallows its own exceptions, so the flags
                        // below are set whether or not any rows were saved.
                        CidadeEstadoModel.GetListJsonAndSave(TAG, obj);
                        CidadeEstadoModel.setOK(context, true);
                        CidadeEstadoModel.setUpdatingMode(context, false);

                        Log.d(TAG,"done with count:" + CidadeEstadoModel.count());

                        // Reports completion to the server with an empty handler, so its reply is
                        // not acted on.
                        Api.getInstance(context).cidadeEstadoOK(new ApiResponseHandler() {});
                    } catch(Exception ex){
                        Log.d(TAG,ex.getMessage());
                    }
                }
                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    Log.d(TAG, "onError");
                    // Clears both flags; with the table still empty and the updating flag off, the
                    // next call fetches again.
                    CidadeEstadoModel.setOK(context, false);
                    CidadeEstadoModel.setUpdatingMode(context, false);
                }
            });
        } catch (Exception ex){
            // Reached only if issuing the request throws; clearing the flag lets a later call
            // retry.
            CidadeEstadoModel.setUpdatingMode(context, false);
            Log.d(TAG, "CargaCidade "+ ex.getMessage());
        }
    }
}
