/*
 * Turns a JSON object whose keys are hour numbers mapped to booleans into Hour beans, in the order
 * obj.keys() yields them.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Hour;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class HourModel {

    public static ArrayList<Hour> GetObjectJson(JSONObject obj){
        ArrayList<Hour> hours = new ArrayList<Hour>();
        try{
            Iterator<?> keys = obj.keys();
            while(keys.hasNext()){
                // A non-numeric key throws here and ends parsing. A key such as "07" becomes 7,
                // and the lookup below with "7" then fails, so only the hours read so far are
                // returned.
                int hora = Integer.parseInt((String)keys.next());
                Hour hour = new Hour();
                hour.number = hora;
                hour.checked = obj.getBoolean(String.valueOf(hora));
                hours.add(hour);
            }
        }catch(Exception e){
            Log.e("HourModel", e.getMessage());
        }
        return hours;
    }
}
