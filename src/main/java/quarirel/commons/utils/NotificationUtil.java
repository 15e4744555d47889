/*
 * Builds and posts a notification that starts a service when touched. On Android 8 and later it
 * first creates a low-importance channel and rebuilds the notification on it.
 */
package quarirel.commons.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtil {

    /**
     * The same id is used on every call. Creating a channel with an id that already exists does
     * not add a second channel.
     */
    private static final String CHANNEL_ID = "quarirel";

    /**
     * Builds the notification, posts it under notificationId (replacing one with the same id) and
     * returns it, e.g. for startForeground. Touching it starts the service the intent names.
     */
    public static Notification create(Context context, String appName, String title, String text, int smallIcon, int notificationId, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means that calls with an equal intent share one
        // PendingIntent. Intents count as equal on the same component and action, whatever their
        // extras, and the latest call's extras replace the older ones.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The one-argument Builder sets no channel, which is why the Android 8 branch rebuilds the
        // notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setTicker(appName)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification without a channel is not shown.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
            // recoverBuilder turns the built notification back into a platform Builder so the
            // channel id can be added. The rebuilt notification replaces the one built above.
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setChannelId(CHANNEL_ID)
                    .build();
        }
        // Posting again with the same id updates the notification already shown instead of adding
        // another.
        manager.notify(notificationId, notification);
        return notification;
    }
}
