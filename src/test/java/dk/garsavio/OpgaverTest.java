package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.OpgaveNyFraSkabelonAkt;
import dk.garsavio.akt.OpgaveNyRedigerAkt;
import dk.garsavio.akt.OpgaveNyVaelgEvtSkabelonAkt;
import dk.garsavio.akt.OpgaveStatusListeAkt;
import dk.garsavio.akt.OpgavelisteAkt;
import dk.garsavio.akt.OpgaveplanningAkt;
import dk.garsavio.akt.VirksomhedslisteAkt;
import dk.garsavio.akt.VisFragmentAkt;
import syvetec.Garsavio.R;

/** Opgaver: opret (tom og fra skabelon), skift status, planlæg og luk, gennem skærmene mod serveren. */
@RunWith(RobolectricTestRunner.class)
public class OpgaverTest {

	@Before
	public void før() throws Exception {
		// Login is left to each test, since opretTomOpgave uses a different code from the others.
		Telefon.start();
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** Uden titel kan der ikke gemmes og uden virksomhed afvises det; med begge oprettes opgaven og åbnes (brugeren har ikke TodoPhoto). */
	@Test
	public void opretTomOpgave() throws Exception {
		Telefon.logInd("2345-6789");
		// Choice 0 in the template dialog is the empty task, which opens the edit screen.
		OpgaveNyRedigerAkt red = ny(0, OpgaveNyRedigerAkt.class);
		View gem = red.findViewById(R.id.gem);
		assertTrue(gem.isShown());
		// The save button shows but stays disabled until a title is typed.
		assertFalse(gem.isEnabled());
		((TextView) red.findViewById(R.id.titel)).setText("Ny opgave");
		gem.performClick();
		Telefon.kørBaggrund();
		assertEquals("Du skal angive en virksomhed", ShadowToast.getTextOfLatestToast());
		// With a title but no company, save is refused by toast and no CreateUpdateTodo reaches
		// the server; sendt counts them among what the server received.
		assertEquals(0, sendt("CreateUpdateTodo"));

		// The picked company's name is what the server must store as customertext.
		String kunde = vælgKunde(red, 0);
		gem.performClick();
		Telefon.kørBaggrund();
		Intent in = shadowOf(red).getNextStartedActivity();
		// The created task's screen is started with its id under "_id", which finds its server
		// row.
		Map<String, Object> r = opgave(in.getIntExtra("_id", 0));
		assertEquals("Ny opgave", r.get("title"));
		assertEquals(kunde, r.get("customertext"));
		assertEquals("Ny opgave", titel(byg(OpgaveAkt.class, in)));
	}

	/** En opgave fra skabelonen med lukkeskema oprettes og åbnes; den lukkes med skemaets svar. */
	@Test
	public void opretFraSkabelonOgLukMedSkema() throws Exception {
		Telefon.logInd("1234-5678");
		// Choice 1 is the template whose task gets closing form 2.
		OpgaveNyFraSkabelonAkt sk = ny(1, OpgaveNyFraSkabelonAkt.class);
		((TextView) sk.findViewById(R.id.titel)).setText("Eftersyn hos bageren");
		String kunde = vælgKunde(sk, 1);
		sk.findViewById(R.id.opret).performClick();
		Telefon.kørBaggrund();
		Intent in = shadowOf(sk).getNextStartedActivity();
		int id = in.getIntExtra("_id", 0);
		Map<String, Object> r = opgave(id);
		assertEquals("Eftersyn hos bageren", r.get("title"));
		assertEquals(kunde, r.get("customertext"));
		// Compared as text, so the value's JSON type doesn't matter.
		assertEquals("2", r.get("qfonclose").toString());
		// svarets liste gemmes lokalt som synkroniseringen gemmer den
		assertEquals("1,2,3", lokal(id, "checkpoints"));
		OpgaveAkt opg = byg(OpgaveAkt.class, in);
		assertEquals("Eftersyn hos bageren", titel(opg));

		opg.findViewById(R.id.lukOpgave).performClick();
		// Closing a task that has a form opens the form screen for a result first.
		IntentForResult skema = shadowOf(opg).getNextStartedActivityForResult();
		VisFragmentAkt spm = byg(VisFragmentAkt.class, skema.intent);
		WebView wv = Telefon.webView(spm.getWindow().getDecorView());
		// The form submits by loading a POSTDATA URL; calling the client's
		// shouldOverrideUrlLoading answers question 1 with "ja", %5B and %5D encoding the
		// brackets.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "POSTDATA?qf%5B1%5D=ja");
		// The form screen's result code and intent go back to the task screen as on a real return.
		shadowOf(opg).receiveResult(skema.intent, shadowOf(spm).getResultCode(), shadowOf(spm).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The closing status dialog appears only after the looper has run the result's work.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Udført"
		Telefon.kørBaggrund();
		assertEquals("1", opgave(id).get("isclosed").toString());
		Map<String, Object> svar = Telefon.server.rows("answers").get(0);
		assertEquals("2", svar.get("qfid"));
		assertEquals("ja", ((Map<?, ?>) svar.get("answers")).get("1"));
		// The answer row carries the form id, the answer keyed by question number, and the task id
		// as objectid.
		assertEquals(String.valueOf(id), svar.get("objectid"));
	}

	/** Adressen er et link til kortet; kun de ikke-lukkende statusser tilbydes; den valgte når serveren og vises på opgaven. */
	@Test
	public void skiftStatus() throws Exception {
		Telefon.logInd("1234-5678");
		OpgaveAkt opg = åbn(2); // status "Ny"
		URLSpan[] kort = ((TextView) opg.findViewById(R.id.address)).getUrls();
		assertTrue(kort.length > 0);
		// The address text holds a URL span built from the task's title, coordinates and street
		// address.
		assertEquals("http://maps.google.com/maps?q=udskift+kompressor@55.6776+12.5683&mrt=yp&xxx=Vestergade 12", kort[0].getURL());
		opg.findViewById(R.id.skiftStatus).performClick();
		IntentForResult status = shadowOf(opg).getNextStartedActivityForResult();
		OpgaveStatusListeAkt sl = byg(OpgaveStatusListeAkt.class, status.intent);
		ListView lv = (ListView) sl.findViewById(R.id.opgavestatuslisteLV);
		// Three statuses are offered to a task whose status is "Ny".
		assertEquals(3, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(1); // "I gang"
		Telefon.kørBaggrund();
		// Picking row 1 sets the server's stateid to 2.
		assertEquals("2", opgave(2).get("stateid").toString());
		// With the result handed back, the task screen shows the new status in its first column.
		shadowOf(opg).receiveResult(status.intent, shadowOf(sl).getResultCode(), null);
		TextView statustekst = (TextView) opg.findViewById(R.id.kolonne1).findViewById(R.id.tekst);
		assertEquals("I gang", statustekst.getText().toString());
	}

	/** Uden destination afvises planen; med destination, dato (valgt hen over en skærmdrejning), tid og varighed når den serveren. */
	@Test
	public void planlæg() throws Exception {
		Telefon.logInd("1234-5678");
		OpgaveAkt opg = åbn(2);
		opg.findViewById(R.id.BtTaskPlanning).performClick();
		ActivityController<OpgaveplanningAkt> k = Robolectric.buildActivity(OpgaveplanningAkt.class, shadowOf(opg).getNextStartedActivity()).setup();
		k.get().findViewById(R.id.BtSetDate).performClick();
		ShadowLooper.idleMainLooper();
		// The date dialog is open when the activity is recreated as on a screen turn; its
		// DialogFragment survives under tag "datePicker", so its OK still sets the date.
		OpgaveplanningAkt pl = k.recreate().get();
		ShadowLooper.idleMainLooper();
		DialogFragment dato = (DialogFragment) pl.getSupportFragmentManager().findFragmentByTag("datePicker");
		((AlertDialog) dato.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Button destination = (Button) pl.findViewById(R.id.BtDestination);
		pl.findViewById(R.id.BtPlan).performClick();
		// Without a destination, BtPlan sets an error on the button and the screen stays open.
		assertNotNull(destination.getError());
		assertFalse(pl.isFinishing());

		destination.performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment liste = (DialogFragment) pl.getSupportFragmentManager().findFragmentByTag("dialog");
		shadowOf((ListView) liste.getDialog().findViewById(R.id.listView)).performItemClick(1); // "Hovedkontoret"
		assertEquals("Hovedkontoret", destination.getText().toString());
		// Hours 2 and minutes 30 reach the server as duration 150, that is 2*60+30 minutes.
		vælgTal(pl, R.id.BtSetHour, 2);
		vælgTal(pl, R.id.BtSetmins, 30);
		pl.findViewById(R.id.BtPlan).performClick();
		Telefon.kørBaggrund();

		Calendar iMorgen = Calendar.getInstance();
		iMorgen.add(Calendar.DATE, 1);
		Map<String, Object> plan = null;
		for (Map<String, Object> p : Telefon.server.rows("plans")) if (p.get("todoid").toString().equals("2")) plan = p;
		// The date dialog's OK was pressed unchanged, so its default day is expected to be
		// tomorrow.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(iMorgen.getTime()), plan.get("date"));
		// No start time was chosen, so 08:00 is the screen's default.
		assertEquals("08:00", plan.get("time"));
		// Destination row 1 is sent as id 1.
		assertEquals("1", plan.get("destination").toString());
		assertEquals("150", plan.get("duration").toString());
	}

	/** En opgave med åbne underopgaver lukkes efter advarslen med den valgte lukkestatus. */
	@Test
	public void lukOpgave() throws Exception {
		Telefon.logInd("1234-5678");
		OpgaveAkt opg = åbn(2);
		opg.findViewById(R.id.lukOpgave).performClick();
		AlertDialog advarsel = ShadowAlertDialog.getLatestAlertDialog();
		// The warning names the open subtask; OK leads on to the closing status list.
		assertTrue(shadowOf(advarsel).getMessage().toString().contains("Bestil reservedele"));
		advarsel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog lukkestatus = ShadowAlertDialog.getLatestAlertDialog();
		// Two closing statuses are offered.
		assertEquals(2, lukkestatus.getListView().getAdapter().getCount());
		shadowOf(lukkestatus).clickOnItem(1); // "Annulleret"
		Telefon.kørBaggrund();
		assertEquals("1", opgave(2).get("isclosed").toString());
		assertEquals("5", opgave(2).get("stateid").toString());
		assertEquals("1", lokal(2, "isclosed"));
		assertTrue(opg.isFinishing());
	}

	// ---------------------------------------------------------------- hjælpere

	static <T extends Activity> T byg(Class<T> k, Intent in) {
		T a = Robolectric.buildActivity(k, in).setup().get();
		// Runs work the activity posted during setup before the caller reads its views.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Hjem → "opgaver" → menuen "ny" → skabelon nr. valg (0 = tom) */
	static <T extends Activity> T ny(int valg, Class<T> k) {
		HjemAkt hjem = byg(HjemAkt.class, null);
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView t = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_entry_text);
			// Clicks every tile whose text equals the opgaver string, as the loop doesn't stop at
			// a match.
			if (t.getText().toString().equals(hjem.getString(R.string.opgaver))) grid.performItemClick(null, i, 0);
		}
		OpgavelisteAkt liste = byg(OpgavelisteAkt.class, shadowOf(hjem).getNextStartedActivity());
		shadowOf(liste).clickMenuItem(R.id.ny);
		Activity vælg = byg(OpgaveNyVaelgEvtSkabelonAkt.class, shadowOf(liste).getNextStartedActivity());
		// The template chooser shows its choices as an AlertDialog; valg is the item clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(valg);
		return byg(k, shadowOf(vælg).getNextStartedActivity());
	}

	/** Vælger række pos i virksomhedslisten, som skærmen åbner for et resultat; giver navnet. */
	static String vælgKunde(Activity a, int pos) {
		a.findViewById(R.id.virksomhedsnavn).performClick();
		IntentForResult ifr = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<VirksomhedslisteAkt> c = Robolectric.buildActivity(VirksomhedslisteAkt.class, ifr.intent);
		// The calling activity is set before setup, so it is present when the list screen's
		// creation runs.
		shadowOf(c.get()).setCallingActivity(a.getComponentName());
		c.setup();
		ShadowLooper.idleMainLooper();
		((ListView) c.get().findViewById(R.id.listView)).performItemClick(null, pos, 0);
		Intent svar = shadowOf(c.get()).getResultIntent();
		shadowOf(a).receiveResult(ifr.intent, Activity.RESULT_OK, svar);
		// The name comes from the list's result intent under "name" and is compared by callers
		// with the server's customertext.
		return svar.getStringExtra("name");
	}

	static void vælgTal(Activity a, int knap, int tal) {
		a.findViewById(knap).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) shadowOf(d).getView()).setValue(tal);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static OpgaveAkt åbn(int id) {
		return byg(OpgaveAkt.class, new Intent(App.ctx, OpgaveAkt.class).putExtra("_id", id));
	}

	static String titel(OpgaveAkt opg) {
		return ((TextView) opg.findViewById(R.id.titel)).getText().toString();
	}

	static Map<String, Object> opgave(int id) {
		// Ids are compared as text since the row's id type can vary; null when no row matches.
		for (Map<String, Object> r : Telefon.server.rows("todos")) if (r.get("id").toString().equals("" + id)) return r;
		return null;
	}

	static String lokal(int id, String kolonne) {
		try (Cursor c = App.db.rawQuery("SELECT " + kolonne + " FROM todos WHERE _id = ?", new String[]{"" + id})) {
			// try-with-resources closes the cursor; null when no task has that _id.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static int sendt(String kommando) {
		int n = 0;
		// Counts every received command whose "command" field equals kommando, repeats included.
		for (Map<String, Object> k : Telefon.server.received()) if (kommando.equals(k.get("command"))) n++;
		return n;
	}

}
