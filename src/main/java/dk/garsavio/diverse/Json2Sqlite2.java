/*
 * Downloads all changes since a given time from the server in one batched JSON request and streams
 * the reply into local SQLite tables inside a single transaction.
 * getCustomersTodosProductsEtcByLastChange builds the commands and owns the transaction.
 * sendKommandoerOgParseSvar sends them and reads the top-level reply with a Jackson streaming
 * parser, giving each result object to parseResult, which sends arrays named in tabelMapping to
 * addJsonToTable. A result carrying a resumekey makes its command be re-sent with that key,
 * recursively, up to NR_OF_RESUMETOOLMAX rounds. Tool rows also feed the ToolClassTool and
 * ToolGroup tables through ORMLite DAOs, sharing the static helper sDbH, which is closed and
 * cleared after each download.
 */
package dk.garsavio.diverse;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.db.Tools;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.ToolClassTool;
import dk.garsavio.model.ToolGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json2Sqlite2 {
    /**
     * When true, commands whose result carried a resumekey are sent again with that key.
     */
    private static final boolean RESUMEKEY = true;
    private static final boolean VERBOSE = false;

    private static final String TAG = Json2Sqlite2.class.getSimpleName();

    /**
     * Lazily created helper, set back to null after each download so the next call gets a fresh
     * one.
     */
    private static ServerDatabaseHelper sDbH = null;

    private static ServerDatabaseHelper getServerDbHelper() {
        if (sDbH == null) {
            sDbH = ServerDatabaseHelper.getHelper();
        }
        return sDbH;
    }

    /**
     * Splits changeDateTime into separate date and time strings for the commands and returns the
     * server's date and time from the reply, for use as the next changeDateTime; a non-OK reply
     * throws and nothing is kept.
     */
    public static Date getCustomersTodosProductsEtcByLastChange(String url, Date changeDateTime) throws IOException, JSONException, ParseException {
        String changedate = MessageUtils.dateFormat.format(changeDateTime);
        String changetime = MessageUtils.timeFormat.format(changeDateTime);
        // Opbyg kommandoer til at hente alle ændringer siden changeDateTime
        JSONArray kommandoer = new JSONArray()
                .put(new JSONObject().put("command", Commands.GetCustomersByLastChange).put("changedate", changedate).put("changetime", changetime))
                .put(new JSONObject().put("command", Commands.GetTodosByLastChange).put("changedate", changedate).put("changetime", changetime))
                .put(new JSONObject().put("command", Commands.GetProductsByLastChange).put("changedate", changedate).put("changetime", changetime))
                .put(new JSONObject().put("command", Commands.GetPersonsByLastChange).put("changedate", changedate).put("changetime", changetime))
                .put(new JSONObject().put("command", Commands.GetRelationsByLastChange).put("changedate", changedate).put("changetime", changetime))
                .put(new JSONObject().put("command", Commands.GetToolsByLastChange).put("changedate", changedate).put("changetime", changetime));
        // The product-use command is sent with the date only, without changetime.
        kommandoer.put(new JSONObject().put("command", Commands.GetProductUseByLastChange).put("changedate", changedate));
        kommandoer.put(new JSONObject().put("command", Commands.GetUsersByLastChange).put("changedate", changedate).put("changetime", changetime));
        long startTid = System.currentTimeMillis();
        SQLiteDatabase db = getServerDbHelper().getWritableDatabase();
        Date opdateringstid;
        try {
            // Every insert, across all commands and resume rounds, happens in this one
            // transaction; any exception skips setTransactionSuccessful, so endTransaction rolls
            // everything back.
            db.beginTransaction();
            // The round counter is static, so it must be reset before each download.
            NR_OF_RESUMETOOL = 0; // Nulstil rekursionstælleren
            opdateringstid = sendKommandoerOgParseSvar(url, kommandoer, db, startTid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Runs even on failure, so the helper is always closed and re-fetched next time.
            if (sDbH != null) {
                sDbH.close();
                sDbH = null;
            }
        }
        Log.i(TAG, "Database content download tog " + (System.currentTimeMillis() - startTid));
        return opdateringstid;
    }

    /**
     * Upper limit on recursive resume rounds within one download.
     */
    private static int NR_OF_RESUMETOOLMAX = 60;
    private static int NR_OF_RESUMETOOL = 0;

    /**
     * Sends the commands as one GET, parses the reply field by field, inserts result data into db,
     * then recursively re-sends any commands that got a resumekey; returns the date and time from
     * this reply.
     */
    private static Date sendKommandoerOgParseSvar(String url, JSONArray kommandoer, SQLiteDatabase db, long startTid) throws JSONException, IOException, ParseException {
        if (App.verbose) Log.d("sendKommandoerOgParseSvar" + kommandoer.toString(2));
        String json = MessageUtils.buildHostCommand(kommandoer).toString();
        // The whole command object travels URL-encoded in the json query parameter.
        HttpURLConnection urlConnection = NetworkUtils.åbnGETURLConnection(url + "?json=" + URLEncoder.encode(json, "UTF-8"));
        InputStream is = urlConnection.getInputStream();
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP-svar var " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + " for " + url);
        }
        String msg = null;
        JsonFactory factory = new JsonFactory();
        JsonParser jp = factory.createJsonParser(new InputStreamReader(is, "ISO-8859-1"));
        Log.i(TAG, "Database content download - forbindelse oprettet - det tog " + (System.currentTimeMillis() - startTid));
        JSONArray gentagKommandoer = new JSONArray();
        int antalSkippet = 0;
        int kommandoNr = 0;
        String date = "";
        String time = "";
        // The loop reads each field name, then advances to its value before dispatching on the
        // name.
        jp.nextToken(); // første token er START_OBJECT
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String felt = jp.getCurrentName();
            jp.nextToken();
            if ("msg".equals(felt)) {
                msg = jp.getText();
            } else if ("status".equals(felt)) {
                // Ignoreres; msg afgør om svaret er OK
            } else if ("date".equals(felt)) {
                date = jp.getText();
            } else if ("time".equals(felt)) {
                time = jp.getText();
            } else if ("results".equals(felt)) {
                // Results come in the same order as the commands, so kommandoNr indexes
                // kommandoer; for example, in the first round a resumekey on the third result
                // re-sends the products command.
                if (jp.getCurrentToken() != JsonToken.START_ARRAY) throw new IllegalStateException("xxx");
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String resumekey = parseResult(jp, db);
                    if (RESUMEKEY && resumekey != null) {
                        JSONObject kom = kommandoer.getJSONObject(kommandoNr);
                        Log.i("Kommando " + kom + " fik resumekey=" + resumekey);
                        // Changes the command object in place and reuses it, so the next round
                        // sends the same command plus its resumekey.
                        kom.put("resumekey", resumekey);
                        gentagKommandoer.put(kom);
                    }
                    kommandoNr++;
                }
            } else {
                Log.d("skippet1: " + felt);
                // Post-increment means the 102nd unknown top-level field aborts the download.
                if (antalSkippet++ > 100) {
                    throw new IOException("Skippet for mange gange, stopper");
                }
            }
        }
        jp.close();
        is.close();
        urlConnection.disconnect();
        // If the reply had no date or time, the string is just a space and parsing throws
        // ParseException.
        Date opdateringstid = MessageUtils.dateTimeFormat.parse(date + " " + time);
        if (gentagKommandoer.length() > 0) {
            if (App.udvikling || App.EMULATOR) {
                App.langToast("RESUME\n" + gentagKommandoer.toString(2));
            }
            Log.d("REZANR_OF_RESUMETOOL", NR_OF_RESUMETOOL);
            // Each round increments the counter; at the limit it is reset to 0 and the remaining
            // resume commands are not sent. The recursive call's return value is not used, so the
            // time from this reply is returned.
            if (NR_OF_RESUMETOOL < NR_OF_RESUMETOOLMAX) {
                NR_OF_RESUMETOOL++;
                sendKommandoerOgParseSvar(url, gentagKommandoer, db, startTid);
            } else {
                NR_OF_RESUMETOOL = 0;
            }
        }
        // Checked after the resume rounds; the exception reaches the caller before
        // setTransactionSuccessful, so the transaction is rolled back.
        if (!"OK".equals(msg)) {
            App.langToast(msg);
            throw new IOException("RULLER TRANSAKTION TILBAGE! msg=" + msg);
        }
        return opdateringstid;
    }

    /**
     * Consumes one result object; a status other than "1" throws, arrays named in tabelMapping are
     * inserted into that table, and the resumekey, or null, is returned.
     */
    private static String parseResult(JsonParser jp, SQLiteDatabase db) throws IOException, IllegalStateException {
        String resumekey = null;
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new IllegalStateException("xxx");
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String jsonVarNavn = jp.getCurrentName();
            jp.nextToken();
            if ("status".equals(jsonVarNavn)) {
                String status = jp.getText();
                if (!"1".equals(status)) throw new IOException("status var " + status);
            } else if ("resumekey".equals(jsonVarNavn)) {
                resumekey = jp.getText();
                if (App.udvikling || App.EMULATOR) {
                    App.kortToast("resumekey\n" + resumekey);
                }
            } else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                HashMap<String, String> columnNames = ServerDatabaseHelper.tabelMapping.get(jsonVarNavn);
                if (columnNames != null) {
                    addJsonToTable(jp, db, jsonVarNavn, columnNames);
                } else {
                    Log.d("TABEL UKENDT:  " + jsonVarNavn);
                }
            } else if ("entriesleft".equals(jsonVarNavn)) {
                // entriesleft is only logged.
                Log.d("REZAentriesleft", jp.getIntValue());
            } else {
                Log.d("skippet2: " + jsonVarNavn + " " + jp.getText());
            }
        }
        return resumekey;
    }

    /**
     * Copies each key of o into cv as a string, renaming id to _id, and returns the same cv.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject o, ContentValues cv) throws JSONException {
        Iterator<String> i = o.keys();
        while (i.hasNext()) {
            String k = i.next();
            String v = o.getString(k);
            if (k.equals("id")) k = "_id";
            cv.put(k, v);
        }
        return cv;
    }

    /**
     * Stream parser der parser alle data fra et array af objekter og indsætter
     * det i en database
     * <p/>
     * Tabelnavnene og åbning og lukning af JsonParseren gøres udenfor
     *
     * @param jp            Parseren, placeret ved starten af et array af objekter
     * @param db            Databasen som skal indsættes data i
     * @param table         Tabellen som skal der skal indsættes i
     * @param jsonColumnMap Mapping af json-felter til kolonner i databasetabellen
     * @throws IOException
     */
    private static void addJsonToTable(JsonParser jp, SQLiteDatabase db, String table, HashMap<String, String> jsonColumnMap) throws IOException {
        // One ContentValues is reused for every row and cleared at the start of each object.
        ContentValues række = new ContentValues();
        // Unknown and missing fields are tracked only from the first row, since they are updated
        // only while første is true.
        HashSet<String> ukendteFelter = new LinkedHashSet<>();
        HashSet<String> forventedeFelter = new HashSet<>(jsonColumnMap.keySet());
        boolean første = true;
        int antal = 0;
        // Reads objects until the token after an object is not START_OBJECT, normally the
        // END_ARRAY.
        while (jp.nextToken() == JsonToken.START_OBJECT) {
            række.clear();
            antal++;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String felt = jp.getCurrentName();
                String kolonne = jsonColumnMap.get(felt);
                JsonToken tok = jp.nextToken();
                // In the tools table the JSON field class always goes to the classTool column,
                // whatever the mapping says.
                if (table.equals("tools") && felt.equals("class")) {
                    kolonne = "classTool";
                }
                String val = "";
                // Integer arrays are joined with commas, so [3, 7, 12] becomes "3,7,12"; elements
                // that are not integers are skipped.
                if (tok == JsonToken.START_ARRAY) {
                    // List of integer values, joined with commas
                    // An empty list results in an empty string
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT){
                            if (val.length() == 0) {
                                val = jp.getText();
                            } else {
                                val = val + "," + jp.getText();
                            }
                        }
                    }
                } else {
                    val = jp.getText();
                }
                // Fields with no mapped column are left out of the row.
                if (kolonne != null) række.put(kolonne, val);
                if (første) {
                    if (kolonne != null) {
                        forventedeFelter.remove(felt);
                    } else {
                        ukendteFelter.add(felt + (val.length() == 0 ? "" : " /* " + val + " */"));
                    }
                }
            }
            // Each tools row also updates the tool class and group tables before it is stored.
            if (table.equals("tools")) {
                if (række != null && række.size() > 0 && antal > 0) {
                      inserToolClassAndGroup(række);
                    }
            }
            // replace inserts the row or overwrites the row with the same key, so rows downloaded
            // again replace the old ones.
            db.replace(table, null, række);
            første = false;
        }
        Log.d("Satte " + antal + " poster ind i " + table);
        if (!ukendteFelter.isEmpty()) {
            Log.d(table + " har ukendte felter: " + ukendteFelter);
        }
        if (antal > 0 && !forventedeFelter.isEmpty()) {
            Log.d(table + " manglede forventede felter: " + forventedeFelter);
        }
        if (antal > 0) {
            // Logs the last row read, since række still holds it.
            Log.d("Eksempel: " + række);
        }
        // Rows with _id '0' are removed after each table load.
        String selection = "_id='0'";
        int sletNul = db.delete(table, selection, null);
        if (sletNul > 0) {
            Log.d("Slettede " + sletNul + " poster med id_='0' fra " + table);
        }
    }

    /**
     * Adds a ToolClassTool row only if no row with the same classTool exists, and a ToolGroup row
     * only if none with the same group exists, so the first tool seen keeps its id there. An
     * SQLException is reported and not rethrown.
     */
    private static void inserToolClassAndGroup(ContentValues række) {
        if (række!= null && række.size() > 0) {
            String classToolStr = række.getAsString(Tools.classTool.col());
            String groupStr = række.getAsString("'group'");
            try {
                Dao<ToolClassTool, Integer> toolUniqueDao = getServerDbHelper().getToolUniqueDao();
                Dao<ToolGroup, Integer>toolGroupDao = getServerDbHelper().getToolGroupDao();
                // create a query builder to query tools
                if (toolUniqueDao != null && classToolStr != null) {
                        ToolClassTool ny = new ToolClassTool(række.getAsInteger("_id"), classToolStr, groupStr);
                        QueryBuilder<ToolClassTool, Integer> qb = toolUniqueDao.queryBuilder();
                        qb.where().eq(Tools.classTool.col(),classToolStr);
                        PreparedQuery<ToolClassTool> preparedQuery = qb.prepare();
                        ToolClassTool eksisterende = toolUniqueDao.queryForFirst(preparedQuery);
                        if (eksisterende == null) {
                                toolUniqueDao.createOrUpdate(ny);
                        }
                }
                if (toolGroupDao != null&& classToolStr != null && groupStr != null) {
                        ToolGroup ny = new ToolGroup(række.getAsInteger("_id"), classToolStr, groupStr);
                        QueryBuilder<ToolGroup, Integer> qb = toolGroupDao.queryBuilder();
                        qb.where().eq(Tools.group.name(),groupStr);
                        PreparedQuery<ToolGroup>preparedQuery = qb.prepare();
                        ToolGroup eksisterende = toolGroupDao.queryForFirst(preparedQuery);
                        if (eksisterende == null) {
                                toolGroupDao.createOrUpdate(ny);
                        }
                }
            } catch (SQLException e) {
                Log.rapporterFejl(e);
            }
        }
    }
}
