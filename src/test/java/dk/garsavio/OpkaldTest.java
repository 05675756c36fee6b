/*
 * Exercises the my-calls screen opened from the home tile: creating a call for tomorrow, ending it
 * with a follow-up call, and keeping a chosen date when the form is recreated. Navigation reuses
 * TimeseddelTest's helpers åbnFlise, åbn and vælg along with Telefon's view and menu helpers. Each
 * step that contacts Telefon.server is followed by Telefon.kørBaggrund before list counts or
 * server rows are read.
 */
package dk.garsavio;

import static dk.garsavio.Telefon.tekst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dk.garsavio.akt.MineOpkaldAkt;
import dk.garsavio.akt.VisFragmentAkt;
import syvetec.Garsavio.R;

/** My calls (MineOpkaldAkt), from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class OpkaldTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** A call created for tomorrow shows among the future calls; marked as done it is ended on the server and gone, and the follow-up call is made for the same customer and person. */
	@Test
	public void opretOgAfslutOpkald() {
		MineOpkaldAkt akt = TimeseddelTest.åbnFlise(R.string.mine_opkald);
		Telefon.kørBaggrund();
		// The future calls list lives on the pager's second page, found by the tag
		// FragmentPagerAdapter gives page 1.
		ListView fremtidige = (ListView) akt.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
				.getView().findViewById(R.id.listView);
		// One future call is listed before any is created, and the menu holds one "ny" item.
		assertEquals(1, fremtidige.getAdapter().getCount());
		assertEquals(1, Telefon.menupunkter(akt, R.id.ny));

		shadowOf(akt).clickMenuItem(R.id.ny);
		FragmentActivity opret = TimeseddelTest.åbn(akt);
		opret.findViewById(R.id.virksomhedsnavn).performClick();
		TimeseddelTest.vælg(opret, 0); // Anne Sørensen
		opret.findViewById(R.id.person).performClick();
		TimeseddelTest.vælg(opret, 0); // her own person
		opret.findViewById(R.id.tid).performClick();
		Telefon.kørBaggrund();
		TimePickerDialog tid = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Set to 14:30, the time shows with seconds as "14:30:00".
		tid.updateTime(14, 30);
		tid.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		((TextView) opret.findViewById(R.id.note)).setText("Ring tilbage");
		opret.findViewById(R.id.opret).performClick();
		Telefon.kørBaggrund();

		// The new call lists first among the future calls.
		assertEquals(2, fremtidige.getAdapter().getCount());
		View række = fremtidige.getAdapter().getView(0, null, fremtidige);
		assertEquals("14:30:00", tekst(række, R.id.productnumber));
		assertEquals("Ring tilbage", tekst(række, R.id.note));

		// the row's menu: "marker som gennemført" opens the closing screen
		shadowOf(fremtidige).populateItems();
		// populateItems lays out the rows, so getChildAt(0) has a view to click.
		fremtidige.performItemClick(fremtidige.getChildAt(0), 0, 0);
		Telefon.kørBaggrund();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The clicked item is the menu's last one.
		shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1);
		FragmentActivity afslut = TimeseddelTest.åbn(akt);
		((TextView) afslut.findViewById(R.id.note)).setText("Talt med Anne");
		((CheckBox) afslut.findViewById(R.id.checkBox)).setChecked(true); // "opret et nyt opkald bagefter"
		afslut.findViewById(R.id.marker_som_gennemført).performClick();
		// The closing screen finishes at once; the server row is read only after kørBaggrund.
		assertTrue(afslut.isFinishing());
		Telefon.kørBaggrund();

		// The ended call drops out, leaving one future call.
		assertEquals(1, fremtidige.getAdapter().getCount());
		List<Map<String, Object>> opkald = Telefon.server.rows("calls");
		Map<String, Object> c = opkald.get(opkald.size() - 1);
		// "ended" is 1 here, against 0L for the follow-up below.
		assertEquals("1 Talt med Anne", c.get("ended") + " " + c.get("endnote"));
		assertNotNull(c.get("duration"));

		// the follow-up call's form has the ended call's customer and person
		View ny = TimeseddelTest.åbn(afslut).findViewById(android.R.id.content);
		// The follow-up form is filled with the ended call's customer and person, so opret is
		// enabled at once.
		assertEquals("Anne Sørensen / Anne Sørensen", tekst(ny, R.id.virksomhedsnavn) + " / " + tekst(ny, R.id.person));
		assertTrue(ny.findViewById(R.id.opret).isEnabled());
		ny.findViewById(R.id.opret).performClick();
		Telefon.kørBaggrund();
		opkald = Telefon.server.rows("calls");
		Map<String, Object> opfølgning = opkald.get(opkald.size() - 1);
		// The follow-up call has the same customer and person ids as the ended call.
		assertEquals(c.get("customerid") + " " + c.get("personid"), opfølgning.get("customerid") + " " + opfølgning.get("personid"));
		assertEquals(0L, opfølgning.get("ended"));
	}

	/** Turning the phone keeps the date chosen in the new call's form. */
	@Test
	public void drejningBeholderValgtDato() {
		MineOpkaldAkt akt = TimeseddelTest.åbnFlise(R.string.mine_opkald);
		shadowOf(akt).clickMenuItem(R.id.ny);
		ActivityController<VisFragmentAkt> opret = Robolectric.buildActivity(VisFragmentAkt.class, shadowOf(akt).getNextStartedActivity()).setup();
		opret.get().findViewById(R.id.dato).performClick();
		Telefon.kørBaggrund();
		DatePickerDialog dato = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so (2030, 0, 2) is the second of January 2030,
		// shown as "2030-01-02".
		dato.updateDate(2030, 0, 2);
		dato.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Telefon.kørBaggrund();
		// recreate() rebuilds the activity as a screen turn does, and the date field must keep the
		// chosen date.
		assertEquals("2030-01-02", tekst(opret.recreate().get().findViewById(android.R.id.content), R.id.dato));
	}
}
