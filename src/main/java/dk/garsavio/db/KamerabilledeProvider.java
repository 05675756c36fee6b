package dk.garsavio.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Giver kameraet adgang til at skrive billedet direkte i appens filer/billede.jpg, hvor
 * TagBilledeOgTegnAkt og OpgaveFrag henter det.
 */
public class KamerabilledeProvider extends ContentProvider {
	public static final Uri URI = Uri.parse("content://syvetec.Garsavio.kamerabillede/billede.jpg");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File fil = new File(getContext().getFilesDir(), "billede.jpg");
		// Kameraet skriver et nyt billede oven i det gamle
		int tilstand = mode.contains("w") ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE : ParcelFileDescriptor.MODE_READ_ONLY;
		return ParcelFileDescriptor.open(fil, tilstand);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
