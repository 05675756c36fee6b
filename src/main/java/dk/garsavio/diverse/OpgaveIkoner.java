/*
 * Replaces the stored task icons with those the server returns for a GetIcons command. The table
 * is cleared inside a database transaction, and then the request is posted. The JSON reply is read
 * as a token stream, so each image is stored as an Icon as soon as its bytes are reached. The
 * transaction is marked successful only after the stream has been read without an exception.
 */
package dk.garsavio.diverse;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Icon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Henter opgaveikoner fra serveren og gemmer dem i databasen. */
public class OpgaveIkoner {



	/** Sletter alle ikoner i databasen og henter nye fra serveren med GetIcons. */
	public static void hentNyeIkoner() {
		ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
		// The table is emptied and refilled in one transaction, so a failed or refused download keeps
		// the old icons.
		final SQLiteDatabase db = sDbH.getWritableDatabase();
		db.beginTransaction();
		try {
			TableUtils.clearTable(sDbH.getConnectionSource(), Icon.class);
			final Dao<Icon, Integer> iconDao = sDbH.getIconDao();

			final JSONObject json = MessageUtils.buildHostCommand(new JSONArray().put(new JSONObject().put("command", Commands.GetIcons.name())));
			final String url = App.prefs.getString("url", "");
			HttpURLConnection urlConnection;
			urlConnection = NetworkUtils.åbnPOSTURLConnection(url);
			final OutputStream os = urlConnection.getOutputStream();
			// Unlike the upload methods in NetworkUtils, this body is URL-encoded after the
			// "json=" prefix.
			os.write(("json=" + URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
			os.close();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
				throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + urlConnection.getURL());
			}

			final InputStream is = urlConnection.getInputStream();
			final JsonFactory f = new JsonFactory();
			final JsonParser jp = f.createJsonParser(is);

			String titel = "";
			int leder = 0, id = 0;
			// The loop stops at the first END_ARRAY token and advances with nextValue, so each
			// step lands on a value whose field name is navn. id and titel keep their latest
			// values, so an icon object must list them before "data". For example,
			// {"id":4,"title":"Bil","data":"..."} stores Icon(4, "Bil", bytes).
			while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
				jp.nextValue();
				final String navn = jp.getCurrentName();
				Log.d("leder efter data.... " + navn + "  " + jp.getCurrentToken() + ";" + jp.getText() + " " + jp.isClosed() + " " + is.available());
				// More than 1000 values ends the loop without an error, and the icons stored so
				// far are still committed.
				if (leder++ > 1000) {        // No endless loops, please
					Log.d("STOPPER!");
					break;
				}

				if ("status".equals(navn) && jp.getValueAsInt() != 1) {
					throw new IOException("status var " + jp.getText());
				} else if ("id".equals(navn)) {
					id = jp.getValueAsInt();
				} else if ("title".equals(navn)) {
					titel = jp.getValueAsString();
				} else if ("data".equals(navn)) { // Vi har fundet billedet!!
					byte[] imageBytes = jp.getBinaryValue();
					Log.d(titel + ": Vi fik byte: " + imageBytes.length);

					iconDao.createOrUpdate(new Icon(id, titel, imageBytes));
				}
			} // while
			db.setTransactionSuccessful();
			jp.close(); // ensure resources get cleaned up timely and properly
			is.close();
			urlConnection.disconnect();
			sDbH.close();
		} catch (final IOException e) {
			Log.e("netfejl", e);
		} catch (final SQLException e) {
			Log.e("SqlFejl", e);
			Log.rapporterFejl(e);
		} catch (final Throwable e) {
			Log.rapporterFejl(e);
		} finally {
			db.endTransaction();
		}

	}

}
