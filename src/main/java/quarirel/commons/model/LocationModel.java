/*
 * Stores device location points in the local database without duplicates, queries them back, and
 * serializes a batch into the JSON sent under "tracks". The duplicate check and the JSON date both
 * use DateUtils.getDateLocation.
 */
package quarirel.commons.model;

import android.content.Context;
import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.Location;
import quarirel.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationModel {
    public static void SaveLocation(Location location){
        // A point counts as already stored when uuid, latitude, longitude and formatted event time
        // all match. Coordinates are compared as their String.valueOf text.
        List<Location> listaLocal = Location.find(Location.class,"uuid = ? and latitude = ? and longitude = ? and data_hora_evento == ?"
        ,new String[]{location.uuid,String.valueOf(location.latitude),String.valueOf(location.longitude)
        ,DateUtils.getDateLocation(location.dataHoraEvento)},null,null,null);

        if(listaLocal.size()==0){
            location.save();
        }
    }

    /**
     * Passes the clauses straight to find; a failing query is logged and an empty list is
     * returned.
     */
    public static List<Location> GetLocation(String where, String[] parameters, String group, String order, String limit){
        List<Location> listaLocations = new ArrayList<>();

        try{
            listaLocations = Location.find(Location.class,where,parameters,group,order,limit);
        }catch (Exception ex){
            Log.e("LocationModel",ex.getMessage());
        }

        return listaLocations;
    }

    public static String GetJsonFromArray(Context ctx, List<Location> listLocation){
        String retorno = "";

        try{
            JSONObject mainObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for(Location location : listLocation){
                JSONObject object = new JSONObject();

                String regDevId = App.getRegistrationID();
                // The registration token is read again for each point and added only when it is
                // non-null and non-empty.
                if(regDevId != null && !regDevId.isEmpty()){
                    object.put("token", regDevId);
                }

                object.put("uuid", location.uuid);
                object.put("lat", location.latitude);
                object.put("lng", location.longitude);
                object.put("date", DateUtils.getDateLocation(location.dataHoraEvento));
                // Freight fields are sent only for points tied to a freight; other points carry
                // just uuid, coordinates and date.
                if(location.freightUuid != null){
                    object.put("freight_uuid", location.freightUuid);
                    object.put("checkin", location.checkin);
                    object.put("origin", location.origin);
                }

                jsonArray.put(object);
            }
            mainObject.put("tracks", jsonArray);

            retorno = mainObject.toString();
        }catch (Exception ex){
            Log.e("LocationModel", ex.getMessage());
        }

        return retorno;
    }

    public static void deleteAll() {
        Location.deleteAll(Location.class);
    }
}
