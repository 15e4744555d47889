/*
 * Extends the shared helper class with app routines that check background services and start or
 * stop them. The main check starts the cities service only when it is not running and the device
 * is online, then starts the geofencing service if it is not running. The reset path clears the
 * city updating flag and stops a running cities service before running the same check. A debug
 * handler passes "@@" commands to the parent handler and then acts on them here.
 */
package quarirel.trucker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.model.CidadeEstadoModel;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.services.FlushLocationService;
import quarirel.trucker.services.FusedLocationService;
import quarirel.trucker.services.GeofencingService;

import java.util.Date;

public class MyFunctions extends quarirel.commons.utils.MyFunctions {


    /**
     * Both branches end in the same service check, because the reset path calls the check itself
     * once it finishes.
     */
    public static void verificarServicosFundamentais(Activity activity,Boolean initialize) {
        if (initialize){
            initializeFlagServices(activity);
        }else{
            verificarServicosFundamentais(activity);
        }
    }

    public static void verificarServicosFundamentais(Activity activity) {

        // When the device is offline, the cities service is not started and nothing here retries
        // it, but the geofencing check below still runs.
        if (!App.isServiceRunning(activity, CitiesService.class)) {
            if (NetworkUtils.isOnline(activity.getApplicationContext())) {
                Intent cintent = new Intent(activity, CitiesService.class);
                activity.startService(cintent);
            }
        }
        MyFunctions.verificarGeofencingService(activity.getBaseContext());
    }

    public static boolean isFusedServiceRunning(Context context) {
        return App.isServiceRunning(context, FusedLocationService.class);
    }
    public static boolean isFlushServiceRunning(Context context) {
        return App.isServiceRunning(context, FlushLocationService.class);
    }

    public static boolean isGeofencingServiceRunning(Context context) {
        return App.isServiceRunning(context, GeofencingService.class);
    }

    public static boolean isCitiesServiceRunning(Context context) {
        return App.isServiceRunning(context, CitiesService.class);
    }


    public static void verificarGeofencingService(Context context) {
        if (!App.isServiceRunning(context, GeofencingService.class)) {
            Log.d(TAG,"verificarGeofencingService not running");
            Intent intent = new Intent(context, GeofencingService.class);
            intent.putExtra("OK", "OK");
            context.startService(intent);
        } else {
            Log.d(TAG,"verificarGeofencingService already running");
        }
    }

    public static void verificarFusedLocationService(Context context) {
        FusedLocationService.startNow(context);
    }

    public static void initializeFlagServices(Activity activity) {
        // The flag is cleared and any running cities service is stopped first, so the check below
        // can start it again when online.
        CidadeEstadoModel.setUpdatingMode(activity.getApplicationContext(), false);
        if (App.isServiceRunning(activity, CitiesService.class)) {
            Intent cintent = new Intent(activity, CitiesService.class);
            activity.getApplicationContext().stopService(cintent);
        }

        verificarServicosFundamentais(activity);

    }

    public static void debug_cmd(Context context, String cmd) {
        quarirel.commons.utils.MyFunctions.debug_cmd(context, cmd);
        // "@@clear" deletes all stored city records, marks the city data as not OK and runs the
        // cities service again.
        if (cmd.equals("@@clear")) {
            CidadeEstado.deleteAll(CidadeEstado.class);
            CidadeEstadoModel.setOK(context, false);
            CitiesService.runNow(context);
        } else
        if (cmd.equals("@@stopservices")) {
            // Stops all four services.
            FusedLocationService.stopNow(context);
            GeofencingService.stopNow(context);
            FlushLocationService.stopNow(context);
            CitiesService.stopNow(context);
        }
        if (cmd.equals("@@geo")) {
            verificarFusedLocationService(context);
        }
        if (cmd.equals("@@fence")) {
            GeofencingService.getNow(context);
        }
        if (cmd.equals("@@flush")) {
            FlushLocationService.sendNow(context);
        }
    }

    // Age of the last stored geolocation, in seconds
    public static long getGeoLocAge(Context context) {
        // The stored value is in epoch milliseconds. For example, now 1,000,000 and stored 940,000
        // give 60 seconds.
        long now = new Date().getTime();
        return (now - App.getParamLong(context, "last_geoloc", "0"))/1000;
    }
}
