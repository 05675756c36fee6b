package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.client.android.CaptureActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.VisFragmentAkt;
import syvetec.Garsavio.R;

/** The product catalogue (varer) and product use on a task (vareforbrug). */
@RunWith(RobolectricTestRunner.class)
public class VarerTest {

	private final List<ActivityController<?>> skærme = new ArrayList<>();

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		// skærmene lukkes, så deres lyttere ikke hænger ved i de næste tests
		for (ActivityController<?> c : skærme) c.pause().stop().destroy();
		Telefon.stop();
	}

	/** The "varer" tile lists the catalogue; the search finds on product number and on title whatever the case of æ/ø/å. */
	@Test
	public void varekatalogSøger() {
		HjemAkt hjem = start(HjemAkt.class, null);
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			if (Telefon.tekst(grid.getAdapter().getView(i, null, grid), R.id.grid_entry_text).equals(hjem.getString(R.string.varer))) {
				grid.performItemClick(null, i, i);
			}
		}
		Activity akt = start(VisFragmentAkt.class, shadowOf(hjem).getNextStartedActivity());
		ListView liste = (ListView) akt.findViewById(R.id.listView);
		assertEquals(6, liste.getCount());
		søg(akt, "RØR", liste);
		assertEquals("Rørbøjning ø22", Telefon.tekst(række(liste, 0), R.id.linetext));
		assertEquals(App.nf.format(24.75), Telefon.tekst(række(liste, 0), R.id.unitprice));
		søg(akt, "k-2", liste);
		assertEquals("K-200", Telefon.tekst(række(liste, 0), R.id.productnumber));
	}

	/** Product use picked from the catalogue: a placeholder row with a spinner, then the stored row after the sync. */
	@Test
	public void vareforbrugFraKataloget() {
		FragmentActivity akt = opgave(1);
		shadowOf(akt).clickMenuItem(R.id.ny);
		DialogFragment ny = dialog(akt);
		((EditText) ny.getView().findViewById(R.id.productnumber)).setText("K-200");
		ny.getView().findViewById(R.id.varekatalog).performClick();
		ListView katalog = (ListView) dialog(akt).getView().findViewById(R.id.listView);
		vent(() -> katalog.getCount() == 1);
		katalog.performItemClick(null, 0, 0);
		((EditText) ny.getView().findViewById(R.id.count)).setText("1");
		ny.getView().findViewById(R.id.gem).performClick();
		ListView liste = vareforbrugsliste(akt);
		assertEquals(0, liste.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, række(liste, 0).findViewById(R.id.progressBar).getVisibility());

		Telefon.kørBaggrund();
		Map<String, Object> r = Telefon.server.rows("productuse").get(2);
		assertEquals("K-200 Kompressor 2 kW 1 289900 1",
				r.get("productnumber") + " " + r.get("linetext") + " " + r.get("count") + " " + r.get("unitprice") + " " + r.get("todoid"));
		assertEquals(3, liste.getCount());
		assertEquals(3, liste.getItemIdAtPosition(2));
		assertEquals(View.INVISIBLE, række(liste, 2).findViewById(R.id.progressBar).getVisibility());
	}

	/** A scanned barcode fills in its product; an unknown one finds none and leaves save off. */
	@Test
	public void vareforbrugFraStregkode() {
		FragmentActivity akt = opgave(6);
		DialogFragment ny = skan(akt, "4000000000000");
		assertEquals("4000000000000", Telefon.tekst(ny.getView(), R.id.productnumber));
		assertEquals("", Telefon.tekst(ny.getView(), R.id.linetext));
		assertFalse(ny.getView().findViewById(R.id.gem).isEnabled());
		ny.dismiss();

		ny = skan(akt, "5701234567922");
		assertEquals("Kølemiddel, 1 kg", Telefon.tekst(ny.getView(), R.id.linetext));
		((EditText) ny.getView().findViewById(R.id.count)).setText("2");
		ny.getView().findViewById(R.id.gem).performClick();
		Telefon.kørBaggrund();
		Map<String, Object> r = Telefon.server.rows("productuse").get(2);
		assertEquals("KM-134 2 45000 6", r.get("productnumber") + " " + r.get("count") + " " + r.get("unitprice") + " " + r.get("todoid"));
		assertEquals(1, vareforbrugsliste(akt).getCount());
	}

	/** A row is deleted through its context menu; a locked row offers neither edit nor delete. */
	@Test
	public void sletVareforbrug() {
		ListView liste = vareforbrugsliste(opgave(1));
		AlertDialog menu = kontekstmenu(liste, 2);
		assertEquals(1, menu.getListView().getCount());
		menu.dismiss();
		menu = kontekstmenu(liste, 1);
		assertEquals(3, menu.getListView().getCount());
		menu.getListView().performItemClick(null, 2, 0); // slet
		idle();
		assertEquals(1, liste.getCount());
		Telefon.kørBaggrund();
		assertEquals(1L, Telefon.server.rows("productuse").get(0).get("isdeleted"));
		assertEquals(1, liste.getCount());
	}

	/** A row without a product number leaves the next row's shown in its recycled view; a new entry's number may be typed last. */
	@Test
	public void vareforbrugUdenOgMedVarenummer() {
		App.db.execSQL("UPDATE productuse SET productnumber='' WHERE _id=1");
		FragmentActivity akt = opgave(1);
		ListView liste = vareforbrugsliste(akt);
		View genbrugt = liste.getAdapter().getView(1, liste.getAdapter().getView(0, null, liste), liste);
		assertEquals(View.VISIBLE, ((View) genbrugt.findViewById(R.id.productnumberTekst).getParent()).getVisibility());

		shadowOf(akt).clickMenuItem(R.id.ny);
		View ny = dialog(akt).getView();
		((EditText) ny.findViewById(R.id.linetext)).setText("Slange");
		((EditText) ny.findViewById(R.id.count)).setText("1");
		((EditText) ny.findViewById(R.id.unitprice)).setText("12,50");
		((EditText) ny.findViewById(R.id.productnumber)).setText("S-1");
		assertTrue(ny.findViewById(R.id.gem).isEnabled());
	}

	private <T extends Activity> T start(Class<T> klasse, Intent in) {
		ActivityController<T> c = Robolectric.buildActivity(klasse, in).setup();
		skærme.add(c);
		idle();
		return c.get();
	}

	/** The task's screen with its vareforbrug tab shown, as the task list opens it */
	private FragmentActivity opgave(int id) {
		FragmentActivity akt = start(OpgaveAkt.class, new Intent(App.ctx, OpgaveAkt.class).putExtra("_id", id));
		((ViewPager) akt.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		return akt;
	}

	private static ListView vareforbrugsliste(FragmentActivity akt) {
		idle();
		return (ListView) akt.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
				.getView().findViewById(R.id.listView);
	}

	private static DialogFragment dialog(FragmentActivity akt) {
		idle();
		return (DialogFragment) akt.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Menu "skan QR kode", the code typed into the scanner stand-in and OK pressed */
	private DialogFragment skan(FragmentActivity akt, String kode) {
		shadowOf(akt).clickMenuItem(R.id.qRCode);
		Intent in = shadowOf(akt).getNextStartedActivity();
		CaptureActivity skanner = start(CaptureActivity.class, in);
		ViewGroup rod = (ViewGroup) ((ViewGroup) skanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) rod.getChildAt(0)).setText(kode);
		rod.getChildAt(1).performClick();
		shadowOf(akt).receiveResult(in, shadowOf(skanner).getResultCode(), shadowOf(skanner).getResultIntent());
		return dialog(akt);
	}

	/** Taps the row whose _id is id, which opens its context menu */
	private static AlertDialog kontekstmenu(ListView liste, long id) {
		liste.measure(0, 0);
		liste.layout(0, 0, 480, 800);
		for (int i = 0; i < liste.getCount(); i++) {
			if (liste.getItemIdAtPosition(i) == id) liste.performItemClick(liste.getChildAt(i), i, id);
		}
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types in the search field; the list filters on a background thread */
	private static void søg(Activity akt, String tekst, ListView liste) {
		((EditText) akt.findViewById(R.id.filter)).setText(tekst);
		vent(() -> liste.getCount() == 1);
	}

	private static void vent(BooleanSupplier b) {
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
		assertTrue(b.getAsBoolean());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static View række(ListView liste, int i) {
		return liste.getAdapter().getView(i, null, liste);
	}

}
