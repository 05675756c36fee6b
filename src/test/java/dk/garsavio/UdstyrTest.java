package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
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

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgavelisteAkt;
import dk.garsavio.akt.tools.UdstyrlisteAkt;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** Tools (udstyr): the tabs of UdstyrlisteAkt and the row menu's pick up and set down. */
@RunWith(RobolectricTestRunner.class)
public class UdstyrTest {

	@Before
	public void start() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void stop() {
		Telefon.stop();
	}

	/** The names a tab lists, in order. */
	private static String navne(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			sb.append(((TextView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.TvToolName)).getText()).append(";");
		}
		return sb.toString();
	}

	/** Taps row pos and picks the item tekst from the menu it opens. */
	private static void vælg(ListView lv, int pos, int tekst) {
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(lv.getContext().getString(tekst))) shadowOf(menu).clickOnItem(i);
		}
		Telefon.kørBaggrund();
	}

	private static Object bæresAf(long toolid) {
		for (Map<String, Object> t : Telefon.server.rows("tools")) if (t.get("id").equals(toolid)) return t.get("carrier_userid");
		return null;
	}

	/** At customer 1: picking up a nearby tool moves it to "bærer på", setting it down moves it back. */
	@Test
	public void samlOpOgSætNed() {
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

		vælg(nær, 1, R.string.saml_op);
		assertEquals("Du b\u00e6rer nu Stige 4 m", ShadowToast.getTextOfLatestToast());
		assertEquals(1L, bæresAf(2));
		assertEquals("Boremaskine;L\u00e6kages\u00f8ger;Stige 4 m;", navne(bærer));
		assertEquals("Energim\u00e5ler;", navne(nær));

		vælg(bærer, 2, R.string.sæt_ned);
		assertEquals(0L, bæresAf(2));
		assertEquals("Boremaskine;L\u00e6kages\u00f8ger;", navne(bærer));
		assertEquals("Energim\u00e5ler;Stige 4 m;", navne(nær));
	}

	/** From the "alle" tab of a user without ToolsManualPickup, while other tools are carried: the long-pressed tool is picked up and set down. */
	@Test
	public void samlOpOgSætNedFraAlle() throws Exception {
		JSONArray f = App.senesteKonfkommandosvar.get(Commands.GetMobileAppSettings).getJSONArray("functions");
		for (int i = f.length() - 1; i >= 0; i--) if ("ToolsManualPickup".equals(f.getString(i))) f.remove(i);
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		UdstyrlisteAkt u = Robolectric.buildActivity(UdstyrlisteAkt.class, Telefon.trykFlise(hjem, R.string.udstyr)).setup().get();
		Telefon.kørBaggrund();
		assertEquals(u.getString(R.string.alle), ((ViewPager) u.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		ListView alle = (ListView) VirksomhederTest.fane(u, 1).getView().findViewById(R.id.listView);
		alle.setSelection(5);
		Telefon.kørBaggrund();

		vælg(alle, 5, R.string.saml_op); // Trykmåler
		assertEquals(1L, bæresAf(3));
		vælg(alle, 5, R.string.sæt_ned);
		assertEquals(0L, bæresAf(3));
		assertEquals(1L, bæresAf(1));
	}
}
