package dk.garsavio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.model.Imagetag;

import java.io.File;
import java.util.List;

public class ImagesDbAdapter {
    public final String TAG = "MBIZZ " + this.getClass().getSimpleName();

    public static final String KEY_ID = "_id";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_TITEL = "title";
    public static final String KEY_TODO_ID = "todoId";
    public static final String KEY_Tags = "tags";

    // SQLite database table creation
    public static final String SQLITE_TABLE = "images";
    /**
     * Only _id is given a type; the other columns have none, so SQLite stores their values as
     * given.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE if not exists "+ SQLITE_TABLE + " (" +
                    KEY_ID + " integer PRIMARY KEY autoincrement, " +
                    KEY_FILENAME + ", " +
                    KEY_TITEL  + ", " +
                    KEY_TODO_ID + ", " + KEY_Tags + 		");";

    private SQLiteDatabase db;

    private MediaDatabaseHelper dbHelper;

    private MediaDatabaseHelper mDbH = null;

    /**
     * getMediaHelper reuses a helper already held, so a repeated open takes no extra usage count.
     */
    public ImagesDbAdapter open() throws SQLException {
        mDbH = getMediaHelper();
        mDbH.getWritableDatabase();
		db = mDbH.getWritableDatabase();
		return this;
	}

	/**
	 * Clearing mDbH makes a second close do nothing and lets a later open fetch the helper again.
	 */
	public void close(){
        if (mDbH != null) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            mDbH.close();
            mDbH = null;
        }
    }

    /**
     * The tags value is a bracketed id list: selected tags with ids 3 and 7 give "[3,7]", as size
     * counts down to 0 on the last id, which gets the closing bracket instead of a comma. With
     * tags false the column stays unset. Returns the new row id, or -1 if the insert fails.
     */
    public long add(String fileName, String titel, int todoId, boolean tags) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FILENAME, fileName);
        initialValues.put(KEY_TITEL, titel);
        initialValues.put(KEY_TODO_ID, todoId);
        // With no selected tags the loop never runs, and "[]" is stored. If the tag query fails it
        // returns null, and the loop then throws.
        if (tags){
            List<Imagetag> imagetags = getAllSelectedTags();

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            int size = imagetags.size();
            for (Imagetag im : imagetags) {
                if ((--size) == 0){
                    sb.append(im.getId());
                    sb.append("]");
                } else {
                    sb.append(im.getId()+",");
                }
            }
            if (imagetags.isEmpty()) sb.append("]");
            initialValues.put(KEY_Tags, sb.toString());
        }
        return db.insert(SQLITE_TABLE, null, initialValues);
    }

	/**
	 * All rows sorted by file name; the cursor starts before the first row and the caller closes
	 * it.
	 */
	public Cursor fetchAll() {

		return db.query(SQLITE_TABLE,
                new String[] {KEY_ID, KEY_FILENAME, KEY_TITEL, KEY_TODO_ID, KEY_Tags},
				null, null, null, null, KEY_FILENAME);
	}

	/**
	 * The cursor is moved to the first match so callers can read it at once; with no match it is
	 * empty and reading it throws.
	 */
	public Cursor fetchId(int id) {
		Cursor c = db.query(SQLITE_TABLE, new String[] {KEY_ID, KEY_FILENAME, KEY_TITEL, KEY_TODO_ID, KEY_Tags},
                KEY_ID + "= '"+id+"'", null, null, null, KEY_FILENAME);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * The file named in the row is deleted first and its result is ignored; the return value only
	 * tells whether a row was removed.
	 */
	public boolean deleteId(int id) {
        Cursor c = fetchId(id);
        try {
            int fileIndex = c.getColumnIndex(KEY_FILENAME);
            File f = new File(c.getString(fileIndex));
            f.delete();
        } finally {
            c.close();
        }

        int doneDelete = db.delete(SQLITE_TABLE, KEY_ID + "= '"+id+"'", null);
        Log.i(TAG, Integer.toString(doneDelete));
        return doneDelete > 0;

	}

    /**
     * Each row goes through deleteId; a row that is not removed is only reported, and the method
     * returns true regardless.
     */
    public boolean deleteAll() {
        Cursor im = fetchAll();
        try{
            int idIndex = im.getColumnIndex(KEY_ID);
            while(im.moveToNext()){
                if (!deleteId(im.getInt(idIndex))){
                    Log.rapporterFejl("Image database not cleared successfully "+idIndex);
                }
            }
            Log.i(TAG, "Image database cleared successfully");
        } finally {
            im.close();
        }

        return true;
    }



    /**
     * Returns the Imagetag rows whose isSelected equals true, or null after logging any exception.
     */
    private  List<Imagetag> getAllSelectedTags() {
        List<Imagetag> tags = null;
        ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper(App.ctx.getApplicationContext());

        try {
            Dao<Imagetag, Integer> imagetagDao = sDbH.getImagetagDao();
            tags = imagetagDao.queryForEq("isSelected", true);
        } catch (java.sql.SQLException e) {
            Log.e("SqlFejl", e);
        } catch (Exception e) {
            Log.rapporterFejl(e);
        }
        return tags;
    }

    /**
     * Each MediaDatabaseHelper.getHelper call raises the helper's usage count; the helper closes
     * its connections only when close() brings that count back to zero.
     */
    protected MediaDatabaseHelper getMediaHelper() {
        if (mDbH == null) {
            mDbH = MediaDatabaseHelper.getHelper();
        }
        return mDbH;
    }
}
