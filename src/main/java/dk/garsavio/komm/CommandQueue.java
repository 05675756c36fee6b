package dk.garsavio.komm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.diverse.MessageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kø af kommandoer til serveren. Kommandoerne gemmes i SQLite (ServerCommandsDB.db), så de
 * overlever at programmet lukkes, og sendes i den rækkefølge de er sat i kø af MbIntentService
 * (EVENT_sendAlleKommandoerOgBilleder), som også sletter dem når de er sendt.
 */
public class CommandQueue {

	public static final String DATABASE_NAME = "ServerCommandsDB.db";
	public static final String SQLITE_TABLE = "commands";
	public static final String KEY_ID = "_id";
	public static final String KEY_COMMAND = "command";
	public static final String KEY_JSON = "json";
	private static final String TABLE_CREATE =
			"CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
					KEY_ID + " integer PRIMARY KEY autoincrement, " +
					KEY_COMMAND + " text, " +
					KEY_JSON + " text);";

	/** Køres (på forgrundstråden) efter hver registerRawGPSLocation. En lytter fjerner selv sig selv */
	public static final List<Runnable> registerRawGPSLocationLyttere = new CopyOnWriteArrayList<Runnable>();
	/** Tidspunkt (ms) for seneste registerRawGPSLocation, 0 hvis der ikke har været nogen */
	public static long sidsteRegisterRawGPSLocationTid;
	/** Seneste position givet til registerRawGPSLocation, eller null */
	public Location sidsteRegisterRawGPSLocation;

	private Context ctx;
	private SQLiteDatabase db;

	/** En kommando med argumenter og, når den er udført, serverens svar */
	public static class Element {
		/** Rækkens id i køen; null for elementer der ikke er hentet fra køen */
		public Long id;
		public final Commands cmd;
		/** Kommandoen som den sendes: argumenterne plus "command" */
		public final JSONObject json;
		/** Serverens svar, null indtil svaret er modtaget */
		public JSONObject responseJson;

		public Element(Commands cmd) throws JSONException {
			this(cmd, new JSONObject());
		}

		public Element(Commands cmd, JSONObject args) throws JSONException {
			this.cmd = cmd;
			this.json = new JSONObject(args.toString());
			this.json.put("command", cmd.name());
		}

		@Override public String toString() {
			return (id == null ? "" : id + " ") + json + (responseJson == null ? "" : " -> " + responseJson);
		}
	}

	CommandQueue() {
	}

	/** Åbner køen. Kaldes fra GarsavioApplication.onCreate før noget sættes i kø */
	public synchronized void init(Context ctx) {
		this.ctx = ctx.getApplicationContext();
		db = new SQLiteOpenHelper(this.ctx, DATABASE_NAME, null, 1) {
			@Override public void onCreate(SQLiteDatabase db) {
				db.execSQL(TABLE_CREATE);
			}
			@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** Sætter kommandoen i kø uden argumenter. Sendes først ved flush() */
	public void enqueue(Commands cmd) throws JSONException {
		enqueue(cmd, new JSONObject());
	}

	/** Sætter kommandoen i kø. Sendes først ved flush() */
	public synchronized void enqueue(Commands cmd, JSONObject args) throws JSONException {
		Element e = new Element(cmd, args);
		ContentValues v = new ContentValues();
		v.put(KEY_COMMAND, cmd.name());
		v.put(KEY_JSON, e.json.toString());
		long id = db.insert(SQLITE_TABLE, null, v);
		Log.d("enqueue " + id + " " + e.json);
	}

	/** Sætter kommandoen i kø og sender køen */
	public void send(Commands cmd, JSONObject args) {
		try {
			enqueue(cmd, args);
		} catch (JSONException ex) {
			Log.rapporterFejl(ex);
		}
		flush();
	}

	/** Sender alle ventende kommandoer i baggrunden (MbIntentService) */
	public void flush() {
		ctx.startService(new Intent(ctx, MbIntentService.class)
				.putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_sendAlleKommandoerOgBilleder));
	}

	/** Om der er kommandoer i køen */
	public synchronized boolean hasPending() {
		return DatabaseUtils.queryNumEntries(db, SQLITE_TABLE) > 0;
	}

	/** En ny liste med alle ventende kommandoer, i den rækkefølge de blev sat i kø */
	public synchronized ArrayList<Element> getAllPending() throws JSONException {
		ArrayList<Element> liste = new ArrayList<Element>();
		Cursor c = db.query(SQLITE_TABLE, new String[] {KEY_ID, KEY_COMMAND, KEY_JSON}, null, null, null, null, KEY_ID);
		try {
			while (c.moveToNext()) {
				Element e = new Element(Commands.valueOf(c.getString(1)), new JSONObject(c.getString(2)));
				e.id = c.getLong(0);
				liste.add(e);
			}
		} finally {
			c.close();
		}
		return liste;
	}

	/** Fjerner elementet (hentet med getAllPending) fra køen */
	public synchronized void delete(Element e) {
		db.delete(SQLITE_TABLE, KEY_ID + " = ?", new String[] {String.valueOf(e.id)});
	}

	/** Tømmer køen */
	public synchronized void deleteAll() {
		db.delete(SQLITE_TABLE, null, null);
	}

	/** Sender positionen til serveren og giver registerRawGPSLocationLyttere besked */
	public void registerRawGPSLocation(Location l) {
		sidsteRegisterRawGPSLocation = l;
		sidsteRegisterRawGPSLocationTid = System.currentTimeMillis();
		try {
			// Tidspunktet er stedbestemmelsens eget, hvis det kendes
			Date tid = l.getTime() > 0 ? new Date(l.getTime()) : new Date();
			JSONObject args = new JSONObject();
			args.put("latitude", l.getLatitude());
			args.put("longitude", l.getLongitude());
			args.put("accuracy", l.getAccuracy());
			args.put("date", MessageUtils.dateFormat.format(tid));
			args.put("time", MessageUtils.timeFormat.format(tid));
			enqueue(Commands.RegisterRawGPSLocation, args);
		} catch (JSONException ex) {
			Log.rapporterFejl(ex);
		}
		flush();
		App.forgrundstråd.post(new Runnable() {
			@Override public void run() {
				for (Runnable r : registerRawGPSLocationLyttere) r.run();
			}
		});
	}
}
