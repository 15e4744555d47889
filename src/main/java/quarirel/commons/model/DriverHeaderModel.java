/*
 * Builds DriverHeader beans from JSON. Each holds a name, a photo and a one-element driver list
 * parsed from the same JSON object, so the header and its driver read shared keys such as "name"
 * and "photo".
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Driver;
import quarirel.commons.bean.DriverHeader;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverHeaderModel {
    public static ArrayList<DriverHeader> GetListJson(JSONArray array){
        ArrayList<DriverHeader> arrayList = new ArrayList<DriverHeader>();
        try{
            // A failure at any element stops the loop and returns the headers built so far.
            for(int i = 0; i < array.length(); i++){
                arrayList.add(DriverHeaderModel.GetObjectJson(array.getJSONObject(i)));
            }
        }catch(Exception e){
            Log.e("DriverHeaderModel", e.getMessage());
        }
        return arrayList;
    }
    public static DriverHeader GetObjectJson(JSONObject obj){
        DriverHeader bean = new DriverHeader();
        try{
            bean.name = MyFunctions.parseStringJsonObject(obj, "name", "");
            bean.photo = MyFunctions.parseStringJsonObject(obj, "photo", "");
            List<Driver> motoristas = new ArrayList<Driver>();
            // DriverModel.GetObjectJson catches its own exceptions, so the list gets one Driver,
            // possibly with default fields.
            motoristas.add(DriverModel.GetObjectJson(obj));
            bean.drivers = motoristas;
        }catch(Exception e){
            Log.e("DriverHeaderModel", e.getMessage());
        }
        return bean;
    }
}
