/*
 * Robolectric tests that start each background service the way the system would: from queued start
 * intents, alarms, push callbacks or debug commands. Each test runs against a local BackendServer
 * and checks what reached it: devices, pings and tracks. setUp starts that server for every test.
 * Services created through run() are kept in a shared list and destroyed in tearDown. started()
 * drains the application's queue of started-service intents, so each check consumes what came
 * before the match. Steps that need a user must come after AppRun.login.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.model.CidadeEstadoModel;
import quarirel.commons.bean.MyGeoFence;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.commons.model.LocationModel;
import quarirel.commons.model.MyGeoFenceModel;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.LocationUtil;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.services.FlushLocationService;
import quarirel.trucker.services.FusedLocationService;
import quarirel.trucker.services.GCMInstanceIDListenerService;
import quarirel.trucker.services.GCMRegistrationIntentService;
import quarirel.trucker.services.GcmNotificationIntentService;
import quarirel.trucker.services.GeofencingService;
import quarirel.trucker.services.LocationBroadcastReceiver;
import quarirel.trucker.utils.MyFunctions;

/** The background jobs, each started the way Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Set by AppRun.start in every setUp; tests log in against it and read the pings, tracks,
     * devices and users it records.
     */
    private BackendServer server;
    private Application app;
    /**
     * Every service created for a test; tearDown destroys each one, so a test that destroys a
     * service itself must remove it here first.
     */
    private final List<android.app.Service> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppRun.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (android.app.Service s : services) {
            s.onDestroy();
        }
    }

    /** Runs the service the app started, as Android would; its timers stop after the test. */
    private <T extends android.app.Service> T run(Class<T> type) {
        // The service is added before it is returned, so tearDown still destroys it when a later
        // assertion fails.
        T service = AppRun.runStartedService(type);
        services.add(service);
        return service;
    }

    /**
     * Pops intents until one names the class; earlier intents are lost, and once the queue is
     * empty the result is false, so checking the same type twice needs a second start.
     */
    private boolean started(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushTokenIsStoredAndSentWithLoginAndPing() throws Exception {
        Intent start;
        // Skips the other services the application started at launch until it reaches the
        // registration intent, which is then handed to the service unchanged.
        while (!(start = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(GCMRegistrationIntentService.class.getName())) {
            assertNotNull(start);
        }
        // handleIntent runs the intent service's work on the test thread, so the token is stored
        // before it is read on the next line.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, start).handleIntent();
        String token = App.getRegistrationID();
        assertFalse(token.isEmpty());

        String email = AppRun.login(server);
        // The login made after registration carries the stored token, and the server keeps it on
        // the device under the user's email.
        assertEquals(token, server.getDevice(email).getString("token"));
        quarirel.commons.utils.Api.getInstance(app).pong("test");
        // The newest ping is read right after pong, so the test expects pong's request to be
        // recorded by then.
        JSONObject ping = server.getPings().get(server.getPings().size() - 1);
        assertEquals(token, ping.getString("token"));

        // A token refresh must queue the registration service again, which started() then finds.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertTrue(started(GCMRegistrationIntentService.class));
    }

    @Test
    public void pushMessagePostsNotificationClearsItAndPingsBack() throws Exception {
        AppRun.login(server);
        GcmNotificationIntentService service = Robolectric.buildService(GcmNotificationIntentService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Nova oferta");
        data.putString("message", "Campinas para Curitiba");
        data.putString("offer_uuid", "offer-1");
        data.putString("uuid", "push-1");
        // The count is taken before the message so waitFor can see a new ping, and get(pings)
        // later returns exactly that ping.
        int pings = server.getPings().size();
        service.onMessageReceived("gcm", data);
        AppRun.waitFor(() -> server.getPings().size() > pings);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the service posts under; the clear step below
        // checks the same id.
        Notification n = shadowOf(manager).getNotification(37388);
        assertEquals("Campinas para Curitiba", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("quarirel.trucker.ui.SplashActivity", tap.getComponent().getClassName());
        // The offer_uuid from the message is kept in the app's params under "oferta_push".
        assertEquals("offer-1", App.getParam(app, "oferta_push"));
        JSONObject ping = server.getPings().get(pings);
        assertEquals("gcm", ping.getString("kind"));
        assertEquals("push-1", ping.getString("message_uuid"));

        // A bundle holding only "clear" removes the notification; the removal is awaited rather
        // than asserted at once.
        Bundle clear = new Bundle();
        clear.putString("clear", "1");
        service.onMessageReceived("gcm", clear);
        AppRun.waitFor(() -> shadowOf(manager).getNotification(37388) == null);

        Bundle cmd = new Bundle();
        // The "@@fence" command must start the geofencing service.
        cmd.putString("cmd", "@@fence");
        service.onMessageReceived("gcm", cmd);
        assertTrue(started(GeofencingService.class));
    }

    @Test
    public void locationAlarmStartsFlushOnlyWhenLoggedIn() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The application sets this alarm on its own; the launch intents are cleared so started()
        // only sees what the alarm triggers.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("the application sets the location alarm", alarm);
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        // The condition is already true, so this only passes through AppRun.waitFor's wait before
        // the check.
        AppRun.waitFor(() -> true);
        assertFalse(started(FlushLocationService.class));

        AppRun.login(server);
        // After login the alarm is set again and read afresh, and firing it now must start the
        // flush service.
        LocationBroadcastReceiver.loadLocationService(app);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppRun.waitFor(() -> true);
        assertTrue(started(FlushLocationService.class));
    }

    @Test
    public void locationFixIsStoredAndFlushSendsAndDeletesRows() throws Exception {
        String email = AppRun.login(server);
        // The permission is granted before the service starts, so it can listen for locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationService.startNow(app);
        run(FusedLocationService.class);
        AppRun.waitFor(() -> true);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-22.9);
        fix.setLongitude(-47.06);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered to the service's listener, which stores one row and keeps
        // latitude and longitude as strings such as "-22.9".
        shadowOf(lm).simulateLocation(fix);
        AppRun.waitFor(() -> LocationModel.GetLocation("", null, "", "", "").size() == 1);
        assertEquals("-22.9", App.getParam(app, "latitude"));
        assertEquals("-47.06", App.getParam(app, "longitude"));
        assertFalse(App.getParam(app, "last_geoloc").isEmpty());

        // Tracks are counted first, so get(tracks) is the first track this flush sends.
        int tracks = server.getTracks().size();
        FlushLocationService.startNow(app);
        FlushLocationService flush = run(FlushLocationService.class);
        // The flush service runs in the foreground with a notification.
        assertNotNull(shadowOf(flush).getLastForegroundNotification());
        AppRun.waitFor(() -> LocationModel.GetLocation("", null, "", "", "").isEmpty());
        JSONObject track = server.getTracks().get(tracks);
        assertEquals(server.getUser(email).getString("uuid"), track.getString("user"));
        assertEquals(-22.9, track.getDouble("lat"), 1e-6);

        // A row stored while a batch is on its way stays for the next flush.
        quarirel.commons.bean.Location sent = new quarirel.commons.bean.Location(), later = new quarirel.commons.bean.Location();
        // sent is saved and a flush starts; later is saved while that batch is underway. The wait
        // ends when the count leaves 2, and the one row left must be later, so a flush deletes
        // only the rows it sent.
        sent.uuid = later.uuid = track.getString("user");
        LocationModel.SaveLocation(sent);
        LocationUtil.flushLocation(app);
        LocationModel.SaveLocation(later);
        AppRun.waitFor(() -> LocationModel.GetLocation("", null, "", "", "").size() != 2);
        assertEquals(later.getId(), LocationModel.GetLocation("", null, "", "", "").get(0).getId());

        // The system kills the service and restarts it as sticky, with no intent: it flushes again.
        flush.onDestroy();
        // Removed here so tearDown does not destroy this instance a second time.
        services.remove(flush);
        // A fresh row is stored before the restart so the restarted service has something to send.
        new quarirel.commons.bean.Location(0, "", -22.8, -47.1, new java.util.Date(), 0, 0, null).save();
        flush = Robolectric.buildService(FlushLocationService.class).create().get();
        services.add(flush);
        // A null intent with START_FLAG_RETRY is how a sticky restart arrives, and the service
        // must still empty the table.
        flush.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);
        AppRun.waitFor(() -> LocationModel.GetLocation("", null, "", "", "").isEmpty());
    }

    @Test
    public void citiesServiceFillsTheTableAndTellsTheServer() throws Exception {
        Intent intent = new Intent(app, CitiesService.class);
        // startService queues the intent that run() then hands to the service.
        app.startService(intent);
        run(CitiesService.class);
        AppRun.waitFor(() -> CidadeEstadoModel.CitiesIsUpdated(app));
        assertTrue(CidadeEstado.count(CidadeEstado.class, null, null) > 30);
        boolean told = false;
        for (JSONObject p : server.getPings()) {
            // Any ping whose JSON mentions "cities" counts as the service telling the server.
            told |= p.toString().contains("cities");
        }
        assertTrue(told);

        // "@@clear" empties the cities table, marks it not updated and starts CitiesService again.
        MyFunctions.debug_cmd(app, "@@clear");
        assertEquals(0, CidadeEstado.count(CidadeEstado.class, null, null));
        assertFalse(CidadeEstadoModel.CitiesIsUpdated(app));
        assertTrue(started(CitiesService.class));
    }

    @Test
    public void debugCommandsStartAndStopTheServices() throws Exception {
        AppRun.login(server);
        MyFunctions.debug_cmd(app, "@@geo");
        assertTrue(started(FusedLocationService.class));
        MyFunctions.debug_cmd(app, "@@flush");
        assertTrue(started(FlushLocationService.class));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        // The four services are reported as running through the ActivityManager shadow, so
        // "@@stopservices" finds each one and stops it.
        for (Class<?> c : new Class<?>[]{FusedLocationService.class, GeofencingService.class, FlushLocationService.class, CitiesService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            running.add(info);
        }
        shadowOf(am).setServices(running);
        MyFunctions.debug_cmd(app, "@@stopservices");
        List<String> stopped = new ArrayList<>();
        Intent s;
        while ((s = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(s.getComponent().getShortClassName());
        }
        // The order of stopping is not checked, so the short class names are sorted before being
        // compared.
        Collections.sort(stopped);
        assertEquals("[.services.CitiesService, .services.FlushLocationService, .services.FusedLocationService, .services.GeofencingService]",
                stopped.toString());
        // Empties the running list again so the faked services do not stay reported as running.
        shadowOf(am).setServices(Collections.emptyList());
    }

    @Test
    public void geofencesRecordCheckInAndCheckOutAtTheOrigin() throws Exception {
        // The owner books an offer for a driver of the company, through the app's Api.
        String owner = AppRun.login(server);
        Api api = Api.getInstance(app);
        // nanoTime keeps the driver's email new on every run.
        String driverEmail = "driver" + System.nanoTime() + "@example.com";
        RequestParams driver = new RequestParams();
        driver.put("name", "Pedro");
        driver.put("email", driverEmail);
        driver.put("cpf", "739.201.548-60");
        driver.put("group", "3");
        AppRun.ok(h -> api.enviarDadosNovoMotorista(driver, h));
        String offer = "0f000003-9c8b-4a7d-b600-000000000003";
        // A truck is registered first so veiculosBuscarAptos has one to return; the first truck
        // and first driver listed go into the acceptance.
        AppRun.ok(h -> Api.putJson("companies/me/trucks", "{\"vehicle_type_id\":5,\"vehicle_body_id\":13,\"capacity\":\"30000\","
                + "\"truck\":{\"plate\":\"ABC-1234\"},\"trailers\":[{\"plate\":\"DEF-5678\"}]}", h));
        long truck = AppRun.ok(h -> api.veiculosBuscarAptos(offer, h)).getJSONArray("trucks").getJSONObject(0).getLong("id");
        long driverId = AppRun.ok(h -> api.motoristasBuscar(h)).getJSONArray("drivers").getJSONObject(0).getLong("id");
        server.setBalance(owner, 100);
        String accept = new JSONObject().put("capacity", "25000").put("company_truck_id", truck)
                .put("driver_id", driverId).toString();
        AppRun.ok(h -> api.enviarDadosAceiteFrete(offer, accept, h));

        // The driver's phone: the geofencing service loads the freight and sets its fences.
        AppRun.login(server, driverEmail, server.getPassword(driverEmail));
        // Cleared so started() sees only what the geofencing check and service start.
        shadowOf(app).clearStartedServices();
        MyFunctions.verificarGeofencingService(app);
        run(GeofencingService.class);
        // Loading the one booked freight yields four fences. The service also starts location
        // tracking and keeps the freight offline.
        AppRun.waitFor(() -> MyGeoFenceModel.GetGeoFences(app).size() == 4);
        assertTrue(started(FusedLocationService.class));
        assertTrue(FreightOfflineModel.obterFretes().getJSONArray("freights").length() == 1);

        // The origin check-in fence of the freight that the first stored fence belongs to.
        MyGeoFence origin = MyGeoFenceModel.GetCheckinOrigem(api.getCurrentUserUUID(), MyGeoFenceModel.GetGeoFences(app).get(0).freightUuid);
        // Two points just inside the origin fence and then one a degree away. The first inside
        // match writes a check-in row, and the repeat writes nothing new. The far point writes a
        // check-out row for the same freight, so exactly two rows remain.
        GeofencingService.Match_Geofences(app, origin.latitude + 0.001, origin.longitude);
        GeofencingService.Match_Geofences(app, origin.latitude + 0.001, origin.longitude);
        GeofencingService.Match_Geofences(app, origin.latitude + 1, origin.longitude);
        List<quarirel.commons.bean.Location> rows = LocationModel.GetLocation("", null, "", "", "");
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).checkin);
        assertEquals(1, rows.get(0).origin);
        assertEquals(0, rows.get(1).checkin);
        assertEquals(origin.freightUuid, rows.get(1).freightUuid);
    }
}
