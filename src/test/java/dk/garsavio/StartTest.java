/*
 * Without Telefon.start or a login, HjemAkt opens as on a fresh install, and its tile grid must
 * hold exactly one tile whose text is the konfigurer string.
 */
package dk.garsavio;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dk.garsavio.akt.HjemAkt;
import syvetec.Garsavio.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A new install starts to the home screen with only the "konfigurer" tile. */
	@Test
	public void nyInstallationViserKonfigurer() {
		HjemAkt akt = Robolectric.buildActivity(HjemAkt.class).setup().get();
		GridView grid = (GridView) akt.findViewById(R.id.gridview);
		// getView is called with a null convertView, so the tile is built straight from the
		// adapter and needs no layout pass.
		ListAdapter a = grid.getAdapter();
		assertEquals(1, a.getCount());
		TextView tekst = (TextView) a.getView(0, null, grid).findViewById(R.id.grid_entry_text);
		assertEquals(akt.getString(R.string.konfigurer), tekst.getText().toString());
	}
}
