/*
 * Sets up process-wide state in App when the application starts: context, preferences, system
 * services, device id, a version string and the read database. If the database helper asks for a
 * full sync and the user is logged in, it clears table timestamps and starts MbIntentService. It
 * restores remembered command responses from prefs, hooks each command to the save-to-prefs
 * listener, and enqueues and flushes the once-a-day commands when the version fingerprint changes.
 * It then adds listeners for QR code, pickup and GPS config replies, and schedules the update
 * service at the GPS interval.
 */
package dk.garsavio;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bugsense.trace.BugSenseHandler;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.diverse.NetworkUtils;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class GarsavioApplication extends Application {

	public void onCreate() {
		super.onCreate();
		if (App.RAPPORTER_FEJL) BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");

		App.ctx = this;
		App.cr = getContentResolver();
		App.prefs = getSharedPreferences("GarsavioPrefsFile", MODE_PRIVATE);
		App.prefsIndstillinger = PreferenceManager.getDefaultSharedPreferences(this);
		// The development flag from the settings screen wins; when it was never set, the compiled
		// default in App.udvikling is kept.
		App.udvikling = App.prefsIndstillinger.getBoolean("startIUdvikling", App.udvikling);
		// Created in Application.onCreate, so the handler is bound to the main thread's looper and
		// lets other code post UI work there.
		App.forgrundstråd = new Handler();
		App.nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		App.nw = new NetworkUtils();
		App.lm = (LocationManager) App.ctx.getSystemService(Context.LOCATION_SERVICE);
		App.am = (AlarmManager) getSystemService(ALARM_SERVICE);

		TelephonyManager tm = (TelephonyManager) App.ctx.getSystemService(Context.TELEPHONY_SERVICE);
		App.imei = tm.getDeviceId();

		// On devices older than Honeycomb, HTTP keep-alive is switched off for the whole process
		// through the system property.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) System.setProperty("http.keepAlive", "false");

		try {
			// Loading AsyncTask here makes its static initialisation run on the main thread,
			// before any background thread first touches the class.
			Class.forName("android.os.AsyncTask");
			App.versionName = App.ctx.getPackageManager().getPackageInfo(App.ctx.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			if (App.EMULATOR) App.versionName += " UDV";
			// For example versionName "1.2" on the emulator becomes "1.2 UDV/" followed by the
			// build model and product; this string also feeds the version check below.
			App.versionName += "/" + Build.MODEL + " " + Build.PRODUCT;
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}

		ServerDatabaseHelper sdh = ServerDatabaseHelper.getHelper();
		App.db = sdh.getReadableDatabase(); // Bruges til queries.

		if (sdh.fuldSynkroniseringNødvendig && App.prefs.getBoolean("is_authenticated", false)) { // Tabellerne i databasen vil ikke stemme overens med timestamps prefs. Slet timestamps i prefs og start en synkronisering.
			App.kortToast(R.string.database_opgraderet_fuld_synkronisering_nødvendig);
			MbIntentService.nulstilAlleTabeller();
			startService(new Intent(App.ctx, MbIntentService.class).putExtra("dk.garsavio.command", "EVENT_dagligOpdatering")); // Download alt start på tomme tabeller
		}

		// Tilføjer konfkommandoer som queue instansen skal holde styr på
		Commands.queue.init(this);
		try {
			// Sum of the command names' hash codes; int overflow simply wraps. Adding or removing
			// a remembered command changes the sum, so the once-a-day commands run again even if
			// the app version is unchanged.
			int hash = 0;
			for (Commands k : App.diverseKommandoerDerSkalHuskes) {
				// A missing pref gives an empty object. Malformed JSON throws, which skips the
				// remaining commands and the version check through the catch below.
				JSONObject v = new JSONObject(App.prefs.getString(k.toString(), "{}"));
				App.senesteKonfkommandosvar.put(k, v);
				dk.garsavio.Log.d("App.konfkommandosvar får tilføjet " + k + "  = " + v);

				// Tilmeld gemsvar-/(gem i prefs)
				k.listeners.add(App.gemSvarIPrefsOgKonf);
				hash += k.name().hashCode(); // Hash over kommandoerne, lagt sammen med versionen
			}

			// Kør de kommandoer der skal køres en gang i døgnet, når versionen er ændret
			String version = App.versionName + hash;
			// On first start the stored value is "", so this branch always runs once.
			if (!version.equals(App.prefs.getString("version", ""))) {
				// Saved before the commands are sent, so a later failure in this block does not
				// make them repeat on the next start.
				App.prefs.edit().putString("version", version).commit();
				for (Commands k : App.diverseKommandoerDerSkalKøresEnGangIDøgnet) {
					Commands.queue.enqueue(k);
				}
				Commands.queue.flush(); // send kommandoerne
				startService(new Intent(App.ctx, MbIntentService.class).putExtra("dk.garsavio.command", "EVENT_getCustomersTodosProductsEtcByLastChange"));
			}
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}

		Checkin.init();

		Commands.ProcessQRCode.listeners.add(new CommandListener() {			
			public void commandCompleted(CommandQueue.Element e) throws Exception {
				String msg = e.responseJson.getString("response");
				// With no activity in front the user gets a notification, in any activity except
				// HjemAkt a toast, and in HjemAkt neither. The message is still queued at the end
				// in every case.
				if (App.aktivitetIForgrunden == null) App.lavNotifikation(msg);				
				else if (!(App.aktivitetIForgrunden instanceof HjemAkt)) App.kortToast(msg);

				App.qrKodeBeskedderDerManglerOK.add(msg);
			}
		});
		
		Commands.PickupTool.listeners.add(new CommandListener() {			
			public void commandCompleted(CommandQueue.Element e) throws Exception {
				String msg = e.responseJson.optString("message");
				// The fallback text is used only when the reply has no message and waspickedup is
				// "0". Any other empty reply is reported as an error instead.
				if (msg.length() == 0 && "0".equals(e.responseJson.optString("waspickedup"))) msg = GarsavioApplication.this.getString(R.string.udstyret_blev_ikke_samlet_op); 
				if (msg.length() > 0) {
					if (App.aktivitetIForgrunden == null) App.lavNotifikation(msg);				
					else App.kortToast(msg);					
				} else {
					Log.rapporterFejl("PickupTool mangler message: " + e);
				}
			}
		});
		
		
		// Full tracking
		Commands.GetGPSConfig.listeners.add(new CommandListener() {
			public void commandCompleted(CommandQueue.Element e) throws Exception {
				// The interval is read from the stored responses, in minutes, default 5. For
				// example interval 2 gives 60 * 1000 * 2 = 120000 ms.
				int intervalMillisekunder = 60 * 1000 * App.senesteKonfkommandosvar.get(Commands.GetGPSConfig).optInt("interval", 5);
				MbOpdateringsservice.kørNuOgKørRegelmæssigt(intervalMillisekunder); // Prøv senest om intervalMillisekunder millisekunder
			}
		});
		JSONObject gpskonf = App.senesteKonfkommandosvar.get(Commands.GetGPSConfig);
		// Null when there is no stored GetGPSConfig response, which gives the default of 5 minutes
		// (300000 ms).
		if (gpskonf == null) gpskonf = new JSONObject();
		int intervalMillisekunder = 60 * 1000 * gpskonf.optInt("interval", 5);
		MbOpdateringsservice.kørNuOgKørRegelmæssigt(intervalMillisekunder);
	}
}
