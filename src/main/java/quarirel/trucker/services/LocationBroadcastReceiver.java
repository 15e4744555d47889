/*
 * Schedules a one-shot wake-up alarm that broadcasts the "ALARME_LOCATION" action and, when a
 * broadcast arrives, starts FlushLocationService if a user is logged in.
 */
package quarirel.trucker.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import quarirel.commons.utils.Api;

import java.util.Calendar;
import java.util.Date;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = LocationBroadcastReceiver.class.getSimpleName();

    public static void loadLocationService (Context ctx) {
        try {
            AlarmManager locationAlarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);

            Intent intent_alarme_location = new Intent("ALARME_LOCATION");
            // An equal intent with the same request code yields a matching PendingIntent, so a new
            // call replaces an earlier pending alarm.
            PendingIntent pintent_location = PendingIntent.getBroadcast(ctx, 0, intent_alarme_location, 0);
            // The trigger time is the current time, so the alarm fires right away.
            locationAlarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent_location);
        }
        catch (Exception ex) {
            Log.e(TAG, (ex.getMessage() == null ? "" : ex.getMessage()));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        String uuid = Api.getInstance(context).getCurrentUserUUID();
        // Broadcasts are ignored while no user is logged in or the uuid is empty.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        FlushLocationService.startNow(context);
    }
}
