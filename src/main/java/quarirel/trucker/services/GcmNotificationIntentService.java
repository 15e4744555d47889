/*
 * Handles incoming push messages off the main thread and passes the UI-side work to two Handlers
 * built when the service is constructed. A message with clear removes notification 37388, one with
 * cmd goes to MyFunctions.debug_cmd, and any other posts a notification. A uuid also triggers a
 * ping back through Api. Posted notifications always use ID 37388, so each one replaces the
 * previous.
 */
package quarirel.trucker.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import quarirel.commons.App;
import quarirel.commons.utils.Api;
import quarirel.trucker.R;
import quarirel.trucker.ui.SplashActivity;
import quarirel.trucker.utils.MyFunctions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives GCM messages: clears the current notification, runs a debug command or posts
 * a notification, and pings back the message uuid when one is present.
 */
public class GcmNotificationIntentService extends GcmListenerService {
    private static final String TAG = GcmNotificationIntentService.class.getSimpleName();
    NotificationCompat.Builder builder;
    private Timer mTimer;
    private final Context context = this;

    /**
     * Handlers created in field initialisers bind to the looper of the thread that constructs the
     * service, the main thread, so messages from the listener and Timer threads run there.
     */
    private final Handler cancelaNotificacao = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // This is the same ID that sendNotification uses, so it removes the latest push
            // notification.
            mNotificationManager.cancel(37388);

            Log.d(TAG, "notification canceled");
        }
    };

    private final Handler pingBack = new Handler() {
        public void handleMessage(final Message msg) {
            Api api = Api.getInstance(context);
            Bundle data = msg.getData();
            String uuid = data.getString("uuid");
            api.pingBack(uuid);
        }
    };

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // An empty bundle is ignored entirely, including the ping back.
        if (!data.isEmpty()) {
            Log.i(TAG, "Received: " + data.toString());

            // The branches are exclusive in this order: clear wins over cmd, and cmd wins over a
            // notification, even when message is also present.
            if (data.getString("clear") != null) {

                if (cancelaNotificacao != null) {
                    cancelaNotificacao.sendMessage(new Message());
                }
            } else if (data.getString("cmd") != null) {

                MyFunctions.debug_cmd(getApplicationContext(), data.getString("cmd"));
            } else {
                sendNotification(data.getString("message"), data.getString("title"), data.getString("offer_uuid"));
            }

            // Checked after the branch, so a message with a uuid is pinged back whichever branch
            // ran.
            if (data.getString("uuid") != null) {
                Log.i(TAG, "pingBack: " + data.toString());
                if (pingBack != null) {
                    Message msg = new Message();
                    msg.setData(data);
                    pingBack.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Put the message into a notification and post it.
     * The notification is cancelled again after five minutes.
     */
    private void sendNotification(String msg, String title, String offer_uuid) {

        // Without a message body, nothing is posted and no cancel timer is started.
        if (msg == null || msg.isEmpty()) {
            return;
        }

        // The title falls back to empty. The full text shows in the expanded BigTextStyle view,
        // and the sound comes from the app's raw resource.
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_caminhao)
                .setContentTitle((title == null ? "" : title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg).setAutoCancel(true)
                .setVibrate(new long[]{100, 200, 300, 400, 500})
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound));

        Intent nIntent;
        int notificationId = 37388;
        // Only offer notifications open the app on tap. The offer UUID is kept in the app param
        // oferta_push, not in the Intent, and tapping launches SplashActivity.
        if (offer_uuid != null && !offer_uuid.isEmpty()) {
            App.setParam(getApplicationContext(), "oferta_push", offer_uuid);

            nIntent = new Intent(this, SplashActivity.class);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
            builder.setContentIntent(contentIntent);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, builder.build());

        Timer mTimer = new Timer();

        // If a newer push arrives within the five minutes, it shares the ID and is the one
        // removed.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (cancelaNotificacao != null) {
                    cancelaNotificacao.sendMessage(new Message());
                }
                // One run only: the timer's thread ends with it.
                mTimer.cancel();
            }
        }, 1000 * 60 * 5);
    }
}
