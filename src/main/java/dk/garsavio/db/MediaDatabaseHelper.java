package dk.garsavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.model.Recording;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import syvetec.Garsavio.R;

/**
 * Shared ORM helper for mediaDB.db. It holds the images table plus the Recording table.
 */
public class MediaDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static MediaDatabaseHelper helper = null;

	private Dao<Recording, Integer> recordingDao = null;

	private RuntimeExceptionDao<Recording, Integer> recordingRtDao = null;

	/**
	 * Counts getHelper() calls that have not yet been matched by close(). The connection is
	 * actually closed only when this count reaches zero.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	public final String TAG = "MBIZZ " + this.getClass().getSimpleName();

	public static final String DATABASE_NAME = "mediaDB.db";

	/**
	 * Any change to this number drops and recreates both tables, losing all stored images and
	 * recordings.
	 */
	public static final int DATABASE_VERSION = 5;

	MediaDatabaseHelper() {
		super(App.ctx, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	MediaDatabaseHelper(Context ctx) {
		// The ctx argument is ignored; App.ctx is always used.
		super(App.ctx, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

	}

	/**
	 * Get a helper for this application.
	 */
	public static synchronized MediaDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new MediaDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	public static synchronized MediaDatabaseHelper getHelper() {
		if (helper == null) {
            helper = new MediaDatabaseHelper();
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {

		Log.i(TAG, "onCreate - " + ImagesDbAdapter.TABLE_CREATE);

		try {
			// The images table is created with raw SQL because ImagesDbAdapter is not an ORM
			// class.
			sqLiteDatabase.execSQL(ImagesDbAdapter.TABLE_CREATE);
			// create tables. This onCreate() method will be invoked only
			// once of the
			// application life time i.e. the first time when the application
			// starts.
            TableUtils.createTable(cs, Recording.class);
		} catch (SQLException e) {
			Log.e("SQLException", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVer, int newVer) {
		Log.i(TAG, "Upgrading database " + DATABASE_NAME + " from version " + oldVer + " to " + newVer
				+ ", which will destroy all old data");

		try {

			// Both tables are dropped, with no migration of their data.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ImagesDbAdapter.SQLITE_TABLE);
			// In case of change in database of next version of application,
			// update
			// or migrate tables here and don't drop it.
			TableUtils.dropTable(cs, Recording.class, true);

		} catch (SQLException e) {
			Log.e("SQLException", e);
		}
		// create fresh tables
		onCreate(sqLiteDatabase);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade is handled like an upgrade, so it also wipes and recreates the tables.
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Returns the Database Access Object (DAO) for the Recording class. It will create it or just give the cached
	 * value.
	 */
	public Dao<Recording, Integer> getRecordingDao() throws SQLException {
		if (recordingDao == null) {
			recordingDao = getDao(Recording.class);
		}
		return recordingDao;
	}

	/**
	 * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao for the Recording class. It will
	 * create it or just give the cached value. RuntimeExceptionDao only throws RuntimeExceptions.
	 */
	public RuntimeExceptionDao<Recording, Integer> getRecordingRtDao() {
		if (recordingRtDao == null) {
			recordingRtDao = getRuntimeExceptionDao(Recording.class);
		}
		return recordingRtDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs. For each call to getHelper() the number of callers on
	 * this object will be increased.
	 * <p/>
	 * <p>
	 * This is so that Android components can share the SQLiteHelper with the application. For example with the Android
	 * OpenHelper case, two different activities need the database. Each will do an onCreate and onDestroy. If we release
	 * the source then, when the other activity does an onCreate, then it will get _another_ SQLiteHelper instance for
	 * that context. So now we have two SQLiteHelper objects within a single application instance. When onDestroy is
	 * called now, it will only release the helper if that activity is THE ONLY activity still using the helper.
	 * </p>
	 */
	@Override
	public void close() {

		// Clearing helper lets the next getHelper() build a fresh instance after the final close.
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			recordingDao = null;
			recordingRtDao = null;
			helper = null;
		}
	}
}
