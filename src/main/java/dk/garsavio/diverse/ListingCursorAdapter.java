package dk.garsavio.diverse;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * SimpleCursorAdapter for lister sorteret efter én kolonne (navn, titel ...); sortColumnIndex er
 * den kolonne.
 */
public class ListingCursorAdapter extends SimpleCursorAdapter {

	public ListingCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to, int sortColumnIndex) {
		super(ctx, layout, c, from, to, 0);
	}
}
