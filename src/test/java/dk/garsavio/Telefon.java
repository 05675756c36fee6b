package dk.garsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.TimeseddelFrag;
import dk.garsavio.akt.tools.UdstyrslisteAlleFrag;
import dk.garsavio.akt.tools.UdstyrslisteFrag;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.NyStedplacering;
import stubserver.Server;
import syvetec.Garsavio.R;

/**
 * Plays the phone's part in the tests: starts the server replacement, points the app's autoconfig
 * setting at it, and runs the services the app starts and the work it posts, as Android would.
 */
public class Telefon {

	public static Server server;

	/** The tool lists' context-menu group counters as a new process has them. */
	private static final Map<Field, Integer> GRUPPEINDEX = new HashMap<>();
	static {
		try {
			for (Class<?> k : new Class<?>[]{UdstyrslisteFrag.class, UdstyrslisteAlleFrag.class}) {
				Field f = k.getDeclaredField("GRUPPEINDEX");
				f.setAccessible(true);
				GRUPPEINDEX.put(f, f.getInt(null));
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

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
	 * client, last position, day cache, developer mode and the tool lists' group counters.
	 */
	private static void rydForrigeTest() throws IllegalAccessException {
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
		for (Map.Entry<Field, Integer> g : GRUPPEINDEX.entrySet()) g.getKey().setInt(null, g.getValue());
	}

	/** Taps the home tile with the text tekst and gives the intent of the screen it started. */
	public static Intent trykFlise(HjemAkt hjem, int tekst) {
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (tekst(grid.getAdapter().getView(i, null, grid), R.id.grid_entry_text).equals(hjem.getString(tekst))) {
				grid.performItemClick(null, i, i);
				return shadowOf(hjem).getNextStartedActivity();
			}
		}
		throw new AssertionError("Ingen flise " + hjem.getString(tekst));
	}

	public static String tekst(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens and closes the options menu twice, as a user may, and counts its items with the id. */
	public static int menupunkter(Activity akt, int id) {
		for (int i = 0; i < 2; i++) {
			akt.openOptionsMenu();
			akt.closeOptionsMenu();
		}
		Menu m = shadowOf(akt).getOptionsMenu();
		int n = 0;
		for (int i = 0; i < m.size(); i++) if (m.getItem(i).getItemId() == id) n++;
		return n;
	}

	/** The WebView in v, or null. */
	public static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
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
