package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;

/** The command queue and the background work: sending, offline retry, the periodic GPS report, app start. */
@RunWith(RobolectricTestRunner.class)
public class BaggrundTest {

	@Before public void start() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After public void stop() {
		Telefon.stop();
	}

	/**
	 * A command sent while online reaches the server, its reply reaches the listener, the queue is emptied,
	 * and with the setting sendLog the log follows.
	 */
	@Test public void sendOnline() throws Exception {
		final List<JSONObject> svar = new ArrayList<JSONObject>();
		CommandListener lytter = new CommandListener() {
			public void commandCompleted(CommandQueue.Element e) { svar.add(e.responseJson); }
		};
		Commands.GetNotes.listeners.add(lytter);
		App.prefsIndstillinger.edit().putBoolean("sendLog", true).commit();
		try {
			Commands.queue.send(Commands.GetNotes, new JSONObject().put("objecttype", "Customer").put("objectid", 1));
			Telefon.kørBaggrund();
		} finally {
			Commands.GetNotes.listeners.remove(lytter);
		}
		assertEquals(1, svar.size());
		assertTrue(svar.get(0).toString(), svar.get(0).has("notes"));
		assertFalse(Commands.queue.hasPending());
		// the log follows the commands
		List<Map<String, Object>> log = Telefon.server.rows("logs");
		assertTrue(log.get(log.size() - 1).get("text").toString().contains("\"command\":\"GetNotes\""));
	}

	/**
	 * Offline, the commands stay queued and the event is re-posted 15 minutes later; when the connection
	 * is back, ConnectivityListener sends them without duplicates, and the later retry sends
	 * nothing again.
	 */
	@Test public void offlineSendesNårForbindelsenErTilbage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) App.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		JSONObject noter = new JSONObject().put("objecttype", "Todo").put("objectid", 1);
		Commands.queue.send(Commands.GetNotes, noter);
		Commands.queue.send(Commands.GetNotes, noter);
		int før = Telefon.server.received().size();
		Telefon.kørBaggrund();

		assertEquals(før, Telefon.server.received().size());
		assertEquals(2, Commands.queue.getAllPending().size());
		ShadowAlarmManager sam = shadowOf((AlarmManager) App.ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm genforsøg = null;
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) if (a.getType() == AlarmManager.RTC) genforsøg = a;
		assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, genforsøg.getTriggerAtMs(), 2000);

		shadowOf(cm).setActiveNetworkInfo(online);
		App.ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Telefon.kørBaggrund();
		assertFalse(Commands.queue.hasPending());
		assertEquals(1, antal(Telefon.server.received().subList(før, Telefon.server.received().size()), "GetNotes"));

		sam.fireAlarm(genforsøg);
		Telefon.kørBaggrund();
		assertEquals(1, antal(Telefon.server.received().subList(før, Telefon.server.received().size()), "GetNotes"));
	}

	/** When the server can't be reached, nothing is deleted from the queue. */
	@Test public void mislykketAfsendelseBeholderKøen() throws Exception {
		App.prefs.edit().putString("url", "http://127.0.0.1:1/api").commit();
		Commands.queue.send(Commands.GetWorkareas, new JSONObject());
		Telefon.kørBaggrund();
		assertEquals(Commands.GetWorkareas, Commands.queue.getAllPending().get(0).cmd);
	}

	/**
	 * The run that GarsavioApplication schedules at the GetGPSConfig interval reports a fresh location as a
	 * GPS fix once the last report is older than 10 minutes, and starts location logging, whose fixes go
	 * to the server too.
	 */
	@Test public void periodiskKørselGemmerGPSPosition() throws Exception {
		// the last report and the last send were 11 minutes ago
		CommandQueue.sidsteRegisterRawGPSLocationTid -= 11 * 60 * 1000;
		MbIntentService.sendAlleKommandoerOgBilleder_tidsstempel -= 11 * 60 * 1000;
		ShadowAlarmManager sam = shadowOf((AlarmManager) App.ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm periodisk = null;
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) if (a.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP) periodisk = a;
		assertEquals(5 * 60 * 1000, periodisk.getIntervalMs());

		shadowOf(App.lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, sted(55.6761, 12.5683));
		sam.fireAlarm(periodisk);
		Telefon.kørBaggrund();
		shadowOf(App.lm).simulateLocation(sted(55.7, 12.6));
		Telefon.kørBaggrund();

		List<Map<String, Object>> fixes = Telefon.server.rows("gpsfixes");
		assertEquals(55.6761, ((Number) fixes.get(fixes.size() - 2).get("latitude")).doubleValue(), 1e-9);
		assertEquals(55.7, ((Number) fixes.get(fixes.size() - 1).get("latitude")).doubleValue(), 1e-9);
	}

	/** At start the daily commands run only when the version changed, and the check-in is restored. */
	@Test public void appStart() throws Exception {
		Checkin.setCheckIn(new JSONObject().put("readable", "Kunde").put(Checkin.KEY_objecttype, Checkin.OBJEKTTYPE_Customer).put(Checkin.KEY_objectid, 1));
		int daglige = antal(Telefon.server.received(), "GetMobileAppSettings");

		genstart();
		assertTrue(Checkin.isCheckedIn());
		assertEquals(daglige, antal(Telefon.server.received(), "GetMobileAppSettings"));

		App.prefs.edit().putString("version", "forrige").commit();
		genstart();
		assertEquals(daglige + 1, antal(Telefon.server.received(), "GetMobileAppSettings"));
	}

	/** Starts the app's process again: memory is lost, prefs and databases stay */
	private static void genstart() {
		App.senesteKonfkommandosvar.clear();
		((GarsavioApplication) RuntimeEnvironment.getApplication()).onCreate();
		Telefon.kørBaggrund();
	}

	private static Location sted(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static int antal(List<Map<String, Object>> kommandoer, String navn) {
		int n = 0;
		for (Map<String, Object> k : kommandoer) if (navn.equals(k.get("command"))) n++;
		return n;
	}
}
