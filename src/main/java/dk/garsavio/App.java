package dk.garsavio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import dk.garsavio.akt.BasisAktivitet;
import dk.garsavio.akt.HjemAkt;
import dk.garsavio.diverse.NetworkUtils;
import dk.garsavio.diverse.Utils;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/** Static references to globally interesting resources. */
public class App {

	/**
	 * Detected once at class load from build strings; RAPPORTER_FEJL below depends on it, so error
	 * reporting is off on emulators by default.
	 */
	public static final boolean EMULATOR = Build.PRODUCT.contains("sdk") || Build.MODEL.contains("Emulator");
	/** rapporter fejl tilbage til servicedesken er som standard slået til, undtagen på emulatoren */
	public static boolean RAPPORTER_FEJL = !EMULATOR;
	/** Hvis udvikling er sand, vises lange beskeder (langtoast) */
	public static boolean udvikling = false;
	/** Udførlig logning */
	public static boolean verbose = false;
	/** Sand når JUnit-test kører */
	public static boolean JUNIT_I_GANG = false;
	/** Reference to android system */
	public static Application ctx;
	/** Reference to preferences/default settings, settings menu check boxes etc */
	public static SharedPreferences prefsIndstillinger;
	/** Reference to preferences, settings that is not for the user */
	public static SharedPreferences prefs;
	/** Reference to the database */
	public static SQLiteDatabase db;
	/** ContentResolver */
	public static ContentResolver cr;
	/** Reference to the notification manager (for status bar) */
	public static NotificationManager nm;
	/** Reference to network utilities */
	public static NetworkUtils nw;
	/** Reference to alarm manager */
	public static AlarmManager am;
	/** Reference to lm - location manager */
	public static LocationManager lm;
	/**
	 * Single shared instance that activities call for onResume/onPause; the foreground-tracking
	 * fields it updates are static.
	 */
	public static final App instans = new App();
	public static String imei;
	/** Talformat med to decimaler */
	public static final NumberFormat nf = NumberFormat.getInstance();
	static {
		// Both minimum and maximum are set to 2, so nf always prints exactly two decimals, for
		// example 3 becomes "3.00" and 2.345 is rounded to two places.
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
	}
	/** Seneste svar på konfigurationskommandoerne. Kan være {} eller null. Keyed by server command */
	public static LinkedHashMap<Commands, JSONObject> senesteKonfkommandosvar = new LinkedHashMap();
	/** Nøgle for billedtitel */
	public static final String imageTitle = "imageTitle";
	/** Nøgle for om der kategoriseres */
	public static final String isCategorize = "isCategorize";
	/** Nøgle for foto */
	public static final String FOTO = "foto";
	/** QR-kode-beskeder der mangler OK */
	public static ArrayList<String> qrKodeBeskedderDerManglerOK = new ArrayList();
	/** Programmets versionsnummer */
	public static String versionName = "(ukendt)";;
	/** hvilke kommandoer der skal køres en gang i døgnet */
	public static Commands[] diverseKommandoerDerSkalKøresEnGangIDøgnet = {
		Commands.GetMobileAppSettings, Commands.GetGPSConfig,
		Commands.GetWorkareas,Commands.GetPendingQuestionRequests,Commands.GetQuestionFormsAsHTML,Commands.GetTodoTemplates,Commands.GetTodoStates,
		Commands.GetMyTools, Commands.GetMyPendingCalls,Commands.GetCheckpoints,Commands.GetInternalRegistrations,
		Commands.GetCheckIn,Commands.GetCustomerTypes, Commands.GetCustomAppLinks, Commands.GetImageTags
	};
	/** Kommandoer hvis svar skal gemmes i prefs */
	public static ArrayList<Commands> diverseKommandoerDerSkalHuskes = new ArrayList(Arrays.asList(diverseKommandoerDerSkalKøresEnGangIDøgnet));
	static { diverseKommandoerDerSkalHuskes.add(Commands.GetNearbyTools); }

	/** Gemmer svaret i prefs og i senesteKonfkommandosvar */
	public static CommandListener gemSvarIPrefsOgKonf = new CommandListener() {
		// Runs after a remembered configuration command completes. The response is stored both in
		// prefs, under the command's name, and in memory, so it is available after a restart and
		// without rereading prefs.
		@Override public void commandCompleted(CommandQueue.Element e) throws Exception {
			String s = e.responseJson.toString();
			if (App.verbose) Log.d("App.konfkommandosvar får tilføjet "+s.length()+" tegn: "+e.cmd + e.responseJson.toString(2));
			// commit() writes synchronously, so the stored response is on disk before the
			// in-memory map is updated.
			prefs.edit().putString(e.cmd.toString(), s).commit();
			senesteKonfkommandosvar.put(e.cmd, e.responseJson);
		}
	};

	/** Lang toast, vises kun under udvikling */
	public static void langToast(int stringResId) {
		if (udvikling) {
			Log.d("restoast");
			langToast(ctx.getString(stringResId));
		}
	}
	/** Lang toast, vises kun under udvikling */
	public static void langToast(String txt) {
		if (udvikling) {
			Log.d("langToast("+txt);
			// With no activity in the foreground, the toast would appear over another app, so the
			// app name is prefixed to show where it comes from.
			String toastTekst = aktivitetIForgrunden == null? ctx.getString(R.string.garsavio) + ":\n" + txt : txt;
			// Toasts must be shown on the UI thread; posting through forgrundstråd lets background
			// services call this method.
			forgrundstråd.post(new Runnable() { @Override public void run() { Toast.makeText(ctx, toastTekst, Toast.LENGTH_LONG).show(); } });
		}
	}
	/** Kort toast */
	public static void kortToast(int stringResId) {
		Log.d("restoast");
		kortToast(ctx.getString(stringResId));
	}
	/** Kort toast */
	public static void kortToast(String txt) {
		Log.d("kortToast("+txt);
		String toastTekst = aktivitetIForgrunden == null? ctx.getString(R.string.garsavio) + ":\n" + txt : txt;
		forgrundstråd.post(new Runnable() { @Override public void run() { Toast.makeText(ctx, toastTekst, Toast.LENGTH_SHORT).show(); } });
	}

	/** Som standard: vis den medsendte tekst samt et garsavio-ikon */
	public static int NOTIFICATION_ID = 1;
	/**
	 * Default target: tapping the notification opens HjemAkt.
	 */
	public static void lavNotifikation(String msg) { lavNotifikation(msg, new Intent(ctx, HjemAkt.class)); }
	public static void lavNotifikation(String msg, Intent ni) {
		long when = System.currentTimeMillis();
		Notification n = new Notification(R.drawable.garsavio, msg, when);
		// Request code 0 and flags 0 mean that every call maps to the same PendingIntent identity
		// as any earlier one with an equal Intent.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, ni, 0);
		n.setLatestEventInfo(ctx, ctx.getString(R.string.garsavio), msg, contentIntent);
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away. The same
		// NOTIFICATION_ID as the foreground service notification means each call replaces that
		// notification's text.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		nm.notify(NOTIFICATION_ID, n);
	}
	/** Is online? */
	public static boolean erOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no network, so that case counts as offline.
		return networkInfo != null && networkInfo.isConnected();	
	}

	/** Kører vi på V11 eller nyere? */
	public static boolean v11() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Om funktionen er slået til i svaret på GetMobileAppSettings
	@param FEATURE_etellerandet navnet på funktionen */
	public static boolean harFeature(String FEATURE_etellerandet) {
		boolean slåetTil = false;
		try {
			// If GetMobileAppSettings has no entry yet, get() returns null and the call throws.
			// The catch reports it and the method returns false, so callers see an unknown feature
			// as off.
			JSONArray f = senesteKonfkommandosvar.get(Commands.GetMobileAppSettings).optJSONArray("functions");
			if (f != null) 
				if (Utils.jsonArrayTilHashSet(f).contains(FEATURE_etellerandet)) 
					slåetTil = true;
		} catch (Exception ex) {
			Log.rapporterFejl(ex);
		}
		return slåetTil;
	}

	/** Netværksarbejde er igang når erIGang > 0 */
	private static int erIGang = 0;
	/**
	 * Reference count of network work in progress: every true call must be matched by exactly one
	 * false call, or the progress indicator stays on or goes negative.
	 */
	public static void sætErIGang(boolean netværkErIGang) {
		boolean før = erIGang > 0;
		erIGang += netværkErIGang? 1 : -1;
		boolean efter = erIGang > 0;
		if (udvikling) Log.d("erIGang = " + erIGang);
		// Ændrer sig værdien ved denne kommando? opdatér operationsløften
		if (før != efter && aktivitetIForgrunden != null) App.forgrundstråd.post(setProgressBarIndeterminateVisibility);
	}
	
	/** Handler til foregrundstråden */
	public static Handler forgrundstråd;
	/** Run-opgave som skal sætte operationsløften synlig eller usynlig */
	private static Runnable setProgressBarIndeterminateVisibility = new Runnable() { @Override public void run() {
		// The field is copied to a local first because onPause may set it to null between the
		// check and the call.
		Activity akt = aktivitetIForgrunden;
		if (akt != null) akt.setProgressBarIndeterminateVisibility(erIGang > 0);
	}};

	/** Den aktivitet der er i forgrunden netop nu */
	public static BasisAktivitet aktivitetIForgrunden = null;
	/** Den seneste aktivitet der var i forgrunden */
	public static BasisAktivitet senesteAktivitetIForgrunden = null;
	/** Kørt når activities bliver synlige */
	public void onResume(BasisAktivitet akt) {
		// Shows the current network state right away on the newly visible activity, since posted
		// updates went to no activity while none was in the foreground.
		akt.setProgressBarIndeterminateVisibility(erIGang > 0);
		aktivitetIForgrunden = akt;
		senesteAktivitetIForgrunden = akt;
	}
	public void onPause() {
		// Only the current activity is cleared; senesteAktivitetIForgrunden keeps the last one.
		aktivitetIForgrunden = null;
	}
	
	/** Rapporterer fejlen */
	public static void rapporterOgvisFejl(Throwable e) {
		Log.rapporterFejl(e);
	}

}
