/*
 * Converts server JSON into City beans: GetListJson walks an array and passes each element to
 * GetObjectJson, which reads fields in order, logs the first exception and returns whatever was
 * set before it.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.City;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityModel {

    public static ArrayList<City> GetListJson(JSONArray array){
        ArrayList<City> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                City bean = GetObjectJson(obj);
                list.add(bean);
            }
        }catch (Exception ex){
            Log.e("CityModel", ex.getMessage());
        }
        return  list;
    }

    public static City GetObjectJson(JSONObject obj){
        City bean = new City();
        try{
            // Long.parseLong of the "" fallback throws when id is missing, so such a city gets no
            // fields at all.
            bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(obj,"id",""));
            bean.uf = MyFunctions.parseStringJsonObject(obj,"uf","");
            bean.name = MyFunctions.parseStringJsonObject(obj,"name","");
            // A missing or non-numeric latitude throws here, before longitude and flag are set.
            bean.latitude = Double.parseDouble(MyFunctions.parseStringJsonObject(obj, "latitude",""));
            bean.longitude = Double.parseDouble(MyFunctions.parseStringJsonObject(obj,"longitude",""));
            // flag is true only when the value is neither "false" nor "0", ignoring case: "1"
            // gives true, "0" or "FALSE" gives false, and a missing key gives false.
            bean.flag = !MyFunctions.parseStringJsonObject(obj,"flag","false").equalsIgnoreCase("false") && !MyFunctions.parseStringJsonObject(obj,"flag","0").equalsIgnoreCase("0");
        }catch(Exception ex){
            Log.e("CityModel", ex.getMessage());
        }
        return bean;
    }
}
