/*
 * Converts drivers between JSON, the local table and HTTP form parameters, and filters the shared
 * driver list held by App. GetObjectJson reads each field through MyFunctions fallbacks, and
 * GetRequest writes those fields back under the same keys for upload. The lookup methods query
 * stored drivers by uuid. GetAll, GetActives and GetInactives read App.getInstance().drivers, so
 * they see whatever that list holds at call time.
 */
package quarirel.commons.model;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import quarirel.commons.App;
import quarirel.commons.bean.Driver;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverModel {
    public static ArrayList<Driver> GetListJson(JSONArray array){
        ArrayList<Driver> arrayList = new ArrayList<Driver>();
        try{
            // One bad element ends the loop; the list holds the drivers parsed before it.
            for(int i = 0; i < array.length(); i++){
                arrayList.add(DriverModel.GetObjectJson(array.getJSONObject(i)));
            }
        }catch(Exception e){
            Log.e("DriverModel", e.getMessage());
        }
        return arrayList;
    }
    public static Driver GetObjectJson(JSONObject obj){
        Driver bean = new Driver();

        try {
            // id is read as text and then parsed. When "id" is missing, the empty default makes
            // Long.parseLong throw, and the catch leaves this and every later field at its bean
            // default.
            bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(obj, "id", ""));
            bean.phone = MyFunctions.parseStringJsonObject(obj, "phone", "");
            bean.photo = MyFunctions.parseStringJsonObject(obj, "photo", "");
            bean.username = MyFunctions.parseStringJsonObject(obj, "username", "");
            bean.cnh = MyFunctions.parseStringJsonObject(obj, "cnh", "");
            bean.cnh_photo = MyFunctions.parseStringJsonObject(obj, "cnh_photo", "");
            bean.email = MyFunctions.parseStringJsonObject(obj, "email", "");
            bean.cellphone = MyFunctions.parseStringJsonObject(obj, "cellphone", "");
            bean.name = MyFunctions.parseStringJsonObject(obj, "name", "");
            bean.cpf = MyFunctions.parseStringJsonObject(obj, "cpf", "");
            bean.rg = MyFunctions.parseStringJsonObject(obj, "rg", "");
            bean.rg_emissor = MyFunctions.parseStringJsonObject(obj, "rg_emissor", "");
            bean.uuid = MyFunctions.parseStringJsonObject(obj, "uuid", "");
            // The JSON key "group" maps to grupo, and GetRequest sends it back under "group".
            bean.grupo = MyFunctions.parseStringJsonObject(obj, "group", "");
            // is_driver and active default to false when absent.
            bean.isDriver = MyFunctions.parseIsTrueJsonObject(obj, "is_driver", false);
            bean.active = MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            bean.address = MyFunctions.parseStringJsonObject(obj, "address", "");
            bean.complement = MyFunctions.parseStringJsonObject(obj, "complement", "");
            bean.zipcode = MyFunctions.parseStringJsonObject(obj, "zipcode", "");
            bean.number = MyFunctions.parseStringJsonObject(obj, "number", "");
            bean.district = MyFunctions.parseStringJsonObject(obj, "district", "");
            bean.state = MyFunctions.parseStringJsonObject(obj, "state", "");
            bean.city = MyFunctions.parseStringJsonObject(obj, "city", "");
        }catch(Exception e){
            Log.e("DriverModel", e.getMessage());
        }
        return bean;
    }
    public static ArrayList<String> GetListStringFromArray(List<Driver> drivers){
        ArrayList<String> onlyString = new ArrayList<String >();
        // Names come out in list order, one per driver, so index i matches drivers.get(i).
        for(int i = 0; i < drivers.size(); i++){
            onlyString.add(drivers.get(i).name);
        }
        return onlyString;
    }
    public static boolean driverExists(Driver driver){
        boolean retorno = false;
        try{
            // Absence is detected by get(0) throwing on an empty result; the driver found is
            // discarded.
            Driver.find(Driver.class, "uuid = ?", new String[]{driver.uuid}, "","","").get(0);
            retorno = true;

        }catch(Exception e){
            Log.e("DriverModel", e.getMessage());
        }
        return retorno;
    }
    public static Driver getDriver(Driver driver){
        Driver retorno = null;
        try{
            // Returns the first stored row with the same uuid as the argument, or null when none
            // matches or the query fails.
            retorno = Driver.find(Driver.class,"uuid = ?", new String[]{driver.uuid},"","","").get(0);
        }catch(Exception ex){
            Log.e("DriverModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }
    public static ArrayList<Driver> GetAll(){
        // Returns the shared list object itself, so changes to the result change App's list.
        return App.getInstance().drivers;
    }
    public static ArrayList<Driver> GetActives(){
        ArrayList<Driver> drivers = App.getInstance().drivers;
        ArrayList<Driver> onlyActives = new ArrayList<Driver>();
        // The filtered list is new, but its elements are the same Driver objects as in the shared
        // list.
        for(int i = 0; i < drivers.size(); i++){
            if(drivers.get(i).active){
                onlyActives.add(drivers.get(i));
            }
        }
        return onlyActives;
    }
    public static ArrayList<Driver> GetInactives(){
        ArrayList<Driver> drivers = App.getInstance().drivers;
        ArrayList<Driver> onlyInactives = new ArrayList<Driver>();
        for(int i = 0; i < drivers.size(); i++){
            if(!drivers.get(i).active){

                onlyInactives.add(drivers.get(i));
            }
        }
        return onlyInactives;
    }
    public static RequestParams GetRequest(Driver driver){
        RequestParams params = new RequestParams();
        params.put("photo", driver.photo);
        params.put("name", driver.name);
        params.put("phone", driver.phone);
        params.put("cellphone", driver.cellphone);
        params.put("cpf", driver.cpf);
        params.put("rg", driver.rg);
        params.put("rg_emissor", driver.rg_emissor);
        params.put("cnh", driver.cnh);
        params.put("cnh_photo", driver.cnh_photo);
        params.put("zipcode", driver.zipcode);
        params.put("address", driver.address);
        params.put("number", driver.number);
        params.put("complement", driver.complement);
        params.put("district", driver.district);
        params.put("city", driver.city);
        params.put("state", driver.state);
        // active goes out as "1" or "0", while is_driver below is always sent as "1" whatever the
        // bean's isDriver holds.
        params.put("active", driver.active?"1":"0");
        params.put("id", driver.id);
        params.put("uuid", driver.uuid);
        params.put("email", driver.email);
        params.put("group", driver.grupo);
        params.put("is_driver", "1");
        return  params;
    }
}
