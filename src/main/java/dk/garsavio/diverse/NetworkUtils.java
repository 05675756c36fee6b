/*
 * Sends requests to the server over HttpURLConnection and checks each reply. GET and POST
 * connections are opened with fixed timeouts. The upload and command methods then write a "json="
 * form body, read the first line of the answer and require its status to match GARSAVIO_SUCCESS.
 * udførAddPhotoToTodo and udførAddAudioToTodo drain local queues (an image table and recordings
 * flagged for sending), posting one item per request and stopping at the first failed request, so
 * the failed item stays queued. sendKommandoerOgNotificér batches queued commands into one request
 * and hands each result back to its command by position. The upload and command methods block the
 * calling thread, while sendTekstTilServer runs its request in an AsyncTask.
 */
package dk.garsavio.diverse;

import android.database.Cursor;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ImagesDbAdapter;
import dk.garsavio.db.MediaDatabaseHelper;
import dk.garsavio.db.Recordings;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Recording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for talking to the server. Every request body is a form field "json=" followed by
 * one JSON object holding the login fields and a "commands" array, and every reply's first line is
 * a JSON object whose "status" must equal GARSAVIO_SUCCESS.
 */
public class NetworkUtils {

	private static final String TAG = "MBIZZ " + NetworkUtils.class.getSimpleName();

	public static final int GARSAVIO_SUCCESS = 1;

	public static final int UPLOAD_IMAGE_DIM = 1024;

	/** Kaster UnknownHostException, hvis forbindelsen blev omdirigeret til en anden vært. */
	private static void tjekOmdirigering(URL u, HttpURLConnection urlConnection) throws IOException {
		URL slutURL = urlConnection.getURL();
		if (!u.getHost().equals(slutURL.getHost())) {
			Log.d("tjekOmdirigering " + u);
			Log.d("tjekOmdirigering " + slutURL);
			throw new UnknownHostException("Der blev omdirigeret fra " + u.getHost() + " til " + slutURL.getHost());
		}
	}


	/** Åbner en GET-forbindelse til url og tjekker svarkoden og eventuel omdirigering.
	 * <br>InputStream til læsning af svaret er i urlConnection
	 */
	public static HttpURLConnection åbnGETURLConnection(String url) throws IOException {
		Log.d("åbnGETURLConnection lgd=" + url.length() + "  " + url);
		try {
			URL u = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection)u.openConnection();
			urlConnection.setConnectTimeout(15000);// 15 sekunders timeout
			urlConnection.setReadTimeout(90000);// 90 sekunders timeout
			urlConnection.connect(); // igang!

			InputStream is = urlConnection.getInputStream();
			Log.d("åbnGETURLConnection url.length()=" + url.length() + "  is=" + is + "  is.available()=" + is.available());
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
				throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + u);
			}

			tjekOmdirigering(u, urlConnection);
			return urlConnection;
		} catch (SSLException sslfejl) {
			Log.rapporterFejl(sslfejl);
			throw sslfejl;
		}
	}


	/** POSTer body til url og tjekker svarkoden og eventuel omdirigering.
	 * <br>InputStream til læsning af svaret er i urlConnection
	 */
	private static HttpURLConnection postOgTjek(String url, String body) throws IOException {
		URL u = new URL(url);
		HttpURLConnection urlConnection = åbnPOSTURLConnection(url);
		final OutputStream os = urlConnection.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
			throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + u);
		}
		tjekOmdirigering(u, urlConnection);
		return urlConnection;
	}


	/** Åbner en POST-forbindelse til url, klar til at skrive til via getOutputStream() */
	public static HttpURLConnection åbnPOSTURLConnection(String url) throws IOException {
		Log.d("åbnPOSTURLConnection " + url);
		try {
			URL u = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection)u.openConnection();
			urlConnection.setConnectTimeout(15000);// 15 sekunders timeout
			urlConnection.setReadTimeout(90000);// 90 sekunders timeout
			urlConnection.setDoOutput(true);
			urlConnection.connect(); // igang!
			return urlConnection;
		} catch (SSLException sslfejl) {
			Log.rapporterFejl(sslfejl);
			throw sslfejl;
		}
	}

	/**
	 * Sender alle billeder i billeddatabasen til serveren med AddPhotoToTodo
	 * @throws IOException HTTP POST fejlede
	 * @return true
	 * @throws JSONException
	 */
	public static boolean udførAddPhotoToTodo() throws JSONException, IOException {
		JSONObject jsonResponseAddPhotoToTodo = null;
		ImagesDbAdapter dbHelper = new ImagesDbAdapter();
		Cursor cursor = null;
		try {
			dbHelper.open();
			cursor = dbHelper.fetchAll();
			while (cursor.moveToNext()) {
				final int todoId = cursor.getInt(cursor.getColumnIndex("todoId"));
				final String filename = cursor.getString(cursor.getColumnIndex("filename"));
				final String title = cursor.getString(cursor.getColumnIndex("title"));
				final int id = cursor.getInt(cursor.getColumnIndex("_id"));
				final String tags = cursor.getString(cursor.getColumnIndex("tags"));
				Log.d("udførAddPhotoToTodo " + id + " todoId=" + todoId + " fn=" + filename + " tags=" + tags);
				final File file = new File(filename);

				// A missing or empty file is not sent; it is deleted and reported, and its row is
				// still removed below.
				if (file.exists() && file.length() != 0) {
					HttpURLConnection urlConnection = åbnPOSTURLConnection(App.prefs.getString("url", ""));
					final OutputStream os = urlConnection.getOutputStream();
					Log.d("fik " + urlConnection + " med os=" + os);
					// Jackson streams the JSON straight into the connection after this prefix,
					// without URL encoding.
					byte[] postNavnVærdi = "json=".getBytes();
					os.write(postNavnVærdi);
					JsonFactory jfactory = new JsonFactory();
					JsonGenerator jg = jfactory.createJsonGenerator(os, JsonEncoding.UTF8);

					jg.writeStartObject();
					jg.writeStringField("username", App.prefs.getString("username", ""));
					jg.writeStringField("password", App.prefs.getString("password", ""));
					jg.writeStringField("contract", App.prefs.getString("contract", ""));
					jg.writeStringField("apikey", App.prefs.getString("apikey", ""));
					jg.writeFieldName("commands");
					jg.writeStartArray();
					jg.writeStartObject();
					jg.writeStringField("command", "AddPhotoToTodo");
					jg.writeStringField("todoid", String.valueOf(todoId));
					jg.writeStringField("title", title);
					jg.writeStringField("tags", tags);
					jg.writeFieldName("imagedata");
					FileInputStream fis = new FileInputStream(file);
					// The whole file is read into one array sized from file.length(), and
					// writeBinary emits it as a base64 string, so a 3 MB image becomes about 4 MB
					// of body text.
					byte[] fb = new byte[(int)file.length()];
					fis.read(fb);
					fis.close();
					Log.i("udførAddPhotoToTodo skriver nu " + fb.length + " byte");
					jg.writeBinary(fb);
					Log.i("udførAddPhotoToTodo skrev " + fb.length + " byte");
					jg.writeEndObject();
					jg.writeEndArray();
					jg.writeEndObject();
					// Closing the generator flushes the buffered JSON, so the body is complete
					// before getInputStream waits for the reply.
					jg.close();
					os.close();
					Log.i("udførAddPhotoToTodo kalder urlConnection.getInputStream()");
					InputStream in = urlConnection.getInputStream(); // Læser - og venter - på et svar
					Log.d("udførAddPhotoToTodo urlConnection.getURL()=" + urlConnection.getURL());
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
						throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + urlConnection.getURL());
					}
					// Only the first line of the reply is parsed, and getInt throws JSONException
					// if "status" is absent.
					final String responseLine = new BufferedReader(new InputStreamReader(in)).readLine();
					in.close();
					Log.d("udførAddPhotoToTodo " + responseLine);
					jsonResponseAddPhotoToTodo = new JSONObject(responseLine);
					{
						if (jsonResponseAddPhotoToTodo.getInt("status") != GARSAVIO_SUCCESS) {
							throw new IOException("udførAddPhotoToTodo. Server afviste kaldet: " + jsonResponseAddPhotoToTodo.toString(2));
						}
					}
				} else {
					file.delete(); // rydder tomme filer
					Log.rapporterFejl(new IOException("Der var noget galt med filen. "));
				}
				// The cursor is closed and fetched again after each delete, so the next moveToNext
				// starts at the first row still left. With rows 5, 6 and 7, the loop handles 5,
				// deletes it, refetches 6 and 7, and moves to 6. The count check ends the loop
				// once the table is empty.
				cursor.close();
				// rækken slettes, også selvom filen var defekt
				dbHelper.deleteId(id);
				cursor = dbHelper.fetchAll();

				if (cursor.getCount() == 0) {
					break;
				}
			}
			cursor.close();
			if (jsonResponseAddPhotoToTodo != null) {
				Commands.AddPhotoToTodo.notifyCommandCompletedFake(jsonResponseAddPhotoToTodo);
			}
			return true;
		} finally {
			if (cursor != null) cursor.close();
			dbHelper.close();
		}
	}

	/**
	 * Sender alle optagelser, der er markeret til afsendelse, til serveren med AddAudioToTodo
	 * @throws IOException HTTP POST fejlede
	 * @return true
	 * @throws JSONException
	 */
	public static boolean udførAddAudioToTodo() throws SQLException, IOException, JSONException {
		JSONObject jsonResponseAddAudioToTodo = null;
		final MediaDatabaseHelper mDbH = MediaDatabaseHelper.getHelper();
		try {
			final Dao<Recording, Integer> recordingDao = mDbH.getRecordingDao();
			// The list is loaded once up front, so recordings flagged while the loop runs wait for
			// the next call.
			final List<Recording> recordingsTobesend = recordingDao.queryForEq(Recordings.isSending.col(), true);

			for (final Recording rec : recordingsTobesend) {// De optagelser, der skal sendes
				Log.d("udførAddAudioToTodo: " + rec.toString());

				// A missing or empty audio file is deleted and reported instead of sent.
				if (rec.getFile().exists() && rec.getFile().length() != 0) {
					HttpURLConnection urlConnection = åbnPOSTURLConnection(App.prefs.getString("url", ""));
					final OutputStream os = urlConnection.getOutputStream();
					Log.d("fik " + urlConnection + " med os=" + os);
					byte[] postNavnVærdi = "json=".getBytes();
					os.write(postNavnVærdi);
					JsonFactory jfactory = new JsonFactory();
					JsonGenerator jg = jfactory.createJsonGenerator(os, JsonEncoding.UTF8);

					jg.writeStartObject();
					jg.writeStringField("username", App.prefs.getString("username", ""));
					jg.writeStringField("password", App.prefs.getString("password", ""));
					jg.writeStringField("contract", App.prefs.getString("contract", ""));
					jg.writeStringField("apikey", App.prefs.getString("apikey", ""));
					jg.writeFieldName("commands");
					jg.writeStartArray();
					jg.writeStartObject();
					jg.writeStringField("command", Commands.AddAudioToTodo.name());
					jg.writeStringField(Recordings.todoid.col(), String.valueOf(rec.getTodoId()));
					jg.writeStringField(Recordings.title.col(), rec.getTitle());
					jg.writeStringField(Recordings.format.col(), rec.getFormatWithoutDot());
					jg.writeFieldName(Recordings.audiodata.col());
					FileInputStream fis = new FileInputStream(rec.getFile());
					byte[] fb = new byte[(int)rec.getFile().length()];
					fis.read(fb);
					fis.close();
					Log.i("udførAddAudioToTodo skriver nu " + fb.length + " byte");
					jg.writeBinary(fb);
					Log.i("udførAddAudioToTodo skrev " + fb.length + " byte");
					jg.writeEndObject();
					jg.writeEndArray();
					jg.writeEndObject();
					jg.close();
					os.close();
					Log.i("udførAddAudioToTodo kalder urlConnection.getInputStream()");
					InputStream in = urlConnection.getInputStream(); // Læser - og venter - på et svar
					Log.d("udførAddAudioToTodo urlConnection.getURL()=" + urlConnection.getURL());
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
						throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + urlConnection.getURL());
					}
					final String responseLine = new BufferedReader(new InputStreamReader(in)).readLine();
					in.close();
					Log.d("udførAddAudioToTodo " + responseLine);
					jsonResponseAddAudioToTodo = new JSONObject(responseLine);
					{
						if (jsonResponseAddAudioToTodo.getInt("status") != GARSAVIO_SUCCESS) {
							throw new IOException("udførAddAudioToTodo. Server afviste kaldet: " + jsonResponseAddAudioToTodo.toString(2));
						}
						// This try covers only the local cleanup, so a database error here is
						// reported and the loop goes on to the next recording.
						try {
							recordingDao.delete(rec);
							boolean isdeleted = rec.getFile().delete();
							if (isdeleted) {
								Log.d("udførAddAudioToTodo slettet lydfilen" + responseLine);
							} else {
								Log.d("udførAddAudioToTodo kunne IKKE slette lydfilen" + responseLine);
							}
						} catch (SQLException e) {
							Log.rapporterFejl(e);
						}
					}
				} else {
					rec.getFile().delete(); // rydder tomme filer
					Log.rapporterFejl(new IOException("Der var noget galt med lydfilen. "));
				}
			}
			if (jsonResponseAddAudioToTodo != null) {
				Commands.AddPhotoToTodo.notifyCommandCompletedFake(jsonResponseAddAudioToTodo);
			}
		} finally {
			mDbH.close();
		}
		return true;
	}


	/** POSTer teksten til serverens log. Kaldet sker i en AsyncTask. */
	public static void sendTekstTilServer(final String tekst) {
		Log.i("sendTekstTilServer() ");

		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				try {
					// execute below passes exactly one string, and the length check skips the work
					// for any other count.
					if (params.length == 1) {
						final String tekst = params[0];
						HttpURLConnection urlConnection = åbnPOSTURLConnection(App.prefs.getString("url", ""));
						final OutputStream os = urlConnection.getOutputStream();
						byte[] postNavnVærdi = "json=".getBytes();
						os.write(postNavnVærdi);
						JsonFactory jfactory = new JsonFactory();
						JsonGenerator jg = jfactory.createJsonGenerator(os, JsonEncoding.UTF8);

						jg.writeStartObject();
						jg.writeStringField("username", App.prefs.getString("username", ""));
						jg.writeStringField("password", App.prefs.getString("password", ""));
						jg.writeStringField("contract", App.prefs.getString("contract", ""));
						jg.writeStringField("apikey", App.prefs.getString("apikey", ""));
						jg.writeFieldName("commands");
						jg.writeStartArray();
						jg.writeStartObject();
						jg.writeStringField("command", "Log");
						// The body is not URL-encoded, so &, = and ? are written as percent
						// escapes before they enter the form value. For example, "a=b&c" first
						// becomes "a=b%26c" and then "a%3Db%26c".
						jg.writeStringField("text", tekst.replaceAll("&", "%26")
								.replaceAll("=", "%3D")
								.replaceAll("\\?", "%3F")
								.replaceAll("%22", "\""));
						jg.writeEndObject();
						jg.writeEndArray();
						jg.writeEndObject();
						jg.close();
						os.close();

						InputStream in = urlConnection.getInputStream(); // Læser - og venter - på et svar
						if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {// 200
							throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + urlConnection.getURL());
						}
						final String responseLine = new BufferedReader(new InputStreamReader(in)).readLine();
						android.util.Log.d("sendTekstTilServer", responseLine);
						JSONObject jsonResponseLog = new JSONObject(responseLine);
						{
							if (jsonResponseLog.getInt("status") != GARSAVIO_SUCCESS) {
								throw new IOException("sendTekstTilServer. Server afviste kaldet: " + jsonResponseLog.toString(2));
							}
						}
					}

				} catch (Exception e) {
					App.rapporterOgvisFejl(e);
				}
				return null;

			}

		};

		task.execute(tekst);
	}


	/** Sender loggen (Log.getAndClearLog()) til serveren via sendTekstTilServer */
	public static void sendLogTilServer() {
		// The log text is fetched on the calling thread, and only the upload runs in the
		// background.
		Log.i("sendLogTilServer() ");
		sendTekstTilServer(Log.getAndClearLog());
	}

	/**
	 * Executes the commands in `cmds`, and notifies each command using `notifyCommandCompleted`.
	 *
	 * Blocks until completion.
	 */
	public void sendKommandoerOgNotificér(final List<CommandQueue.Element> cmds) throws IOException, Error, JSONException {
		// Builds the command array.
		JSONArray commandArray = new JSONArray();

		for (CommandQueue.Element e : cmds) {
			commandArray.put(e.json);
		}

		// Builds JSON message.
		JSONObject json = MessageUtils.buildHostCommand(commandArray);
		// Sends the command message in the body of a POST request to server's URL.
		String body = "json=" + URLEncoder.encode(json.toString(), "UTF-8");

		{
			Log.d("sendKommandoerOgNotificér " + commandArray.toString(2));
			HttpURLConnection uc = postOgTjek(App.prefs.getString("url", ""), body);

			InputStream is = uc.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String responseLine = in.readLine();
			// readLine returns null when the reply body is empty. This case throws
			// IllegalStateException, with the command array and HTTP status in the message.
			if (responseLine == null) {
				throw new IllegalStateException("responseLine er null for " + commandArray + "  " + uc.getResponseCode() + " " + uc.getResponseMessage());
			}

			in.close();

			// Parses JSON.
			Log.d("sendModtagJSON modtog " + responseLine.length() + " byte");
			// Plain logging is capped at 5000 characters, and the pretty-printed form below
			// appears only when App.verbose is set and the line is under 50000 characters.
			if (responseLine.length() < 5000) {
				Log.d("sendModtagJSON " + responseLine);
			} else {
				Log.d("sendModtagJSON " + responseLine.substring(0, 5000));
			}
			final JSONObject resp;
			// A reply starting with "<" is HTML rather than JSON. It is turned into
			// UnknownHostException, as the redirect check does, before parsing could fail with
			// JSONException.
			if (responseLine.startsWith("<")) { // HTML-side, typisk en login-side
				throw new UnknownHostException("Vi fik en HTML (login)side");
			}
			resp = new JSONObject(responseLine);

			if (App.verbose) {
				if (responseLine.length() < 50000) {
					Log.d("sendModtagJSON " + resp.toString(2)); 
				} else {
					Log.d("sendModtagJSON SVAR FOR STORT TIL AT BLIVE UDSKREVET"); 
				}
			}
			if (resp.getInt("status") != GARSAVIO_SUCCESS) {
				throw new IOException("sendModtagJSON. Server rejected request.");
			}

			JSONArray results = resp.getJSONArray("results");
			// Error is not an Exception, so catch (Exception) blocks in callers do not catch a
			// count mismatch.
			if (results.length() != cmds.size()) {
				throw new Error(results.length() + " != " + cmds.size());
			}

			Log.i("sendKommandoerOgNotificér EVENT_FLUSH_COMMANDS ended for " + cmds);
			// Distributes response messages from `resp' to the individual commands in `cmds' ...
			for (int i = 0; i < cmds.size(); i++) {
				CommandQueue.Element e = cmds.get(i);
				e.responseJson = results.getJSONObject(i);

				// ... and notifies them.
				e.cmd.notifyCommandCompleted(e);
			}
		}
	}



	/** Læser alle linjer fra buf og lukker den bagefter */
	public static StringBuilder læsOgLuk(BufferedReader buf) {
		StringBuilder text = new StringBuilder(1000);
		try {
			String line;
			while((line = buf.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			buf.close();
		} catch (IOException e) {
			Log.rapporterFejl(e);
		}
		return text;
	}



}
