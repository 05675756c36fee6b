/*
 * Runs as a foreground service with an ongoing notification and, on each start, forces a server
 * update when more than ten minutes (600000 ms) have passed since the last full sync or, with the
 * "LocationLogging" feature, since the last raw GPS registration. The forced update registers the
 * last best location when one is known, and otherwise queues an empty GetCheckIn. Location logging
 * is then started whenever the feature is on. kørNuOgKørRegelmæssigt starts the service at once
 * and repeats it with an alarm.
 */
package dk.garsavio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.diverse.TekstTilTale;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import org.json.JSONObject;

import syvetec.Garsavio.R;

/** Forgrundsservice der jævnligt sørger for en opdatering mod serveren og starter stedlogning. */
public class MbOpdateringsservice extends Service {
	private final String TAG = this.getClass().getSimpleName();

	@Override public void onCreate() {
		super.onCreate();
		Log.d("Monitoring service created"); 
		Notification n = new Notification(R.drawable.garsavio, getString(R.string.vælg_for_at_åbne_garsavio), System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HjemAkt.class), 0);
		n.setLatestEventInfo(this, getString(R.string.garsavio), getString(R.string.vælg_for_at_åbne_garsavio), contentIntent);
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		// Shares App.NOTIFICATION_ID with App.lavNotifikation, so notifications posted there
		// update this one instead of adding a second.
		startForeground(App.NOTIFICATION_ID, n);
	}
	@Override public void onStart(Intent intent, int startId) {
		long diff = System.currentTimeMillis() - MbIntentService.sendAlleKommandoerOgBilleder_tidsstempel;
		long stedDiff = System.currentTimeMillis() - CommandQueue.sidsteRegisterRawGPSLocationTid;
		Log.d(TAG, "onStart() - sidste serversynkronisering er " + (diff/1000) + " sek gammel");
		Log.d(TAG, "onStart() - sidste stedsynkronisering er " + (stedDiff/1000) + " sek gammel");
		boolean stedbest = App.harFeature("LocationLogging");
		// Example: diff 700000 triggers even with a fresh location, while stedDiff only counts
		// when the feature is on.
		if (diff > 600000L || (stedbest && stedDiff > 600000L)) {
			Log.d("Sørg en opdatering mod serveren efter >10. minutter - der har ikke været andre anledninger!");
			if (stedbest) {
				Location sted = LocationUtils.getLastBestLocation();
				Log.d("Sørg en opdatering mod serveren - getLastBestLocation() = " + sted);
				if (sted != null) {
					if (App.prefsIndstillinger.getBoolean("tale", false)) {
						TekstTilTale.tal("tvunget placering, " + ((System.currentTimeMillis() - sted.getTime())/1000) + " sekunder gammel.");
					}
					Commands.queue.registerRawGPSLocation(sted);
				} else // ellers send et tomt GetCheckIn
					Commands.queue.send(Commands.GetCheckIn, new JSONObject());
			} else
				Commands.queue.send(Commands.GetCheckIn, new JSONObject());
		}
		// start stedlogning
		if (App.harFeature("LocationLogging")) {
			LocationUtils.startLocationLogning(false);
		}
	}

    @Override public int onStartCommand(Intent intent, int flags, int startId) { 
    	return super.onStartCommand(intent, flags, startId);
    }

	/** Starter servicen nu og derefter med det givne interval i millisekunder */
	public static void kørNuOgKørRegelmæssigt(int interval) {
		// The intent has no extras, because onStart never reads it and only compares timestamps.
		Intent intent = new Intent(App.ctx, MbOpdateringsservice.class);
		// tjek nu
		App.ctx.startService(intent);
		PendingIntent pi = PendingIntent.getService(App.ctx, 0, intent, 0);
		// fjern elementet fra alarmmanageren, så der ikke findes to identiske elementer
		App.am.cancel(pi);
		// og opsæt nyt
		App.am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pi);
		// Integer division: an interval of 90000 logs as 90.
		Log.d("MbOpdateringsservice kører nu og hver " + interval/1000 + " sekund");
	}

	/**
	 * Returning null means the service can only be started, never bound.
	 */
	@Override public IBinder onBind(Intent intent) { return null; }
}
