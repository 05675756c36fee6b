package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.ProduktionsplanAkt;
import dk.garsavio.akt.TimeseddelAkt;
import dk.garsavio.akt.TimeseddelVisRegistreringFrag;
import dk.garsavio.akt.VisFragmentAkt;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** Timesheet (TimeseddelAkt) and production plan (ProduktionsplanAkt), from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TimeseddelTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** Two entries (intern, and a customer from the picker) give the day's total; a deleted one goes; a closed day takes no more. */
	@Test
	public void registrerSletOgLukDagen() {
		Telefon.logInd("1234-5678");
		TimeseddelAkt akt = åbnFlise(R.string.timeseddel);
		Telefon.kørBaggrund();
		View dag = side(akt).getView();

		FragmentActivity opret = ny(akt, 2); // intern: Møde, the picker's 1:00
		opret.findViewById(R.id.overskrift).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		opret.findViewById(R.id.gem).performClick();
		Telefon.kørBaggrund();

		opret = ny(akt, 0); // kunde, 0:30 in the Service work area
		opret.findViewById(R.id.overskrift).performClick();
		vælg(opret, 0);
		((TimePicker) opret.findViewById(R.id.timePicker)).setCurrentHour(0);
		((TimePicker) opret.findViewById(R.id.timePicker)).setCurrentMinute(30);
		((Spinner) opret.findViewById(R.id.arbejdsområde)).setSelection(1);
		opret.findViewById(R.id.gem).performClick();
		Telefon.kørBaggrund();

		ListView lv = (ListView) dag.findViewById(R.id.listView);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("1:30", Telefon.tekst(dag, R.id.samlet_tid));
		List<Map<String, Object>> rækker = Telefon.server.rows("registrations");
		Map<String, Object> kunde = rækker.get(rækker.size() - 1);
		assertEquals("3 1", kunde.get("customerid") + " " + kunde.get("workareaid"));

		lv.performItemClick(null, 0, 0); // view the entry and delete it
		FragmentActivity vis = åbn(akt);
		assertEquals("Møde", Telefon.tekst(vis.getWindow().getDecorView(), R.id.overskrift));
		shadowOf(vis).clickMenuItem(R.id.slet);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("0:30", Telefon.tekst(dag, R.id.samlet_tid));

		assertTrue(shadowOf(akt).getOptionsMenu().findItem(R.id.ny).isVisible());
		shadowOf(akt).clickMenuItem(R.id.luk);
		Telefon.kørBaggrund();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		assertEquals(View.VISIBLE, dag.findViewById(R.id.lukket).getVisibility());
		assertFalse(shadowOf(akt).getOptionsMenu().findItem(R.id.ny).isVisible());
	}

	/** With Registration_Clock the entry is timed from start and end, and shown with both. */
	@Test
	public void medUrTidFraStartOgSlut() {
		Telefon.logInd("2345-6789");
		TimeseddelAkt akt = åbnFlise(R.string.timeseddel);
		Telefon.kørBaggrund();
		FragmentActivity opret = ny(akt, 1); // NoCustomerRegistration: opgave, intern
		opret.findViewById(R.id.overskrift).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		sætTid(opret, R.id.BtStart, 8, 0);
		sætTid(opret, R.id.BtEnd, 9, 15);
		opret.findViewById(R.id.gem).performClick();
		Telefon.kørBaggrund();

		assertEquals("1:15", Telefon.tekst(side(akt).getView(), R.id.samlet_tid));
		((ListView) side(akt).getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		assertEquals("08:00 - 09:15", Telefon.tekst(åbn(akt).getWindow().getDecorView(), R.id.TvTimeStartEnd));
	}

	/** An entry without a start time still shows its text, duration and stars. */
	@Test
	public void registreringUdenStarttid() throws Exception {
		Telefon.logInd("1234-5678");
		JSONObject dag = new JSONObject().put("isopen", 1).put("registrationentries", new JSONArray().put(new JSONObject().put("id", 9)
				.put("date", "2024-05-02").put("registrationtext", "Møde").put("minutes", 45).put("workareaid", 0)
				.put("star1", 0).put("star2", 1).put("star3", 0).put("star4", 0)));
		View vis = byg(new Intent(App.ctx, VisFragmentAkt.class).putExtra("klasse", TimeseddelVisRegistreringFrag.class.getName())
				.putExtra("json", dag.toString()).putExtra("position", 0)).getWindow().getDecorView();
		assertEquals("Møde 0:45", Telefon.tekst(vis, R.id.overskrift) + " " + Telefon.tekst(vis, R.id.tidsforbrug));
		assertEquals(View.GONE, vis.findViewById(R.id.star1).getVisibility());
	}

	/**
	 * Configuration replies without the internals (as a reset leaves them until the daily update)
	 * or with an unreadable work area: the open intern form offers nothing to pick, the menu no
	 * intern entry, and a customer entry is sent without a work area.
	 */
	@Test
	public void konfigurationssvarUdenLister() throws Exception {
		Telefon.logInd("1234-5678");
		TimeseddelAkt akt = åbnFlise(R.string.timeseddel);
		Telefon.kørBaggrund();
		FragmentActivity intern = ny(akt, 2);
		App.senesteKonfkommandosvar.put(Commands.GetInternalRegistrations, new JSONObject());
		App.senesteKonfkommandosvar.put(Commands.GetWorkareas, new JSONObject("{\"workareas\":[{\"id\":1}]}"));
		intern.findViewById(R.id.overskrift).performClick();
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		FragmentActivity opret = ny(akt, 0);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // kunde, opgave
		opret.findViewById(R.id.overskrift).performClick();
		vælg(opret, 0);
		opret.findViewById(R.id.gem).performClick();
		Telefon.kørBaggrund();
		List<Map<String, Object>> rækker = Telefon.server.rows("registrations");
		Map<String, Object> kunde = rækker.get(rækker.size() - 1);
		assertEquals("3 0", kunde.get("customerid") + " " + kunde.get("workareaid"));
	}

	/** A task planned for a date shows on that date's page of the production plan, and opens. */
	@Test
	public void planlagtOpgaveIProduktionsplanen() throws Exception {
		Telefon.logInd("1234-5678");
		Calendar om2dage = Calendar.getInstance();
		om2dage.add(Calendar.DAY_OF_MONTH, 2);
		Commands.queue.send(Commands.PlanTodo, new JSONObject().put("todoid", 2).put("date", MessageUtils.dateFormat.format(om2dage.getTime()))
				.put("time", "10:00").put("destination", 1).put("duration", 45));
		Telefon.kørBaggrund();

		ProduktionsplanAkt akt = åbnFlise(R.string.produktionsplan);
		shadowOf(akt).clickMenuItem(R.id.vælg_dato);
		Telefon.kørBaggrund();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(om2dage.get(Calendar.YEAR), om2dage.get(Calendar.MONTH), om2dage.get(Calendar.DAY_OF_MONTH));
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();

		View side = side(akt).getView();
		ListView lv = (ListView) side.findViewById(R.id.listView);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("0:45", Telefon.tekst(side, R.id.samlet_tid));
		assertEquals("Udskift kompressor", Telefon.tekst(lv.getAdapter().getView(0, null, lv), R.id.overskrift));
		lv.performItemClick(null, 0, 0);
		Intent opgave = shadowOf(akt).getNextStartedActivity();
		assertEquals(OpgaveAkt.class.getName(), opgave.getComponent().getClassName());
		assertEquals(2, opgave.getIntExtra("_id", 0));
	}

	// ------------------------------------------------------------ as the user moves

	/** Taps the home tile with that text and opens the screen it starts. */
	static <T extends Activity> T åbnFlise(int tekst) {
		return byg(Telefon.trykFlise(Robolectric.buildActivity(HjemAkt.class).setup().get(), tekst));
	}

	/** Opens the screen that fra started last. */
	static <T extends Activity> T åbn(Activity fra) {
		return byg(shadowOf(fra).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T byg(Intent in) {
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(in.getComponent().getClassName()), in).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks the row in the list screen that fra started for a result, and hands the result back. */
	@SuppressWarnings("unchecked")
	static void vælg(Activity fra, int række) {
		Intent in = shadowOf(fra).getNextStartedActivity();
		try {
			ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(in.getComponent().getClassName()), in);
			shadowOf(c.get()).setCallingActivity(fra.getComponentName());
			Activity liste = c.setup().get();
			((ListView) liste.findViewById(R.id.listView)).performItemClick(null, række, række);
			assertTrue(liste.isFinishing());
			shadowOf(fra).receiveResult(in, shadowOf(liste).getResultCode(), shadowOf(liste).getResultIntent());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The page shown in the day pager. */
	private static Fragment side(TimeseddelAkt akt) {
		int nr = ((ViewPager) akt.findViewById(R.id.pager)).getCurrentItem();
		return akt.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + nr);
	}

	/** Menu "ny" on the day shown, then the kind of entry, opens the entry form. */
	private static FragmentActivity ny(TimeseddelAkt akt, int valg) {
		shadowOf(akt).clickMenuItem(R.id.ny);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(valg);
		return åbn(akt);
	}

	private static void sætTid(Activity akt, int knap, int time, int minut) {
		akt.findViewById(knap).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(time, minut);
		d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
	}
}
