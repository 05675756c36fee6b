package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.Commands;
import syvetec.Garsavio.R;

/** The table sync (synkroniser): ByLastChange from the server replacement into the local tables. */
@RunWith(RobolectricTestRunner.class)
public class SynkroniseringTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** The log-in's daily update fills the eight tables (paged with resumekey), the icons and the plan destinations. */
	@Test
	public void synkroniseringFylderTabellerne() {
		for (String t : new String[]{"customers", "todos", "products", "productuse", "persons", "relations", "tools", "users"}) {
			assertEquals(t, Telefon.server.rows(t).size(), DatabaseUtils.queryNumEntries(App.db, t));
		}
		assertEquals("Rørbøjning ø22", tekst("SELECT title FROM products WHERE productnumber='R-22'"));
		assertEquals(3, DatabaseUtils.queryNumEntries(App.db, "icon"));
		assertEquals(3, DatabaseUtils.queryNumEntries(App.db, "Destination"));
	}

	/** A daily update whose icon download is refused or can't reach the server keeps the icons. */
	@Test
	public void mislykketIkonhentningBeholderIkonerne() {
		App.prefs.edit().putString(Konfiguration.PASSWORD_KEY, "forkert").commit();
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class).putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_dagligOpdatering));
		Telefon.kørBaggrund();
		assertEquals(3, DatabaseUtils.queryNumEntries(App.db, "icon"));
		App.prefs.edit().putString("url", "http://127.0.0.1:1/api").commit();
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class).putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_dagligOpdatering));
		Telefon.kørBaggrund();
		assertEquals(3, DatabaseUtils.queryNumEntries(App.db, "icon"));
	}

	/**
	 * A task created on the server is not fetched by a sync that the server refuses (msg not OK):
	 * tables and watermark stay. The next sync from the home tile, from the stored watermark, brings it.
	 */
	@Test
	public void ændringKommerMedNæsteSynkronisering() throws Exception {
		// vandmærket sættes et minut tilbage, så et vandmærke flyttet af den afviste synkronisering ses
		long vandmærke = App.prefs.getLong("changeDateTime", 0) - 60000;
		App.prefs.edit().putLong("changeDateTime", vandmærke).commit();
		long opgaver = DatabaseUtils.queryNumEntries(App.db, "todos");
		Commands.queue.send(Commands.CreateUpdateTodo, new JSONObject().put("todo", new JSONObject()
				.put("id", 0).put("title", "Ny pumpe").put("customerid", 3)));
		Commands.queue.send(Commands.CreateUpdateTodo, new JSONObject().put("todo", new JSONObject().put("id", 2).put("stateid", 3)));
		Telefon.kørBaggrund();

		String kode = App.prefs.getString(Konfiguration.PASSWORD_KEY, "");
		App.prefs.edit().putString(Konfiguration.PASSWORD_KEY, "forkert").commit();
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class)
				.putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_getCustomersTodosProductsEtcByLastChange));
		Telefon.kørBaggrund();
		assertEquals(opgaver, DatabaseUtils.queryNumEntries(App.db, "todos"));
		assertEquals("Ny", tekst("SELECT statetext FROM todos WHERE _id=2"));
		assertEquals(vandmærke, App.prefs.getLong("changeDateTime", 0));

		App.prefs.edit().putString(Konfiguration.PASSWORD_KEY, kode).commit();
		ActivityController<HjemAkt> c = Robolectric.buildActivity(HjemAkt.class).setup();
		HjemAkt hjem = c.get();
		GridView grid = (GridView) hjem.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			TextView t = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_entry_text);
			if (t.getText().toString().equals(hjem.getString(R.string.synkroniser))) {
				grid.performItemClick(null, i, i);
			}
		}
		Telefon.kørBaggrund();
		c.pause().stop().destroy();
		assertEquals(opgaver + 1, DatabaseUtils.queryNumEntries(App.db, "todos"));
		assertEquals("Anne Sørensen", tekst("SELECT customertext FROM todos WHERE title='Ny pumpe'"));
		assertEquals("Afventer kunde", tekst("SELECT statetext FROM todos WHERE _id=2"));
		assertTrue(vandmærke < App.prefs.getLong("changeDateTime", 0));
		Map<String, Object> k = null;
		for (Map<String, Object> m : Telefon.server.received()) if (m.get("command").equals("GetTodosByLastChange")) k = m;
		assertEquals(MessageUtils.dateTimeFormat.format(new Date(vandmærke)), k.get("changedate") + " " + k.get("changetime"));
	}

	private static String tekst(String sql) {
		try (Cursor c = App.db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
