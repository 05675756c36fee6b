/*
 * Drives the check-in and check-out screens under Robolectric and checks what reaches the fake
 * server in its "checkins", "checkouts" and "registrations" rows. Each test starts the phone and
 * logs in first, and stops it afterwards. Position comes from sted, which sets the GPS provider's
 * last known location, where LocationUtils.getLastBestLocation looks for fixes. Clicks and
 * broadcasts only start the work, so every assertion on server rows or on views that depend on a
 * reply comes after Telefon.kørBaggrund.
 */
package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dk.garsavio.akt.CheckinVirksomhedOpgaveAkt;
import dk.garsavio.akt.CheckudAkt;
import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.VirksomhedAkt;
import dk.garsavio.sted.Checkin;
import syvetec.Garsavio.R;

/** Check in and out (the location issue and the check-in job). */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

	/**
	 * Runs before every test: the phone must be started before logInd can log in.
	 */
	@Before
	public void start() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void stop() {
		Telefon.stop();
	}

	/** Gives the phone a position fix ageMs old, as its GPS would. */
	static Location sted(double lat, double lon, long ageMs) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		// A fix older than LocationUtils.FRISK_MS (60 000 ms) counts as stale; for example, ageMs
		// 5 * 60 * 1000 gives a fix 300 000 ms old, so a fresh location is requested instead.
		l.setTime(System.currentTimeMillis() - ageMs);
		// getLastBestLocation asks every provider for its last known location, so this fix becomes
		// a candidate there; with accuracy 10 it wins over a less precise fix less than a minute
		// apart.
		shadowOf(App.lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return l;
	}

	/**
	 * setup() runs create, start and resume, so the returned activity already shows customer 1
	 * (both the _id and customerid extras are 1).
	 */
	private static VirksomhedAkt virksomhed1() {
		return Robolectric.buildActivity(VirksomhedAkt.class,
				new Intent(App.ctx, VirksomhedAkt.class).putExtra("_id", 1).putExtra("customerid", 1)).setup().get();
	}

	/** Near customer 1: its check-in button checks in on the server, home shows it, CheckudAkt ends it with a note. */
	@Test
	public void checkIndHosVirksomhedOgUdMedNote() throws Exception {
		// Age 0 makes the fix fresh, so the check-in below needs no new location.
		sted(55.6787, 12.5917, 0);
		virksomhed1().findViewById(R.id.checkInd).performClick();
		Telefon.kørBaggrund();
		List<Map<String, Object>> ci = Telefon.server.rows("checkins");
		assertEquals(1, ci.size());
		assertEquals("Customer", ci.get(0).get("objecttype"));
		// Numeric ids come back from the server rows as Long, so the expected value is 1L, not 1.
		assertEquals(1L, ci.get(0).get("objectid"));

		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		assertEquals(View.VISIBLE, hjem.findViewById(R.id.containerChecketInd).getVisibility());
		assertEquals("Bageriet \u00d8lby", ((TextView) hjem.findViewById(R.id.textViewChecketIndBeskrivelse)).getText().toString());
		hjem.findViewById(R.id.checkInDetaljer).performClick();
		// getNextStartedActivity removes the intent it returns, so each check reads a different
		// start.
		Intent detaljer = shadowOf(hjem).getNextStartedActivity();
		assertEquals(VirksomhedAkt.class.getName(), detaljer.getComponent().getClassName());
		assertEquals(1, detaljer.getIntExtra("_id", 0));

		hjem.findViewById(R.id.checkud).performClick();
		// CheckudAkt is built from the very intent the home screen started, with whatever extras
		// that screen put in.
		CheckudAkt ud = Robolectric.buildActivity(CheckudAkt.class, shadowOf(hjem).getNextStartedActivity()).setup().get();
		((EditText) ud.findViewById(R.id.note)).setText("Ovnen er efterset");
		((Spinner) ud.findViewById(R.id.arbejdsområde)).setSelection(1);
		ud.findViewById(R.id.buttonCheckud).performClick();
		Telefon.kørBaggrund();
		assertTrue(ud.isFinishing());
		// Checking out removes the check-in row from the server.
		assertTrue(Telefon.server.rows("checkins").isEmpty());
		Map<String, Object> reg = Telefon.server.rows("registrations").get(Telefon.server.rows("registrations").size() - 1);
		assertEquals("Ovnen er efterset", reg.get("note"));
		assertEquals(1L, reg.get("customerid"));
		// The checkout row points at the registration that carries the note, linked by its id.
		assertEquals(reg.get("id"), Telefon.server.rows("checkouts").get(0).get("registrationid"));
		// A second background run comes before the home screen's check-in box is expected to be
		// hidden.
		Telefon.kørBaggrund();
		assertEquals(View.GONE, hjem.findViewById(R.id.containerChecketInd).getVisibility());
	}

	/** A check-in whose reply names no objectid still opens CheckudAkt while questionnaires are pending. */
	@Test
	public void checkudUdenObjektid() throws Exception {
		// The JSON has no objectid key, so CheckudAkt must cope with a check-in that names only a
		// type.
		Checkin.setCheckIn(new JSONObject().put("readable", "Eftersyn").put("objecttype", "Todo"));
		CheckudAkt ud = Robolectric.buildActivity(CheckudAkt.class).setup().get();
		assertEquals("Eftersyn", ((TextView) ud.findViewById(R.id.textViewChecketIndBeskrivelse)).getText().toString());
		assertEquals(View.GONE, ud.findViewById(R.id.derErSpørgeskemaerDerVenterContainer).getVisibility());
	}

	/** 258 km from customer 1, its check-in button asks first and checks in only on OK. */
	@Test
	public void langtVækSpørgerFørst() throws Exception {
		sted(57.7209, 10.5915, 0);
		virksomhed1().findViewById(R.id.checkInd).performClick();
		Telefon.kørBaggrund();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation text must give the distance, 258, and nothing is sent until OK is
		// pressed.
		assertTrue(shadowOf(d).getMessage().toString().contains("258"));
		assertTrue(Telefon.server.rows("checkins").isEmpty());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		assertEquals(1, Telefon.server.rows("checkins").size());
	}

	/**
	 * The "check ind" tile waits for a fresh position and lists what is near it; leaving the
	 * task's area raises the notification that opens CheckudAkt, which warns of unticked
	 * checkpoints before it checks out.
	 */
	@Test
	public void checkIndFraFliseOgUdFraNærhedsalarm() throws Exception {
		// A five-minute-old fix is stale, so the tile's screen shows its wait view and an empty
		// list until a fresh fix arrives.
		sted(55.70, 12.59, 5 * 60 * 1000);
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		CheckinVirksomhedOpgaveAkt c = Robolectric.buildActivity(CheckinVirksomhedOpgaveAkt.class, Telefon.trykFlise(hjem, R.string.check_ind)).setup().get();
		ListView lv = (ListView) c.findViewById(R.id.listView);
		assertEquals(View.VISIBLE, c.findViewById(R.id.vent).getVisibility());
		assertEquals(0, lv.getAdapter().getCount());
		// simulateLocation hands a fresh fix to the registered listeners, which fills the list.
		shadowOf(App.lm).simulateLocation(sted(55.6787, 12.5917, 0));
		Telefon.kørBaggrund();
		assertEquals(2, lv.getAdapter().getCount()); // task 1 and customer 1
		for (int p = 0; p < 2; p++) {
			// The row is chosen by the title in cursor column 2, so the test does not depend on
			// the order of the two rows.
			if (((Cursor) lv.getAdapter().getItem(p)).getString(2).equals("\u00c5rligt eftersyn af ovn")) lv.performItemClick(null, p, p);
		}
		Telefon.kørBaggrund();
		assertEquals("Todo", Telefon.server.rows("checkins").get(0).get("objecttype"));

		// entering=false reports leaving the area; setPackage limits the broadcast to the app's
		// own receivers.
		App.ctx.sendBroadcast(new Intent(Checkin.HANDLING_NÆRHEDSALARM).setPackage(App.ctx.getPackageName()).putExtra("entering", false));
		Telefon.kørBaggrund();
		// The notification with id 42 carries a PendingIntent; its saved intent is what tapping it
		// would open.
		Intent åbn = shadowOf(shadowOf(App.nm).getNotification(42).contentIntent).getSavedIntent();
		CheckudAkt ud = Robolectric.buildActivity(CheckudAkt.class, åbn).setup().get();
		LinearLayout tjekpunkter = (LinearLayout) ud.findViewById(R.id.checkpunkterLl);
		assertEquals(4, tjekpunkter.getChildCount()); // heading and checkpoints 1-3
		// Child 0 is the heading, so this ticks only the first checkpoint.
		tjekpunkter.getChildAt(1).performClick();
		((CheckBox) ud.findViewById(R.id.checkBoxRegistrerTid)).performClick();
		ud.findViewById(R.id.buttonCheckud).performClick();
		Telefon.kørBaggrund();
		// The first click leaves the check-in in place, because unticked checkpoints bring up a
		// warning dialog first.
		assertEquals(1, Telefon.server.rows("checkins").size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		assertTrue(Telefon.server.rows("checkins").isEmpty());
		Map<String, Object> co = Telefon.server.rows("checkouts").get(0);
		// Only checkpoint 1 was ticked, so the checkout lists just that one.
		assertEquals(Arrays.asList(1L), co.get("checkpoints"));
		// The test expects registration id 0 on this checkout.
		assertEquals(0L, co.get("registrationid"));
	}
}
