package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.OpgavelisteAkt;
import dk.garsavio.akt.VirksomhedAkt;
import dk.garsavio.akt.VirksomhedOpretRedigerAkt;
import dk.garsavio.akt.VirksomhedslisteAkt;
import dk.garsavio.akt.VisFragmentAkt;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** Customers and persons (A.3, A.13): create a customer, its validation, the person search, "skift position". */
@RunWith(RobolectricTestRunner.class)
public class VirksomhederTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** Taps the home tile with the label, and gives the started screen's intent */
	static Intent trykFlise(int tekst) {
		return Telefon.trykFlise(Robolectric.buildActivity(HjemAkt.class).setup().get(), tekst);
	}

	/** Shows tab i of the screen's pager, and gives its fragment */
	static Fragment fane(Activity akt, int i) {
		ViewPager p = (ViewPager) akt.findViewById(R.id.pager);
		p.setCurrentItem(i, false);
		shadowOf(Looper.getMainLooper()).idle();
		return ((FragmentPagerAdapter) p.getAdapter()).getItem(i);
	}

	/** The texts of the view with the id in each of the list's rows */
	static List<String> rækker(ListView lv, int id) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			res.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return res;
	}

	/** Taps the row with the text, and builds the screen it starts */
	static <T extends Activity> T tryk(ListView lv, int id, String tekst, Class<T> klasse) {
		int i = rækker(lv, id).indexOf(tekst);
		assertTrue(tekst, i >= 0);
		lv.performItemClick(null, i, i);
		return Robolectric.buildActivity(klasse, shadowOf((Activity) lv.getContext()).getNextStartedActivity()).setup().get();
	}

	/** Home → "virksomheder" → the "alle" tab → the customer */
	static VirksomhedAkt åbnKunde(String navn) {
		VirksomhedslisteAkt liste = Robolectric.buildActivity(VirksomhedslisteAkt.class, trykFlise(R.string.virksomheder)).setup().get();
		return tryk((ListView) fane(liste, 0).getView().findViewById(R.id.listView), R.id.TvCustName, navn, VirksomhedAkt.class);
	}

	/** Home → "opgaver", the "mine" tab */
	static ListView mineOpgaver() {
		OpgavelisteAkt liste = Robolectric.buildActivity(OpgavelisteAkt.class, trykFlise(R.string.opgaver)).setup().get();
		return (ListView) fane(liste, 1).getView().findViewById(R.id.listView);
	}

	@Test
	public void opretVirksomhedVisesEfterSynk() {
		VirksomhedslisteAkt liste = Robolectric.buildActivity(VirksomhedslisteAkt.class, trykFlise(R.string.virksomheder)).setup().get();
		assertEquals(1, Telefon.menupunkter(liste, R.id.ny));
		shadowOf(liste).clickMenuItem(R.id.ny);
		VirksomhedOpretRedigerAkt opret = Robolectric.buildActivity(VirksomhedOpretRedigerAkt.class, shadowOf(liste).getNextStartedActivity()).setup().get();
		assertEquals(1, Telefon.menupunkter(opret, R.id.ItSave));
		((EditText) opret.findViewById(R.id.EtNavn)).setText("Tømrer Holm");
		((EditText) opret.findViewById(R.id.EtCity)).setText("Odense");
		shadowOf(opret).clickMenuItem(R.id.ItSave);
		Telefon.kørBaggrund();

		Map<String, Object> ny = Telefon.server.rows("customers").stream().filter(r -> "Tømrer Holm".equals(r.get("name"))).findFirst().get();
		assertEquals("Odense", ny.get("city"));
		VirksomhedAkt kunde = åbnKunde("Tømrer Holm");
		assertEquals("Tømrer Holm", ((TextView) fane(kunde, 0).getView().findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void tomtNavnEllerForkertEmailAfvises() {
		VirksomhedOpretRedigerAkt opret = Robolectric.buildActivity(VirksomhedOpretRedigerAkt.class).setup().get();
		EditText navn = (EditText) opret.findViewById(R.id.EtNavn), email = (EditText) opret.findViewById(R.id.EtEmail);
		email.requestFocus();
		email.setText("tomrer@holm.example"); // typing keeps the focus, though the name is missing
		assertTrue(email.hasFocus());
		shadowOf(opret).clickMenuItem(R.id.ItSave);
		assertEquals(opret.getString(R.string.skalAngiveNavn), navn.getError().toString());

		navn.setText("Tømrer Holm");
		email.setText("tomrer@");
		shadowOf(opret).clickMenuItem(R.id.ItSave);
		assertEquals(opret.getString(R.string.wrongEmail), email.getError().toString());
		assertFalse(opret.isFinishing());
		assertFalse(Commands.queue.hasPending());
	}

	@Test
	public void personsøgningFinderRelateretPerson() throws Exception {
		VisFragmentAkt akt = Robolectric.buildActivity(VisFragmentAkt.class, trykFlise(R.string.personer)).setup().get();
		ListView lv = (ListView) akt.findViewById(R.id.listView);
		// Ole Fisker's only relation has ended
		assertEquals("[Anne Sørensen, Jens Hansen, Karen Bager, Karen Bager]", rækker(lv, R.id.navn).toString());
		// The field shows from 10 persons on; the search runs on the adapter's filter thread
		((EditText) akt.findViewById(R.id.filter)).setText("bag");
		for (int i = 0; i < 100 && lv.getAdapter().getCount() != 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[Karen Bager, Karen Bager]", rækker(lv, R.id.navn).toString());
		VisFragmentAkt person = tryk(lv, R.id.navn, "Karen Bager", VisFragmentAkt.class);
		assertEquals("Karen Bager", ((TextView) person.findViewById(R.id.name)).getText().toString());
		// the email row tapped on a phone with no mail app
		shadowOf(App.ctx).checkActivities(true);
		TextView email = (TextView) ((ViewGroup) person.findViewById(R.id.kolonne2)).getChildAt(0).findViewById(R.id.tekst);
		assertEquals("karen@bageriet.example", email.getText().toString());
		email.performClick();
	}

	/** A customer with a NULL field shows without it; editing a customer that is gone closes the form. */
	@Test
	public void kundeMedNullFeltOgKundeDerErVæk() {
		App.db.execSQL("UPDATE customers SET description=NULL WHERE name='Hansens Auto'");
		View kunde = fane(åbnKunde("Hansens Auto"), 0).getView();
		assertEquals(View.GONE, kunde.findViewById(R.id.beskrivelse).getVisibility());
		VirksomhedOpretRedigerAkt rediger = Robolectric.buildActivity(VirksomhedOpretRedigerAkt.class,
				new Intent(App.ctx, VirksomhedOpretRedigerAkt.class).putExtra("id", 99)).setup().get();
		assertTrue(rediger.isFinishing());
	}

	/** "skift position" while checked in on a task (AllowReposition) moves it, and it stays in the lists; "i nærheden" lists it first, and both tasks at one place */
	@Test
	public void skiftPositionPåOpgave() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.679);
		l.setLongitude(12.592);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(App.lm).simulateLocation(l);
		OpgaveAkt opgave = tryk(mineOpgaver(), R.id.TvTodoTitle, "Årligt eftersyn af ovn", OpgaveAkt.class);
		fane(opgave, 0).getView().findViewById(R.id.checkInd).performClick();
		Telefon.kørBaggrund();

		opgave = tryk(mineOpgaver(), R.id.TvTodoTitle, "Årligt eftersyn af ovn", OpgaveAkt.class);
		View skift = fane(opgave, 0).getView().findViewById(R.id.BtSkiftPosition);
		assertEquals(View.VISIBLE, skift.getVisibility());
		skift.performClick();
		Telefon.kørBaggrund();
		Map<String, Object> række = Telefon.server.rows("todos").get(0);
		assertEquals(55.679, Double.parseDouble("" + række.get("latitude")), 1e-4);
		assertEquals(12.592, Double.parseDouble("" + række.get("longitude")), 1e-4);
		assertTrue(rækker(mineOpgaver(), R.id.TvTodoTitle).contains("Årligt eftersyn af ovn"));
		OpgavelisteAkt liste = Robolectric.buildActivity(OpgavelisteAkt.class, trykFlise(R.string.opgaver)).setup().get();
		assertEquals("[Årligt eftersyn af ovn, Udskift kompressor, Bestil reservedele]",
				rækker((ListView) fane(liste, 0).getView().findViewById(R.id.listView), R.id.TvTodoTitle).subList(0, 3).toString());
	}
}
