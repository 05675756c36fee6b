/*
 * Drives the tools screens against the server replacement after a login and checks the carried,
 * nearby and all lists, the category grid and the text filter. Pick up and set down go through a
 * row's menu. Then kørBaggrund sends the queued commands, so the server's tools rows can be read
 * back with bæresAf. The private helpers read list and grid texts the way the adapters build them,
 * so checks do not depend on layout.
 */
package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgavelisteAkt;
import dk.garsavio.akt.VisFragmentAkt;
import dk.garsavio.akt.tools.UdstyrlisteAkt;
import dk.garsavio.akt.tools.UdstyrslisteFrag;
import dk.garsavio.db.Tools;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** Tools (udstyr): the tabs of UdstyrlisteAkt, its settings, the category grid, the all-tools lists and the row menu's pick up and set down. */
@RunWith(RobolectricTestRunner.class)
public class UdstyrTest {

	@Before
	public void start() throws Exception {
		// start must come before logInd, because logInd needs the server replacement that start
		// points the app's autoconfig setting at.
		Telefon.start();
		// The login runs the daily update and the sync, which fill the local tools table that
		// every list here reads.
		Telefon.logInd("1234-5678");
	}

	@After
	public void stop() {
		Telefon.stop();
	}

	/** The names a tab lists, in order. */
	private static String navne(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Each name ends with ";", so an empty list gives "" and two tools give, for example,
		// "Boremaskine;Lækagesøger;".
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			sb.append(((TextView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.TvToolName)).getText()).append(";");
		}
		return sb.toString();
	}

	/** Taps row pos and picks the item tekst from the menu it opens. */
	private static void vælg(ListView lv, int pos, int tekst) {
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		// The row tap is expected to open an AlertDialog menu, so the newest dialog is taken to be
		// that menu.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Items are matched by their shown text, not by position. If several items share the
			// text, each of them is clicked.
			if (menu.getListView().getAdapter().getItem(i).toString().equals(lv.getContext().getString(tekst))) shadowOf(menu).clickOnItem(i);
		}
		// Pick up and set down only queue commands, so the background run is needed before the
		// server rows or the lists show the change.
		Telefon.kørBaggrund();
	}

	private static Object bæresAf(long toolid) {
		// equals compares against a boxed Long, so a row matches only if its id is stored as a
		// Long. The method returns null when no row matches. In these tests 1L means user 1
		// carries the tool and 0L means it is set down.
		for (Map<String, Object> t : Telefon.server.rows("tools")) if (t.get("id").equals(toolid)) return t.get("carrier_userid");
		return null;
	}

	/** At customer 1: picking up a nearby tool moves it to "bærer på", setting it down moves it back. */
	@Test
	public void samlOpOgSætNed() {
		// This places the phone at the position the tests use for customer 1, which decides what
		// the nearby tab shows.
		CheckinTest.sted(55.6787, 12.5917, 0);
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		UdstyrlisteAkt u = Robolectric.buildActivity(UdstyrlisteAkt.class, Telefon.trykFlise(hjem, R.string.udstyr)).setup().get();
		Telefon.kørBaggrund();
		OpgavelisteAkt.VariabelFaneAdapter faner = (OpgavelisteAkt.VariabelFaneAdapter) ((ViewPager) u.findViewById(R.id.pager)).getAdapter();
		assertEquals(u.getString(R.string.i_nærheden), faner.getPageTitle(1));
		ListView bærer = (ListView) faner.getItem(0).getView().findViewById(R.id.listView);
		ListView nær = (ListView) faner.getItem(1).getView().findViewById(R.id.listView);
		assertEquals("Boremaskine;L\u00e6kages\u00f8ger;", navne(bærer));
		assertEquals("Energim\u00e5ler;Stige 4 m;", navne(nær));

		// Row 1 of the nearby tab is "Stige 4 m", which is tool 2 on the server. It is appended to
		// the carried list after the two tools already carried.
		vælg(nær, 1, R.string.saml_op);
		assertEquals("Du b\u00e6rer nu Stige 4 m", ShadowToast.getTextOfLatestToast());
		assertEquals(1L, bæresAf(2));
		assertEquals("Boremaskine;L\u00e6kages\u00f8ger;Stige 4 m;", navne(bærer));
		assertEquals("Energim\u00e5ler;", navne(nær));

		// After the pickup, "Stige 4 m" is the third carried row, at position 2.
		vælg(bærer, 2, R.string.sæt_ned);
		assertEquals(0L, bæresAf(2));
		assertEquals("Boremaskine;L\u00e6kages\u00f8ger;", navne(bærer));
		assertEquals("Energim\u00e5ler;Stige 4 m;", navne(nær));
	}

	/** From the "alle" tab of a user without ToolsManualPickup, while other tools are carried: the long-pressed tool is picked up and set down. */
	@Test
	public void samlOpOgSætNedFraAlle() throws Exception {
		JSONArray f = App.senesteKonfkommandosvar.get(Commands.GetMobileAppSettings).getJSONArray("functions");
		// The loop walks backwards, so a removal does not shift the indexes still to be checked.
		// The tests read the cached configuration reply, so editing it changes what the tools
		// screen offers.
		for (int i = f.length() - 1; i >= 0; i--) if ("ToolsManualPickup".equals(f.getString(i))) f.remove(i);
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		UdstyrlisteAkt u = Robolectric.buildActivity(UdstyrlisteAkt.class, Telefon.trykFlise(hjem, R.string.udstyr)).setup().get();
		Telefon.kørBaggrund();
		assertEquals(u.getString(R.string.alle), ((ViewPager) u.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		ListView alle = (ListView) VirksomhederTest.fane(u, 1).getView().findViewById(R.id.listView);
		// The list scrolls to position 5 and the main looper settles before the tap on that row.
		alle.setSelection(5);
		Telefon.kørBaggrund();

		vælg(alle, 5, R.string.saml_op); // Trykmåler
		assertEquals(1L, bæresAf(3));
		vælg(alle, 5, R.string.sæt_ned);
		assertEquals(0L, bæresAf(3));
		// Tool 1 was carried before and must still be carried, so setting down tool 3 touches only
		// that tool.
		assertEquals(1L, bæresAf(1));
	}

	/** The grid's texts, in order. */
	private static String felter(GridView g) {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < g.getAdapter().getCount(); p++) sb.append(Telefon.tekst(g.getAdapter().getView(p, null, g), R.id.grid_entry_text)).append(";");
		return sb.toString();
	}

	/** A ticked and cancelled settings dialog saves nothing on a later OK; in category mode a refreshed carried list shows each class's groups, a group name shared by two classes under each. */
	@Test
	public void kategorier() throws Exception {
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		UdstyrlisteAkt u = Robolectric.buildActivity(UdstyrlisteAkt.class, Telefon.trykFlise(hjem, R.string.udstyr)).setup().get();
		shadowOf(u).clickMenuItem(R.id.MiSettings);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// The first item is ticked and then cancelled. The OK with no tick that follows must leave
		// isCategorize false, which shows the cancel dropped the tick.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Telefon.kørBaggrund();
		shadowOf(u).clickMenuItem(R.id.MiSettings);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		assertFalse(App.prefs.getBoolean("isCategorize", false));

		shadowOf(u).clickMenuItem(R.id.MiSettings);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		// Saving in category mode starts UdstyrlisteAkt again, and that screen is built here in
		// place of the old one.
		u = Robolectric.buildActivity(UdstyrlisteAkt.class, shadowOf(u).getNextStartedActivity()).setup().get();
		GridView bærer = (GridView) VirksomhederTest.fane(u, 0).getView().findViewById(R.id.GvClassTools);
		assertEquals("Elv\u00e6rkt\u00f8j;M\u00e5leudstyr;", felter(bærer));
		JSONObject svar = App.senesteKonfkommandosvar.get(Commands.GetMyTools);
		for (int i = 0; i < svar.getJSONArray("tools").length(); i++) svar.getJSONArray("tools").getJSONObject(i).put("group", "Boremaskiner");
		// Every tool in the cached GetMyTools reply gets the group "Boremaskiner". The fake
		// completion then makes the carried tab refresh from that reply.
		Commands.GetMyTools.notifyCommandCompletedFake(svar);
		bærer.performItemClick(null, 1, 1);
		// After tapping the second class, the grid shows a ".." cell followed by the shared group
		// name.
		assertEquals("..;Boremaskiner;", felter(bærer));
	}

	/** The list in all mode shows every tool and picks up one not carried; the Alle list of a class and group finds its tool by part of the name. */
	@Test
	public void alleUdstyr() throws Exception {
		// With P_alle set, the list shows every tool in name order, whoever carries it.
		Intent in = new Intent(App.ctx, VisFragmentAkt.class).putExtra("klasse", UdstyrslisteFrag.class.getName()).putExtra(UdstyrslisteFrag.P_alle, "1");
		ListView alle = (ListView) Robolectric.buildActivity(VisFragmentAkt.class, in).setup().get().findViewById(R.id.listView);
		assertEquals("Boremaskine;Energim\u00e5ler;L\u00e6kages\u00f8ger;Skruetr\u00e6kkers\u00e6t;Stige 4 m;Trykm\u00e5ler;V\u00e6rkt\u00f8jskasse;", navne(alle));
		alle.setSelection(5);
		Telefon.kørBaggrund();
		vælg(alle, 5, R.string.saml_op); // Trykmåler
		assertEquals(1L, bæresAf(3));

		in = new Intent(App.ctx, UdstyrlisteAkt.class).putExtra(UdstyrlisteAkt.TOOL_LOAD, UdstyrlisteAkt.TOOL_Alle)
				.putExtra(Tools.classTool.name(), "M\u00e5leudstyr").putExtra(Tools.group.name(), "L\u00e6kage");
		UdstyrlisteAkt u = Robolectric.buildActivity(UdstyrlisteAkt.class, in).setup().get();
		CursorAdapter a = (CursorAdapter) ((ListView) VirksomhederTest.fane(u, 0).getView().findViewById(R.id.listView)).getAdapter();
		Cursor før = a.getCursor();
		((EditText) u.findViewById(R.id.filter)).setText("s\u00f8ger");
		// Typing in the filter does not swap the adapter's cursor at once. The loop polls for up
		// to 100 × 20 ms = 2 s, idling the main looper each time, until the cursor changes.
		for (int i = 0; i < 100 && a.getCursor() == før; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Within the Måleudstyr class and the Lækage group, only one tool has "søger" in its name.
		assertEquals(1, a.getCount());
	}
}
