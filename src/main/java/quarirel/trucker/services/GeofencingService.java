/*
 * Runs a background service whose one-minute timer wakes a handler; the handler refreshes the
 * current user's freight list from the API at most about every five minutes. From that list it
 * rebuilds geofences for each freight and starts location updates when fences exist or the stored
 * position is missing or old. Match_Geofences is a separate static entry point that is given a
 * position: for each stored fence it loads the freight's four check-in/check-out records and saves
 * a Location event the first time each one is reached. taskHandler and lastRefreshTime are static
 * so getNow can force an immediate refresh of a running instance.
 */
package quarirel.trucker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.Freight;
import quarirel.commons.bean.Location;
import quarirel.commons.bean.MyGeoFence;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.commons.model.MyGeoFenceModel;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofencingService extends Service {

    private final static String TAG = GeofencingService.class.getSimpleName();

    /**
     * Upper limit for the fence radius in km; Match_Geofences shrinks it for short trips.
     */
    private static final double RADIUS_IN_KM = 3;

    /**
     * Static so the static getNow can post to the running instance; assigned in onCreate, so it is
     * null until the service has been created.
     */
    private static Handler taskHandler;
    /**
     * Time in ms of the last accepted refresh; 0 makes the next handler message pass the throttle
     * at once.
     */
    private static long lastRefreshTime = 0;

    private Timer timer;
    private Context context;
    /**
     * Freights with status 1, filled by BuscarFretes and read by controlGeofences; null until the
     * first successful fetch.
     */
    private ArrayList<Freight> fretesAtivos;
    /**
     * Freights with any other status, handled the same way as fretesAtivos.
     */
    private ArrayList<Freight> historicoFretes;

    /**
     * When the service is not running, it is started with the "OK" extra, which onStartCommand
     * needs before it creates the timer. When it is running, zeroing lastRefreshTime and sending a
     * message makes the handler call BuscarFretes now instead of waiting out the five-minute
     * window.
     */
    public static void getNow (Context ctx) {
        if (!App.isServiceRunning(ctx, GeofencingService.class)) {
            Intent i = new Intent(ctx, GeofencingService.class);
            i.putExtra("OK", "OK");
            ctx.startService(i);
        }
        else {
            if (taskHandler != null) {
                lastRefreshTime = 0;
                taskHandler.sendMessage(new Message());
            }
        }
    }


    /**
     * Only logs when no user is logged in. For each fence it saves an event only while the
     * matching record's feito is false and then sets feito, so repeated calls with the same
     * position record each event at most once.
     */
    public static void Match_Geofences (Context context, double latitudeAtual, double longitudeAtual) {
        // para cada geofence, verificar se o ponto está dentro de um raio de 3km
        String uuid = Api.getInstance(context).getCurrentUserUUID();
        if (uuid == null) {
            Log.d(TAG, "not logged");
        }
        else {
            List<MyGeoFence> geofences = MyGeoFenceModel.GetGeoFences(context);
            if (geofences.size() > 0) {
                FlushLocationService.showTrackingNotification(context);
                Log.i(TAG, "Match_Geofences started for " + geofences.size() + " fences");
                for (MyGeoFence geofence : geofences) {
                    uuid = Api.getInstance(context).getCurrentUserUUID();
                    MyGeoFence geofence_inOrigem = MyGeoFenceModel.GetCheckinOrigem(uuid, geofence.freightUuid);
                    MyGeoFence geofence_outOrigem = MyGeoFenceModel.GetCheckoutOrigem(uuid, geofence.freightUuid);
                    MyGeoFence geofence_inDestino = MyGeoFenceModel.GetCheckinDestino(uuid, geofence.freightUuid);
                    MyGeoFence geofence_outDestino = MyGeoFenceModel.GetCheckoutDestino(uuid, geofence.freightUuid);

                    // supondo que RADIUS_IN_KM não pode ser maior que a metade da distância entre os pontos de origem e destino do frete
                    double radius = distance(geofence_inOrigem.latitude, geofence_inOrigem.longitude, geofence_inDestino.latitude, geofence_inDestino.longitude);
                    // Example: origin and destination 2 km apart give 2 < 3, so the radius becomes
                    // 1 km and the two circles only touch; at 10 km apart the radius stays at 3
                    // km.
                    radius = radius < RADIUS_IN_KM ? (radius/2) : RADIUS_IN_KM;

                    double distCheckinOrigem = distance(latitudeAtual, longitudeAtual, geofence_inOrigem.latitude, geofence_inOrigem.longitude);
                    // Strictly inside: a point exactly at distance radius counts as outside.
                    if (distCheckinOrigem < radius) {
                        if (!geofence_inOrigem.feito) { // ainda não fez checkin na Origem do frete, faz agora.
                            // são válidos apenas checkins dentro de 72 horas da data do evento
                            boolean datavalida = DateUtils.isInTodayRange(geofence_inOrigem.data_frete, 72);
                            // Outside the window nothing is saved and feito stays false, so a
                            // later position inside the radius can still check in once the date is
                            // valid.
                            if (datavalida) {
                                Location checkinOrigem = new Location();
                                // checkin 1 with origin 1 marks an origin check-in; the four
                                // events differ only in these two flags.
                                checkinOrigem.checkin = 1;
                                checkinOrigem.origin = 1;
                                checkinOrigem.freightUuid = geofence.freightUuid;
                                checkinOrigem.dataHoraEvento = new Date();
                                checkinOrigem.latitude = latitudeAtual;
                                checkinOrigem.longitude = longitudeAtual;
                                checkinOrigem.uuid = uuid;
                                checkinOrigem.save();

                                // Setting feito after the Location is saved keeps the event from
                                // being saved again on the next position.
                                geofence_inOrigem.feito = true;
                                geofence_inOrigem.save();
                            }
                        }
                    }
                    else { // fora do raio da origem. Isso supõe que já fez o checkIn.
                        // Checkout needs a prior check-in, so a position outside the origin before
                        // any check-in records nothing.
                        if (geofence_inOrigem.feito && !geofence_outOrigem.feito) { // já fez checkIn, mas não fez checkout: checkOut
                            Location checkoutOrigem = new Location();
                            checkoutOrigem.checkin = 0;
                            checkoutOrigem.origin = 1;
                            checkoutOrigem.freightUuid = geofence.freightUuid;
                            checkoutOrigem.dataHoraEvento = new Date();
                            checkoutOrigem.latitude = latitudeAtual;
                            checkoutOrigem.longitude = longitudeAtual;
                            checkoutOrigem.uuid = uuid;
                            checkoutOrigem.save();

                            geofence_outOrigem.feito = true;
                            geofence_outOrigem.save();
                        }
                    }

                    // Uses the same radius as the origin, derived from the same pair of points.
                    double distCheckinDestino = distance(latitudeAtual, longitudeAtual, geofence_inDestino.latitude, geofence_inDestino.longitude);
                    if (distCheckinDestino < radius) {
                        if (!geofence_inDestino.feito) { // ainda não fez checkin no Destino do frete, faz agora.
                            // são válidos apenas checkins até a meia noite da data-prevista de entrega
                            Date dataval = DateUtils.getZeroTimeDate(geofence_inDestino.data_frete);
                            Date tomorrow = DateUtils.getTomorrowZero();
                            // The freight date is cut to midnight and compared with tomorrow at
                            // midnight, so any date up to and including today passes. Example:
                            // today at 15:00 becomes today at 00:00, which is before tomorrow at
                            // 00:00; tomorrow's date fails.
                            if (dataval.before(tomorrow)) {
                                Location checkinDestino = new Location();
                                checkinDestino.checkin = 1;
                                checkinDestino.origin = 0;
                                checkinDestino.freightUuid = geofence.freightUuid;
                                checkinDestino.dataHoraEvento = new Date();
                                checkinDestino.latitude = latitudeAtual;
                                checkinDestino.longitude = longitudeAtual;
                                checkinDestino.uuid = uuid;
                                checkinDestino.save();

                                geofence_inDestino.feito = true;
                                geofence_inDestino.save();
                            }
                        }
                    }
                    else { // fora do raio do destino. Isso supõe que já fez o checkIn.
                        if (geofence_inDestino.feito && !geofence_outDestino.feito) { // já fez checkIn, mas não fez checkout: checkOut
                            // são válidos apenas checkouts até a meia noite da data-prevista de entrega
                            Date dataval = DateUtils.getZeroTimeDate(geofence_outDestino.data_frete);
                            Date tomorrow = DateUtils.getTomorrowZero();
                            // The checkout test uses the date of the outDestino record, not that
                            // of inDestino.
                            if (dataval.before(tomorrow)) {
                                Location checkoutDestino = new Location();
                                checkoutDestino.checkin = 0;
                                checkoutDestino.origin = 0;
                                checkoutDestino.freightUuid = geofence.freightUuid;
                                checkoutDestino.dataHoraEvento = new Date();
                                checkoutDestino.latitude = latitudeAtual;
                                checkoutDestino.longitude = longitudeAtual;
                                checkoutDestino.uuid = uuid;
                                checkoutDestino.save();

                                geofence_outDestino.feito = true;
                                geofence_outDestino.save();
                            }
                        }
                    }
                }
                Log.i(TAG, "Match_Geofences ended");

            } else {
                Log.i(TAG, "no active fences");
            }
            // Runs whether or not any fence was found.
            MyFunctions.verificarGeofencingService(context);
        }
    }

    // Distância entre dois pontos do planeta.
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Spherical law of cosines: this gives the cosine of the central angle between the two
        // points.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding for nearly identical points can give a cosine slightly above 1, which would make
        // Math.acos NaN; it is held at 1.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // Each degree of arc is 60 nautical miles, and the factor 1.1515 turns them into statute
        // miles.
        dist = dist * 60 * 1.1515;
        // Miles to km. Example: 1 degree of arc gives 60 × 1.1515 × 1.609344 ≈ 111.19 km.
        dist = dist * 1.609344;
        return (dist); // KM
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Stops the service only when MyFunctions reports it as running.
     */
    public static void stopNow (Context ctx) {
        if (MyFunctions.isGeofencingServiceRunning(ctx))
            ctx.stopService(new Intent(ctx, GeofencingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Kept because onStartCommand and BuscarFretes use it; onCreate runs before
        // onStartCommand.
        context = this;
        lastRefreshTime = 0;

        // A Handler built without a Looper binds to the thread that runs onCreate, so messages
        // sent from the Timer thread are handled on that thread.
        taskHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                long new_time = new Date().getTime();
                Log.d(TAG, "handler_run " + (new_time - lastRefreshTime));
                // The timer ticks every 60 s, so after a refresh at 0 s the ticks at 60 to 240 s
                // are skipped and the tick at 300 s passes (300000 > 298000). The 2 s slack keeps
                // a slightly early tick from pushing the refresh back to 360 s.
                if ((new_time - lastRefreshTime) > (298 * 1000)) {
                    // uma execução a cada 5 min (5 x 60 x 1000 = 300 segundos ) mas tentando compensar atrasos mínimos
                    lastRefreshTime = new_time;
                    BuscarFretes();
                }
            }
        };
    }

    private void BuscarFretes() {
        // lastRefreshTime is already updated at this point, so after an offline abort the next try
        // comes about five minutes later, and controlGeofences is not run.
        if (!NetworkUtils.isOnline(context)) {
            Log.d(TAG, "BuscaFretes - offline, aborting");
            return;
        }

        Log.d(TAG, "BuscaFretes");

        Api.getInstance(context).fretesBuscar("0", new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The raw response is stored before parsing, so it is kept even when the
                    // parsing below fails.
                    FreightOfflineModel.salvaFretes(json.toString());
                    try {
                        JSONArray freights = json.getJSONArray("freights");
                        ArrayList<Freight> listaFretes = new ArrayList<Freight>();

                        // The lists are replaced only after getJSONArray succeeds; if it throws,
                        // the catch runs controlGeofences with the lists from the previous fetch.
                        fretesAtivos = new ArrayList<Freight>();
                        historicoFretes = new ArrayList<Freight>();

                        if (freights != null) {
                            listaFretes = FreightModel.GetListJson(freights);
                            for (Freight frete : listaFretes) {
                                if (frete.status == 1) fretesAtivos.add(frete);
                                else historicoFretes.add(frete);
                            }

                            fretesAtivos = FreightModel.orderFreight(fretesAtivos, true);
                            historicoFretes = FreightModel.orderFreight(historicoFretes, false);

                            controlGeofences();
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        // Falls back to the current lists so fences and location updates are still
                        // refreshed after a parse error.
                        controlGeofences();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    controlGeofences();
                }
            }

            @Override
            public void onError(int errno, ArrayList<String> errstr) {
                Log.e(TAG, errstr.get(0));
                Log.e(TAG, "with sessionId: " + Api.getSessionId());
                // On an API error, geofences are rebuilt from the lists kept from the last
                // successful fetch.
                controlGeofences();
            }
        });
    }

    private void controlGeofences() {
        // The null checks cover calls made before any fetch has filled the lists.
        if (fretesAtivos != null && fretesAtivos.size() > 0) {
            for (Freight frete : fretesAtivos) MyGeoFenceModel.setGeofencesForFreight(frete);
        }
        if (historicoFretes != null && historicoFretes.size() > 0) {
            for (Freight frete : historicoFretes) MyGeoFenceModel.setGeofencesForFreight(frete);
        }

        // se tiver ao menos um geofence OU se no dispositivo não há posição armazenada (ou ela é antiga),
        // forçar uma atualização da posição através do uso do GPS
        List<MyGeoFence> fences = MyGeoFenceModel.GetGeoFences(context);
        Log.d(TAG, "controlGeofences - " + fences.size());

        // Location updates are started if any fence exists, if no latitude is stored, or if
        // getGeoLocAge returns more than 3600; otherwise none is started here.
        if (fences.size() > 0 || App.getParam(context, "latitude").isEmpty() || MyFunctions.getGeoLocAge(context) > (60 * 60)) {
            FusedLocationService.startNow(context);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer is null when onStartCommand never ran with the "OK" extra.
        if (timer != null) {
            timer.cancel();
        }
        Log.d(TAG, "onDestroy");
    }

    public GeofencingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Api.getInstance(context).getCurrentUserUUID() == null) {
            Log.e(TAG, "not logged");
            // Stops itself but still returns START_REDELIVER_INTENT below.
            stopSelf();
        }
        else {

            try {
                // Only intents that carry "OK", as sent by getNow, create a Timer, and each such
                // start creates a new one. START_REDELIVER_INTENT makes the system redeliver this
                // intent after a restart, so the timer starts again.
                if (intent.hasExtra("OK")) {
                    timer = new Timer();
                    // No initial delay and a 60000 ms period: the first message goes out at once,
                    // and the handler's throttle decides whether a fetch happens.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "timer_run ");
                            if (taskHandler != null) taskHandler.sendMessage(new Message());
                        }
                    }, 0, 1000 * 60);
                }
            } catch (Exception ex) {
                Log.e(TAG, (ex.getMessage() == null ? "" : ex.getMessage()));
            }
        }
        return Service.START_REDELIVER_INTENT;
    }
}
