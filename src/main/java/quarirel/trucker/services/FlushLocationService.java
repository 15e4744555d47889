/*
 * A foreground service that periodically flushes stored locations and rechecks geofencing.
 * startNow sends the startforeground action. onStartCommand then shows the "Sistema OK"
 * notification and starts a Timer that fires at once and then every 60 s. Each tick, and each
 * sendNow while the service runs, posts a message to the static taskHandler, which performs the
 * flush. The handler is static so the static sendNow can reach the running instance; onDestroy
 * cancels the timer.
 */
package quarirel.trucker.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.utils.LocationUtil;
import quarirel.commons.utils.NotificationUtil;
import quarirel.trucker.R;
import quarirel.trucker.utils.MyFunctions;

import java.util.Timer;
import java.util.TimerTask;

public class FlushLocationService extends Service {

    private static final String TAG = FlushLocationService.class.getSimpleName();
    /**
     * Shared by the foreground notification and both tracking notifications, so each replaces the
     * previous one and clearTrackingNotification removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 37389;
    /**
     * Timer period in milliseconds: 60000 ms, one flush a minute.
     */
    private static final int TIME = 60000;
    private Timer timer;
    private Context context;
    private static Handler taskHandler;

    public static void startNow(Context context) {
        if (!App.isServiceRunning(context, FlushLocationService.class)) {
            Intent fIntent = new Intent(context, FlushLocationService.class);
            fIntent.setAction("quarirel.commons.action.startforeground");
            context.startService(fIntent);
        }
    }


    public static void stopNow(Context context) {
        if (MyFunctions.isFlushServiceRunning(context)) {
            Intent fIntent = new Intent(context, FlushLocationService.class);
            context.stopService(fIntent);
        }
    }

    /**
     * When the service is not running, starting it is enough, because its timer fires with no
     * delay. Otherwise a message triggers an immediate flush outside the timer schedule.
     */
    public static void sendNow(Context context) {
        if (!MyFunctions.isFlushServiceRunning(context)) {
            startNow(context);
        } else {
            if (taskHandler != null) {
                taskHandler.sendMessage(new Message());
            }
        }
    }


    public static void showTrackingNotification(Context context) {
        Intent intent = new Intent(context, FlushLocationService.class);
        intent.setAction("quarirel.commons.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationUtil.create(context, "QUARIREL", "Envio de Localização", "Estamos enviando sua localização para a Quarirel a cada 10 minutos", R.drawable.icon_caminhao, NOTIFICATION_ID, intent);
    }

    /**
     * Unlike showTrackingNotification, this returns the notification, because onStartCommand hands
     * it to startForeground.
     */
    public static Notification showNoTrackingNotification(Context context) {
        Intent intent = new Intent(context, FlushLocationService.class);
        intent.setAction("quarirel.commons.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return NotificationUtil.create(context, "QUARIREL", "Sistema OK", "Sistema Conectado. Enviaremos ofertas próximas a você", R.drawable.ic_white, NOTIFICATION_ID, intent);
    }

    public static void clearTrackingNotification(Context ctx) {
        final NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Set here because onCreate runs before any onStartCommand, which passes this context to
        // the notification.
        context = this;

        // Created in onCreate, so the handler is bound to the service's main thread and flushes
        // run there, not on the Timer thread.
        taskHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {

                Log.d(TAG, "handler_run");
                LocationUtil.flushLocation(context);
                MyFunctions.verificarGeofencingService(context);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer!= null) {
            timer.cancel();
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A sticky restart by the system delivers a null intent; it starts the timer again too.
        if (intent == null || "quarirel.commons.action.startforeground".equals(intent.getAction())) {
            try {
                startForeground(NOTIFICATION_ID, showNoTrackingNotification(context));
                // The Timer thread only posts messages; the work itself stays on the handler's
                // thread.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "timer_run");
                        if (taskHandler != null) {
                            taskHandler.sendMessage(new Message());
                        }
                    }
                }, 0, TIME);
            } catch (Exception ex) {
                Log.e(TAG, "" + ex.getMessage());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // null intent case above.
        return Service.START_STICKY;
    }
}
