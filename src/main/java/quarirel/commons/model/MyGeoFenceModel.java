/*
 * Stores and looks up per-driver geofence rows for freights in the local database.
 * setGeofencesForFreight builds four rows for a freight, one for each pair of procedencia (origin
 * or destination) and tipo (check-in or check-out). It hands each row to saveIfNotExists, so
 * repeated calls do not add copies. The four GetCheckin/GetCheckout methods fetch one of those
 * rows by driver uuid and freight uuid, and GetGeoFences lists the current user's rows whose
 * freight time is near the present. MarkFence, UnmarkFence and GetFence work on rows keyed only by
 * uuid and freight uuid.
 */
package quarirel.commons.model;

import android.content.Context;
import android.util.Log;

import quarirel.commons.bean.Freight;
import quarirel.commons.bean.MyGeoFence;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyGeoFenceModel {

    private static final String TAG = MyGeoFenceModel.class.getSimpleName();

    /**
     * Saves a new row with only uuid, freight and coordinates set; there is no duplicate check
     * here, so calling it twice stores two rows.
     */
    public static void MarkFence(String uuid, String freight_uuid, double latitude, double longitude) {
        MyGeoFence fence = new MyGeoFence();

        fence.freightUuid = freight_uuid;
        fence.latitude = latitude;
        fence.longitude = longitude;
        fence.uuid = uuid;

        fence.save();
    }

    public static void UnmarkFence(String uuid, String freight_uuid) {
        // Deletes every row for this uuid and freight, whatever its procedencia and tipo, so all
        // four fences made by setGeofencesForFreight go at once.
        MyGeoFence.deleteAll(MyGeoFence.class, "uuid = ? and freight_uuid = ?", uuid, freight_uuid);
    }

    /**
     * Returns the first row for the uuid and freight, or null when there is none; no ordering is
     * given, so with several rows which one comes first is not fixed.
     */
    public static MyGeoFence GetFence(String uuid, String freight_uuid) {
        List<MyGeoFence> fences = MyGeoFence.find(MyGeoFence.class, "uuid = ? and freight_uuid = ?", new String[] {uuid, freight_uuid}, null, null, null);
        if(fences.size() > 0) {
            return fences.get(0);
        }
        return null;
    }

    public static void CheckIn(String uuid, String freight_uuid) {


    }

    public static void CheckOut(String uuid, String freight_uuid) {


    }
    /**
     * Saves the fence only when no stored row matches all six compared fields; the creation and
     * done dates are not compared. Numbers are passed as their String.valueOf text, so a latitude
     * of -23.5 is matched as "-23.5".
     */
    public static void saveIfNotExists(MyGeoFence mygeofence) {

        List<MyGeoFence> sameFences = MyGeoFence.find(MyGeoFence.class, "uuid = ? " +
                "  and freight_uuid =  ? and latitude = ? and longitude = ? and procedencia = ? and tipo = ?", new String[] {mygeofence.uuid, mygeofence.freightUuid, String.valueOf(mygeofence.latitude), String.valueOf(mygeofence.longitude), String.valueOf(mygeofence.procedencia), String.valueOf(mygeofence.tipo)}, null, null, null);
        if(sameFences.size() == 0) {
            mygeofence.save();
        }
    }
    public static void setGeofencesForFreight( Freight frete) {

        // procedencia: 1 = origem, 0 = destino; tipo: 1 = checkin, 0 = checkout
        for(int procedencia : new int[] {0, 1}){
            for(int tipo : new int[] {0, 1}){
                // Four calls in all, for the pairs (0,0), (0,1), (1,0) and (1,1).
                addGeoFence(frete, procedencia, tipo);
            }
        }
    }

    private static void addGeoFence( Freight frete, int procedencia, int tipo){

        MyGeoFence geoFence = new MyGeoFence();
        geoFence.freightUuid = frete.uuid;
        // procedencia 1 takes the lot's fromAdress and 0 its toAddress; both coordinates always
        // come from the same address.
        geoFence.latitude = procedencia == 1 ? frete.offer.ordem.lot.fromAdress.latitude : frete.offer.ordem.lot.toAddress.latitude;
        geoFence.longitude = procedencia == 1 ? frete.offer.ordem.lot.fromAdress.longitude : frete.offer.ordem.lot.toAddress.longitude;
        geoFence.procedencia = procedencia;
        geoFence.tipo = tipo;
        // The row is keyed to the freight's driver, which is the uuid that the lookups below and
        // GetGeoFences filter on.
        geoFence.uuid = frete.driver.uuid;
        geoFence.data_criacao_fence = new Date();
        // data_frete is the order date moved forward by a number of hours; GetGeoFences uses it to
        // pick fences near the present.
        geoFence.data_frete = DateUtils.getDateByAddingHour(frete.offer.ordem.date,frete.offer.ordem.period_id == 0L ? 12   : (int) frete.period_id);
        geoFence.feito  = false;
        geoFence.data_fence_feito = new Date();

        MyGeoFenceModel.saveIfNotExists(geoFence);

    }

    public static List<MyGeoFence> GetGeoFences(Context context) {
        String uuid = Api.getInstance(context).getCurrentUserUUID();
        List<MyGeoFence> fences = new ArrayList<MyGeoFence>();
        try {
            // Keeps rows whose datafrete, in milliseconds, lies within 240 hours either side of
            // now: now in seconds times 1000, minus datafrete, divided down to hours. Example: a
            // freight 36 hours ahead gives -36 and is kept; one 11 days old gives 264 and is
            // dropped. Results come with the earliest datafrete first.
            fences = MyGeoFence.find(MyGeoFence.class,
                    "uuid = ? and (strftime('%s','now')*1000 - datafrete)/1000/60/60 between -240 and 240 ",
                    new String[]{uuid}, null, "datafrete asc", null);
        } catch (Exception ex) {
            // On a query failure the error is logged and the empty list is returned.
            Log.e(TAG, ex.getMessage());
        }
        return fences;
    }

    public static MyGeoFence GetCheckinOrigem(String uuid, String freight_uuid) {
        List<MyGeoFence> fences = new ArrayList<MyGeoFence>();
        MyGeoFence checkinOrigem = null;
        try {
            // procedencia 1 with tipo 1 selects the origin check-in row; the result is null when
            // no row matches or the query fails.
            fences = MyGeoFence.find(MyGeoFence.class, "uuid = ? and freight_uuid = ? and procedencia = 1 and tipo = 1", new String[]{uuid, freight_uuid}, null, null, null);
            if (fences.size() > 0) {
                checkinOrigem =  fences.get(0);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }


        return checkinOrigem;
    }

    public static MyGeoFence GetCheckoutOrigem(String uuid, String freight_uuid) {
        List<MyGeoFence> fences = new ArrayList<MyGeoFence>();
        MyGeoFence checkoutOrigem = null;
        try {
            // procedencia 1 with tipo 0 selects the origin check-out row.
            fences = MyGeoFence.find(MyGeoFence.class, "uuid = ? and freight_uuid = ? and procedencia = 1 and tipo = 0", new String[]{uuid, freight_uuid}, null, null, null);
            if (fences.size() > 0) {
                checkoutOrigem =  fences.get(0);

            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return checkoutOrigem;
    }
    public static MyGeoFence GetCheckinDestino(String uuid, String freight_uuid) {
        List<MyGeoFence> fences = new ArrayList<MyGeoFence>();
        MyGeoFence checkinDestino = null;

        try {
            // procedencia 0 with tipo 1 selects the destination check-in row.
            fences = MyGeoFence.find(MyGeoFence.class, "uuid = ? and freight_uuid = ? and procedencia = 0 and tipo = 1", new String[]{uuid, freight_uuid}, null, null, null);
            if (fences.size() > 0) {
                checkinDestino =  fences.get(0);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return checkinDestino;
    }

    public static MyGeoFence GetCheckoutDestino(String uuid, String freight_uuid) {
        List<MyGeoFence> fences = new ArrayList<MyGeoFence>();
        MyGeoFence checkoutDestino = null;

        try {
            // procedencia 0 with tipo 0 selects the destination check-out row.
            fences = MyGeoFence.find(MyGeoFence.class, "uuid = ? and freight_uuid = ? and procedencia = 0 and tipo = 0", new String[]{uuid, freight_uuid}, null, null, null);
            if (fences.size() > 0) {
                checkoutDestino =  fences.get(0);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return checkoutDestino;
    }

}
