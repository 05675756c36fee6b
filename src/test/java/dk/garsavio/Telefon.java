package dk.garsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dk.garsavio.akt.TimeseddelFrag;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.NyStedplacering;
import stubserver.Server;

/**
 * Plays the phone's part in the tests: starts the server replacement, points the app's autoconfig
 * setting at it, and runs the services the app starts and the work it posts, as Android would.
 */
public class Telefon {

	public static Server server;

	/** Starts the server replacement and points the app at it. */
	public static Server start() throws Exception {
		rydForrigeTest();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = Server.start();
		App.prefsIndstillinger.edit().putString(Konfiguration.AUTOCONFIG_URL_KEY, server.autoconfigUrl()).commit();
		return server;
	}

	/**
	 * Robolectric keeps static state from test to test: drops earlier tests' screens and earlier
	 * apps' listeners (keeping this app's, the last of each kind), their QR messages, location
	 * client, last position, day cache and developer mode.
	 */
	private static void rydForrigeTest() {
		for (Commands c : Commands.values()) {
			List<CommandListener> l = c.listeners;
			Set<Class<?>> set = new HashSet<>();
			for (int i = l.size() - 1; i >= 0; i--) {
				CommandListener x = l.get(i);
				if (x instanceof Activity || x instanceof Fragment || !set.add(x.getClass())) l.remove(i);
			}
		}
		App.qrKodeBeskedderDerManglerOK.clear();
		NyStedplacering.instans = null;
		Commands.queue.sidsteRegisterRawGPSLocation = null;
		TimeseddelFrag.datoTilJson.clear();
		App.udvikling = false;
	}

	public static void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** Logs in with the code as KonfigurerAkt does, and runs what follows (the daily update, the sync). */
	public static void logInd(String kode) {
		App.prefs.edit().putString(Konfiguration.CONFIG_CODE_KEY, kode).commit();
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class).putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_NULSTIL_OG_KONFIGURER_BRUGER));
		kørBaggrund();
	}

	/** Runs the started services and the main thread's posted work until nothing is left. */
	public static void kørBaggrund() {
		ShadowApplication sa = shadowOf(App.ctx);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent in = sa.getNextStartedService();
			if (in == null) break;
			String klasse = in.getComponent().getClassName();
			if (klasse.equals(MbIntentService.class.getName())) {
				Robolectric.buildIntentService(MbIntentService.class, in).create().get().onHandleIntent(in);
			} else if (klasse.equals(MbOpdateringsservice.class.getName())) {
				Robolectric.buildService(MbOpdateringsservice.class, in).create().startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
