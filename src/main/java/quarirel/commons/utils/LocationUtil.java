/*
 * Sends the device's stored location records to the server in one request and deletes them locally
 * once the server accepts them. flushLocation loads the stored Location rows, turns them into a
 * JSON string with LocationModel.GetJsonFromArray, and passes that string to Api.sendTrack along
 * with an ApiResponseHandler whose callbacks log the outcome and do the deletion.
 */
package quarirel.commons.utils;

import android.content.Context;
import android.util.Log;

import quarirel.commons.bean.Location;
import quarirel.commons.model.LocationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationUtil {
    private static final String TAG = LocationUtil.class.getSimpleName();

    public static void flushLocation(final Context context){
        try{
            List<Location> locations = LocationModel.GetLocation("", null, "", "", "");

            // With nothing stored, no request is made.
            if (locations.size() > 0){

                Log.i(TAG, "Iniciando envio de localizações: qtd " + locations.size());

                String json = LocationModel.GetJsonFromArray(context, locations);

                Api.getInstance(context).sendTrack(json, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        Log.i(TAG, "Localizações enviadas ao servidor");

                        try {
                            // The base handler reaches this method only after reading status "42"
                            // and storing the session id; a status that getInt cannot read as an
                            // int throws into the catch below, and nothing is deleted.
                            int status = response.getInt("status");

                            if (status == 42) {
                                // The rows sent are deleted only on status 42. On any error they
                                // stay stored and are sent again on the next flush, as do rows
                                // stored meanwhile.
                                Location.deleteInTx(locations);
                                Log.i(TAG, "Localizações limpas no dispositivo");
                            }
                        }catch(Exception ex){
                            Log.e(TAG, ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        // Only the error number and the first message of errmsg are logged.
                        Log.e(TAG, "Erro ao enviar localizações ao servidor: " + errno + " " + errmsg.get(0));
                    }


                });

            } else {
                Log.i(TAG, "Nenhuma localização para enviar ao Rotalux neste momento");
            }

        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }
    }
}
