/*
 * Lists documents fetched from the server and, on a tap, downloads the chosen document to external
 * storage and opens it in another app. onCreateView reads the id argument and starts a background
 * command unless a retained list is already held; the JSON "documents" array from that command
 * fills the shared documents field that the adapter reads. While its view exists the fragment is
 * registered for AddPhotoToTodo completions, and each completion reloads the list. onItemClick
 * prepares a folder per document id, checks that the filename stays inside it, then streams the
 * "data" field of a GetDocumentByID response into the file before firing a view intent.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.SerializedString;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.diverse.NetworkUtils;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class Dokumentlistefrag extends BasisFragment implements AdapterView.OnItemClickListener {
  
  public static final String TYPE_PersonalDocuments = "TYPE_PersonalDocuments";
  public static final String TYPE_VIRKSOMHED = "TYPE_VIRKSOMHED";
  
  private ListView listView;
  private int todoCustomerId;
  /**
   * Last fetched list, null until a fetch succeeds; because the instance is retained it survives a
   * configuration change, so onCreateView refetches only while it is still null.
   */
  private JSONArray documents;
  
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setContentView(R.layout.vareforbrugliste_frag, inflater, container);
    setRetainInstance(true);
    
    todoCustomerId = getArguments().getInt("_id", 0);
    if (documents == null) startHentDokumentListe();
    
    listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(adapter);
    listView.setEmptyView(aq.id(R.id.tom).getView());
    listView.setOnItemClickListener(this);
    
    // Added here and removed in onDestroyView, so reloads only reach a fragment that has a view.
    Commands.AddPhotoToTodo.listeners.add(this);
    
    return rod;
  }
  
  @Override public void onDestroyView() {
    super.onDestroyView();
    Commands.AddPhotoToTodo.listeners.remove(this);
  }
  
  /**
   * Every completion reported to this listener triggers a full reload of the list; e itself is
   * only logged.
   */
  @Override public void commandCompleted(CommandQueue.Element e) throws Exception {
    Log.d(this + " commandCompleted(" + e);
    startHentDokumentListe();
  }
  
  /**
   * Shows the loading text in the empty view, then runs the command off the main thread, with the
   * busy flag cleared in finally even when the fetch fails.
   */
  private void startHentDokumentListe() {
    aq.id(R.id.tom).text(ths.getString(R.string.henter_data__));
    
    new AsyncTask() {
      protected Object doInBackground(Object[] params) {
        try {
          
          App.sætErIGang(true);
          CommandQueue.Element e;
          if (getArguments().getBoolean(TYPE_PersonalDocuments, false)) {
            e = new CommandQueue.Element(Commands.GetPersonalDocuments);
          } else if (getArguments().getBoolean(TYPE_VIRKSOMHED, false)) {
            e = new CommandQueue.Element(Commands.GetDocumentsByCustomerID, new JSONObject().put("customerid",
                todoCustomerId));
          } else {
            e = new CommandQueue.Element(Commands.GetDocumentsByTodoID, new JSONObject().put("todoid",
                todoCustomerId));
          }
          if (e == null) return null;
          
          ArrayList<CommandQueue.Element> kommando = new ArrayList<CommandQueue.Element>();
          kommando.add(e);
          // The response is read from e as soon as this call returns; any exception, including a
          // response without "documents", ends in the catch and yields null.
          App.nw.sendKommandoerOgNotificér(kommando);
          return e.responseJson.getJSONArray("documents");
          
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          App.sætErIGang(false);
        }
        return null;
      };
      
      protected void onPostExecute(Object o) {
        if (aq == null) return;
        // A null result stands for any background failure and is shown as no connection; otherwise
        // the new array replaces the old one and the list is redrawn.
        if (o == null) {
          aq.id(R.id.tom).text(R.string.ingen_forbindelse);
        } else {
          documents = (JSONArray) o;
          aq.id(R.id.tom).text(R.string.listen_er_tom);
          adapter.notifyDataSetChanged();
        }
      };
    }.execute();
    
  }
  
  private BaseAdapter adapter = new MinBaseAdapter() {
    public int getCount() {
      // Reports 0 rows until documents is set, so the empty view with its status text is shown
      // meanwhile.
      return documents == null ? 0 : documents.length();
    }
    
    public View getView(int position, View v, ViewGroup parent) {
      if (v == null) v = getLayoutInflater(null).inflate(
          R.layout.dokumentliste_celle, parent, false);
      AQuery cell = new AQuery(v);
      
      JSONObject d = documents.optJSONObject(position);
      String filtype = d.optString("type");
      
      // The icon is looked up by name from the type field, e.g. type "pdf" asks for drawable
      // gfx_filetypes_pdf; getIdentifier returns 0 when no such drawable exists, which selects the
      // unknown icon.
      int filtypeResId = getResources().getIdentifier("gfx_filetypes_" + filtype, "drawable",
          getActivity().getPackageName());
      cell.id(R.id.type).image(filtypeResId == 0 ? R.drawable.gfx_filetypes_unknown
          : filtypeResId);
      
      cell.id(R.id.titel).text(d.optString("title"));
      cell.id(R.id.oprettet).text(d.optString("createdate") + " "
          + d.optString("createtime"));
      // The size field is divided by 1000 before formatting with App.nf, e.g. 2500 becomes 2.5
      // followed by " MB".
      cell.id(R.id.størrelse).text(App.nf.format(d.optInt("size") / 1000.0) + " MB");
      cell.id(R.id.beskrivelse).text(d.optString("filename"));
      
      return v;
    }
  };
  
  public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
    // position indexes straight into documents, matching the adapter, whose count comes from the
    // same array.
    final JSONObject d = documents.optJSONObject(position);
    final int dokumentId = d.optInt("id");
    final String filtype = d.optString("type");
    
    File rodmappe;
    // getExternalFilesDir exists only from Froyo on, so older devices use a Garsavio folder at the
    // external storage root.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      rodmappe = new File(Environment.getExternalStorageDirectory(), "Garsavio");
    } else {
      rodmappe = getActivity().getExternalFilesDir(null);
    }
    
    final File destinationsmappe = new File(rodmappe, "dok/" + dokumentId);
    // mkdirs returns false both on failure and when the folder already exists, so exists() is the
    // real test for unusable storage.
    destinationsmappe.mkdirs();
    if (!destinationsmappe.exists()) {
      App.kortToast(R.string.eksternt_lager_er_utilgængeligt);
      return;
    }
    
    final File destinationsfil = new File(destinationsmappe, d.optString("filename"));
    // The filename comes from the server; comparing canonical paths resolves ".." segments, so a
    // name like "../x" that would escape the document folder is refused before anything is
    // written.
    if (!liggerIMappe(destinationsmappe, destinationsfil)) {
      App.kortToast(getString(R.string.filen_kunne_ikke_hentes));
      return;
    }
    
    new AsyncTask() {
      protected Object doInBackground(Object[] params) {
        try {
          App.sætErIGang(true);
          Log.d("Åbner " + d.toString(2));
          // A file already on disk is reused without re-downloading, so a changed file stays
          // until deleted; the folder per document id keeps same-named files from different
          // documents apart.
          if (destinationsfil.exists()) return "ok";
          
          destinationsmappe.mkdirs();
          App.kortToast(getString(R.string.henter_data__));
          
          // The command JSON is URL-encoded into the json query parameter appended to the stored
          // "url" preference and sent as a GET.
          final JSONObject json = MessageUtils.buildHostCommand(
              new JSONArray().put(
                  new JSONObject().put("command", Commands.GetDocumentByID.name()).put("documentid",
                      dokumentId)));
          String url = App.prefs.getString("url", "") +
              "?json=" + URLEncoder.encode(json.toString(), "UTF-8");
          HttpURLConnection urlConnection = NetworkUtils.åbnGETURLConnection(url);
          InputStream is = urlConnection.getInputStream();
          JsonParser jp = new JsonFactory().createJsonParser(is);
          
          // Skip through the streamed response until the "data" field is reached
          int leder = 0;
          // nextFieldName advances one token and returns true only when that token is the field
          // name "data"; every other token costs one pass, and once the count passes 1000 the
          // search stops with an exception carrying the last token seen.
          while (!jp.nextFieldName(new SerializedString("data"))) {
            String log =
                "leder efter data.... " + jp.getCurrentToken() + ";" + jp.getText() + " "
                    + jp.isClosed() + " " + is.available();
            Log.d(log);
            if (leder++ > 1000) {
              Log.d("STOPPER!");
              throw new IllegalStateException(log);
            }
          }
          JsonToken current = jp.nextToken();
          
          // Jackson's getBinaryValue decodes the string value as base64 into memory, which lets
          // the stream and connection close before the file is written; any other token counts as
          // a failed download.
          if (current == JsonToken.VALUE_STRING) {
            byte[] b = jp.getBinaryValue();
            Log.d("Vi fik byte: " + b.length);
            jp.close();
            is.close();
            urlConnection.disconnect();
            
            // A file that could not be written whole is deleted, so it is not reused later.
            FileOutputStream fos = new FileOutputStream(destinationsfil);
            try {
              fos.write(b);
              fos.close();
            } catch (IOException ex) {
              fos.close();
              destinationsfil.delete();
              throw ex;
            }
          } else {
            jp.close();
            is.close();
            urlConnection.disconnect();
            return null;
          }
          
          return "ok";
        } catch (IOException e) {
          Log.e("netfejl", e);
        } catch (Throwable e) {
          Log.rapporterFejl(new IOException(d.toString()));
          Log.rapporterFejl(e);
        } finally {
          App.sætErIGang(false);
        }
        return null;
      }
      
      protected void onPostExecute(Object res) {
        // Skips everything when the fragment is no longer attached, since startActivity needs an
        // activity.
        if (getActivity() == null) return;
        if ("ok".equals(res)) {
          try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // The type field serves as a file extension, e.g. "pdf" maps to application/pdf; an
            // unknown extension gives null, and the wildcard type then lets any app be offered,
            // while a failure such as no matching app ends in the could-not-open toast.
            String mimetype = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(filtype);
            i.setDataAndType(Uri.fromFile(destinationsfil), mimetype == null ? "*/*" : mimetype);
            startActivity(i);
          } catch (Exception e) {
            Log.rapporterFejl(e);
            App.kortToast(getString(R.string.filen_kunne_ikke_åbnes));
          }
        } else {
          App.kortToast(getString(R.string.filen_kunne_ikke_hentes));
        }
      }
    }.execute();
  }
  
  /**
   * Appending the separator stops a folder such as dok/12 from matching a path under dok/123 by
   * prefix alone; if a canonical path cannot be resolved the file is treated as outside.
   */
  private static boolean liggerIMappe(File mappe, File fil) {
    try {
      String mappesti = mappe.getCanonicalPath() + File.separator;
      return fil.getCanonicalPath().startsWith(mappesti);
    } catch (IOException e) {
      return false;
    }
  }
  
}
