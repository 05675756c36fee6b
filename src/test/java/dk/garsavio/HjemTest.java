/*
 * Drives the home screen under Robolectric through logging in with a configuration code and
 * through synchronising, then checks App.prefs, the newest notification, the tile grid and replies
 * kept in memory. The static helpers work only through views: klik finds a tile's position by its
 * text through fliser and clicks it, and indtastKode goes from the Konfigurer tile into
 * KonfigurerAkt and presses OK. State carries between steps in App.prefs,
 * App.senesteKonfkommandosvar and the notification manager, so the order of logins and reads
 * within a test matters.
 */
package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.KonfigurerAkt;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** The home screen's jobs: log in with a configuration code, and synchronise. */
@RunWith(RobolectricTestRunner.class)
public class HjemTest {

	/**
	 * Paired with efter, which JUnit runs after every test even when it fails, so each test starts
	 * from a fresh Telefon.start.
	 */
	@Before
	public void før() throws Exception {
		Telefon.start();
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/**
	 * A wrong code is refused; the demo code stores the credentials and command URL, greys and
	 * refuses the blocked tiles during the first download, then shows the tiles of its features.
	 */
	@Test
	public void logInd() throws Exception {
		// setup() takes the activity through create, start and resume, so the grid exists before
		// fliser reads it.
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		// A refused code leaves IS_AUTHENTICATED_KEY false, posts the not-updated text and leaves
		// Konfigurer as the only tile.
		indtastKode(hjem, "99998888");
		assertFalse(App.prefs.getBoolean(Konfiguration.IS_AUTHENTICATED_KEY, false));
		assertEquals(hjem.getString(R.string.bruger_ikke_opdateret), shadowOf(notifikation()).getContentText());
		assertEquals(Arrays.asList("Konfigurer"), fliser(hjem, false));

		List<String> underHentning = new ArrayList<>();
		// Acts only while MbIntentService's waiting flag is set: it records the greyed tiles,
		// tries the Virksomheder tile and records what that started.
		CommandListener l = e -> {
			if (!MbIntentService.venter_på_getCustomersTodosProductsEtcByLastChange) return;
			underHentning.addAll(fliser(hjem, true));
			klik(hjem, "Virksomheder");
			// getNextStartedActivity gives null when nothing was started, so "startet: null" in
			// the expected list shows the greyed tile refused the click.
			underHentning.add("startet: " + shadowOf(hjem).getNextStartedActivity());
		};
		// Added only around this login and removed right after, so later command traffic in the
		// test adds nothing to underHentning.
		Commands.GetTodosByLastChange.listeners.add(l);
		indtastKode(hjem, "12345678");
		Commands.GetTodosByLastChange.listeners.remove(l);
		// Six tiles are greyed while the flag is set; the refused click's toast is checked on the
		// next line.
		assertEquals(Arrays.asList("Check ind", "Virksomheder", "Opgaver", "Varer", "Synkronisér", "Personer", "startet: null"), underHentning);
		assertTrue(ShadowToast.showedToast(hjem.getString(R.string.venter_på_synkronisering_med_serveren)));

		assertTrue(App.prefs.getBoolean(Konfiguration.IS_AUTHENTICATED_KEY, false));
		// The stored command URL must be Telefon.server's, so later commands reach it.
		assertEquals(Telefon.server.commandUrl(), App.prefs.getString(Konfiguration.URL_KEY, ""));
		// Four preferences are joined with spaces so one assertion checks them all.
		assertEquals("demo demo1234 demo-api-1001 1001", App.prefs.getString(Konfiguration.USERNAME_KEY, "") + " " + App.prefs.getString(Konfiguration.PASSWORD_KEY, "")
				+ " " + App.prefs.getString(Konfiguration.API_KEY, "") + " " + App.prefs.getString(Konfiguration.CONTRACT_KEY, ""));
		List<String> funktioner = Arrays.asList("Opkaldslog", "Skan QR-kode", "Check ind", "Mine opkald", "Produktionsplan", "Timeseddel",
				"Virksomheder", "Opgaver", "Varer", "Synkronisér", "Udstyr", "Personer");
		List<String> alle = new ArrayList<>(funktioner);
		alle.add("Konfigurer");
		assertEquals(alle, fliser(hjem, false));

		// The notification opens a new home screen, which also builds the documents and link tiles
		Intent ni = shadowOf(notifikation().contentIntent).getSavedIntent();
		HjemAkt hjem2 = Robolectric.buildActivity(HjemAkt.class, ni).setup().get();
		// Inserted at funktioner.size(), that is index 12, so the three tiles land just before
		// Konfigurer.
		alle.addAll(funktioner.size(), Arrays.asList("Dokumenter", "Håndbog", "Nyheder"));
		assertEquals(alle, fliser(hjem2, false));
		klik(hjem2, "Håndbog");
		Intent link = shadowOf(hjem2).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.example.com/haandbog", link.getAction() + " " + link.getData());
	}

	/** A refused update's notification opens the user page with the stored password whole, though it holds & and #. */
	@Test
	public void brugersideMedAdgangskodensTegn() throws Exception {
		// A valid login stores credentials; the password is then replaced by one with & and #,
		// which split a URL query unless encoded, and a refused second login posts the
		// notification.
		Telefon.logInd("1234-5678");
		App.prefs.edit().putString(Konfiguration.PASSWORD_KEY, "demo&12#34").commit();
		Telefon.logInd("9999-8888");
		Uri side = shadowOf(notifikation().contentIntent).getSavedIntent().getData();
		// getQueryParameter decodes the value, so this matches only if both characters were
		// encoded in the page's URL.
		assertEquals("demo&12#34", side.getQueryParameter("password"));
	}

	/** The "synkroniser" tile runs the daily update, whose replies are remembered in prefs and in memory. */
	@Test
	public void synkroniserHuskerKonfigurationssvar() throws Exception {
		Telefon.logInd("1234-5678");
		// Forget the remembered replies, as a new configuration does
		for (Commands k : App.diverseKommandoerDerSkalHuskes) {
			App.prefs.edit().putString(k.toString(), "{}").commit();
			App.senesteKonfkommandosvar.put(k, new JSONObject());
		}
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		klik(hjem, "Synkronisér");
		Telefon.kørBaggrund();

		// For each once-a-day command the stored reply must equal the one in memory, and only
		// GetCheckIn's reply is still "{}".
		for (Commands k : App.diverseKommandoerDerSkalKøresEnGangIDøgnet) {
			String gemt = App.prefs.getString(k.toString(), "");
			assertEquals(k.toString(), gemt, App.senesteKonfkommandosvar.get(k).toString());
			assertEquals(k.toString(), k == Commands.GetCheckIn, gemt.equals("{}"));
		}
		assertEquals(5, App.senesteKonfkommandosvar.get(Commands.GetGPSConfig).getInt("interval"));
		assertEquals("Installation", App.senesteKonfkommandosvar.get(Commands.GetWorkareas).getJSONArray("workareas").getJSONObject(1).getString("title"));
		assertTrue(App.harFeature("TodoPhoto"));
	}

	/** Clicks the configuration tile, types the code in KonfigurerAkt and presses OK. */
	private static void indtastKode(HjemAkt hjem, String kode) {
		klik(hjem, "Konfigurer");
		KonfigurerAkt akt = Robolectric.buildActivity(KonfigurerAkt.class, shadowOf(hjem).getNextStartedActivity()).setup().get();
		EditText felt = (EditText) akt.findViewById(R.id.editTextConfigCode);
		Button ok = (Button) akt.findViewById(R.id.ok);
		for (char c : kode.toCharArray()) {
			felt.append(String.valueOf(c));
			// Checked after each character: OK is enabled exactly when the field's text is longer
			// than seven characters.
			assertEquals(felt.length() > 7, ok.isEnabled());
		}
		// The field shows the digits as four, a dash, four: "12345678" reads "1234-5678".
		assertEquals(kode.substring(0, 4) + "-" + kode.substring(4), felt.getText().toString());
		ok.performClick();
		Telefon.kørBaggrund();
	}

	private static Notification notifikation() {
		List<Notification> n = shadowOf(App.nm).getAllNotifications();
		// The shadow lists notifications in posting order; with none posted, get(-1) throws
		// IndexOutOfBoundsException.
		return n.get(n.size() - 1);
	}

	/** The tiles' texts, or with kunGrå only those greyed out. */
	private static List<String> fliser(HjemAkt hjem, boolean kunGrå) {
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		List<String> res = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each tile's view is built from the adapter without a convertView, so tiles off
			// screen are read too; a disabled text view counts as greyed.
			TextView t = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_entry_text);
			if (!kunGrå || !t.isEnabled()) res.add(t.getText().toString());
		}
		return res;
	}

	private static void klik(HjemAkt hjem, String tekst) {
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		// The first tile with this text wins, as indexOf returns the first match.
		int p = fliser(hjem, false).indexOf(tekst);
		grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
	}
}
