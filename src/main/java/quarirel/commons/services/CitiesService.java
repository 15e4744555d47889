/*
 * A started, unbound service that periodically fetches city data from the API and saves it in the
 * database. onCreate builds a handler that runs CidadeEstadoModel's fetch-and-save. onStartCommand
 * drives that handler, either with a repeating Timer or with a single message. The Timer's tasks
 * only post empty messages, so the fetch runs on the handler's thread and not on the Timer thread.
 * onDestroy cancels the timer.
 */
package quarirel.commons.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import quarirel.commons.model.CidadeEstadoModel;

import java.util.Timer;
import java.util.TimerTask;

public class CitiesService extends Service {

	private final static String TAG = CitiesService.class.getSimpleName();
	/**
	 * 1000 * 60 * 2 = 120000 ms, which is the Timer period.
	 */
	private final static long INTERVAL = 1000 * 60 * 2; //2min

	private Timer timer;
	private Context context;
	/**
	 * Static, so it is shared by every instance and replaced on each onCreate; the timer tasks
	 * check it for null before posting.
	 */
	private static Handler taskHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this;
		Log.d(TAG, "onCreate");
		// A Handler built without a Looper binds to the calling thread, and a service's onCreate
		// runs on the main thread, so the fetch runs there.
		taskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "handler_run");
				CidadeEstadoModel.get_cities_from_api_and_save_in_db(context, TAG);
			}
		};
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.d(TAG, "ID:" + startId + " count:" + CidadeEstadoModel.count());

		// A new repeating timer, replacing any earlier one, fires at once and then every INTERVAL;
		// only when a timer exists and the intent has "NOW" is a single fetch posted instead.
		if (timer == null || !intent.hasExtra("NOW")) {
			if (timer != null) timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG, "timer_run");
					if (taskHandler != null) {
						taskHandler.sendMessage(new Message());
					}
				}
			}, 0, INTERVAL);
		} else {
			if (taskHandler != null) {
				taskHandler.sendMessage(new Message());
			}
		}

		// If the process is killed, the system does not recreate the service until it is started
		// again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops further timer runs; messages already posted to the handler are not removed.
		if (timer != null)
			timer.cancel();

		Log.d(TAG, "onDestroy");
	}

}
