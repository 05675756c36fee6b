package dk.garsavio.diverse;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * SimpleCursorAdapter for lister sorteret efter én kolonne (navn, titel ...). Kolonnen giver
 * listens afsnit (forbogstaver) til hurtig rulning.
 */
public class ListingCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	private final AlphabetIndexer indekser;

	public ListingCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to, int sortColumnIndex) {
		super(ctx, layout, c, from, to, 0);
		indekser = new AlphabetIndexer(c, sortColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ");
	}

	/** Filteret giver nye cursorer; indekseren skal følge med. */
	@Override
	public Cursor swapCursor(Cursor c) {
		indekser.setCursor(c);
		return super.swapCursor(c);
	}

	@Override
	public Object[] getSections() {
		return indekser.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indekser.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indekser.getSectionForPosition(position);
	}
}
