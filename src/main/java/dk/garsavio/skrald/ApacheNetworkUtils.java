package dk.garsavio.skrald;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ImagesDbAdapter;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.CommandQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for all things network related sending and retrieving data to/from the Garsavio server.
 */
public class ApacheNetworkUtils {
	private static final String TAG="MBIZZ " + ApacheNetworkUtils.class.getSimpleName();
	


	
	HttpClient client=getNewHttpClient();


		
		private HttpClient getNewHttpClient() {
		    try {
		        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        trustStore.load(null, null);
		 
		        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		 
		        HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, "UTF-8");
		 
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));
		 
		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		 
		        return new DefaultHttpClient(ccm, params);

		    } catch (Exception e) {
		        return new DefaultHttpClient();
		    }
		}

		public class MySSLSocketFactory extends SSLSocketFactory {
		    SSLContext sslContext = SSLContext.getInstance("TLS");
		 
		    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,            KeyStoreException, UnrecoverableKeyException {
		        super(truststore);
		 
		        // use the system's default trust managers
		        sslContext.init(null, null, null);
		    }
		 
		    @Override
		    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		    }
		 
		    @Override
		    public Socket createSocket() throws IOException {
		        return sslContext.getSocketFactory().createSocket();
		    }
		}


	public ApacheNetworkUtils() {

		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);


		
	}

	/** Åbn en URL, anvendes f.eks. på billeder */
	public  InputStream åbnUrlInputstream(String url) throws IOException {


        HttpGet get = new HttpGet(url);

        // Execute the request
        HttpResponse response;
        response = client.execute(get);

		return response.getEntity().getContent();
	}	
	
	/** Åbn en GET forespørgsel i form af en JSON objekt */
	public InputStream åbnGetHJsonInputStream(String url, String json) throws IOException {
		
		url += "?json=" + URLEncoder.encode(json, "UTF-8");
        Log.d("sendModtagJSON request= " + url);
        
		return åbnUrlInputstream(url);
	}
	
	/** Åbn en POST med denne JSON værdi som data */
	public static InputStream åbnPostJsonInputStream(String url, String json) throws IOException {
		URL u = new URL(url);
		URLConnection uc = u.openConnection();
		uc.setDoOutput(true);

		OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream());
		wr.write("json=");
		wr.write(URLEncoder.encode(json, "UTF-8"));
		wr.flush();
		wr.close();

		return uc.getInputStream();
	}

	/** Sender kommandoerne til serveren og notificerer hver kommando med sit svar */
	public void sendKommandoerOgNotificér(ArrayList<CommandQueue.Element> cmds) throws IOException, Error, JSONException {

		Log.d("cmds=" + cmds);
		JSONArray commandArray = new JSONArray();
		for (CommandQueue.Element e : cmds) commandArray.put(e.json);

		String TAG = "sendKommandoerOgNotificér";
		Log.d(TAG, commandArray.toString(2));
		
		JSONObject json = MessageUtils.buildHostCommand(commandArray);
		
        String url = App.prefs.getString("url", "");

		// Hent og udskriv resultatet
		InputStream is= åbnGetHJsonInputStream(url, json.toString());
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String responseLine = in.readLine();
		
		in.close();
		if (responseLine == null) throw new IOException("sendModtagJSON. Tomt svar fra serveren.");

		Log.d("sendModtagJSON modtog " + responseLine.length() + " byte");
		Log.d("sendModtagJSON " + responseLine);

		JSONObject resp = new JSONObject(responseLine);
		
		if (responseLine.length() < 50000) Log.d("sendModtagJSON " + resp.toString(2));
		else Log.d("sendModtagJSON SVAR FOR STORT TIL AT BLIVE UDSKREVET");
		
		if (resp.getInt("status") != GARSAVIO_SUCCESS) throw new IOException("sendModtagJSON. Server rejected request.");

		JSONArray results = resp.getJSONArray("results");
		if (results.length() != cmds.size()) throw new Error(results.length() + " != " + cmds.size());
	
		
		/*
		 * Notifer nu alle kommandoerne
		 */
		Log.i(TAG, "EVENT_FLUSH_COMMANDS ended for " + cmds);
		
		for (int i = 0; i < cmds.size(); i++) {
			CommandQueue.Element e = cmds.get(i);
			e.responseJson =  results.getJSONObject(i);
			e.cmd.notifyCommandCompleted(e);
		}		
		
		
	}
	
	/**
	 * Uploader alle ventende billeder fra billeddatabasen til deres opgaver.
	 * 
	 * @return true if all is ok, well
	 * @throws IOException
	 * @throws JSONException 
	 */
	public static boolean udførAddPhotoToTodo() throws JSONException, IOException {
		
		ImagesDbAdapter dbHelper = new ImagesDbAdapter();
		Cursor cursor = null;
		
		try {
			dbHelper.open();
			cursor = dbHelper.fetchAll();
			while (cursor.moveToNext()) {
				/*
				 * cursor indeholder nu alle "upload-jobs". Der kan mere forekomme hvis flere
				 * billeder er blevet taget hen over for eksempel en hel dag og kun eventuelt uploades
				 * her og nu fordi NETVÆRKET har været tilgængeligt.
				 */
				int colIndex = cursor.getColumnIndex("todoId");
				int todoId = cursor.getInt(colIndex);
				colIndex = cursor.getColumnIndex("filename");
				String filename = cursor.getString(colIndex);
				colIndex = cursor.getColumnIndex("_id");
				int id = cursor.getInt(colIndex);
				/*
				 * Check at filen er her fysisk
				 */
				
				File file = new File(filename);
				// the upload job is deleted, so the next run goes on with the other images
				if (!file.exists()) {
					dbHelper.deleteId(id);
					throw new IOException("Image not found");
				}
				if (file.length() == 0) {
					dbHelper.deleteId(id);
					throw new IOException("Image empty");
				}
				
				// open connection
				URL u = new URL(App.prefs.getString("url", ""));
				URLConnection uc = u.openConnection();
				uc.setDoOutput(true);

				// write request in JSON outputstream
				OutputStream os = uc.getOutputStream();
				os.write("json=".getBytes());
				
				// now we build the content of the JSON object
				JsonFactory jfactory = new JsonFactory();
				JsonGenerator jg = jfactory.createJsonGenerator(os, JsonEncoding.UTF8);

				jg.writeStartObject();
				jg.writeStringField("username", App.prefs.getString("username", ""));
				jg.writeStringField("password", App.prefs.getString("password", ""));
				jg.writeStringField("contract", App.prefs.getString("contract", ""));
				jg.writeStringField("apikey", App.prefs.getString("apikey", ""));

				jg.writeFieldName("commands");
				jg.writeStartArray();
				{
					jg.writeStartObject();

					jg.writeStringField("command", "AddPhotoToTodo");
					jg.writeStringField("todoid", String.valueOf(todoId));
					jg.writeStringField("title", "Uploaded by Garsavio Mobile");
					jg.writeFieldName("imagedata");

					// read image and attach to POST
					FileInputStream fileInput = new FileInputStream(file);					

					byte[] bFile = new byte[(int) file.length()];
					fileInput.read(bFile);
					fileInput.close();
					
					jg.writeBinary(bFile);

					jg.writeEndObject();
				}
				jg.writeEndArray();

				jg.writeEndObject();
				jg.close();

				// Hent og udskriv resultatet
				InputStream in = uc.getInputStream();
				BufferedReader bin = new BufferedReader(new InputStreamReader(in));
				String responseline = bin.readLine();
				bin.close();
				
				Log.d(TAG, "udførAddPhotoToTodo " + responseline);
				
				JSONObject response = new JSONObject(responseline);
				if (response.getInt("status") != GARSAVIO_SUCCESS) throw new IOException("udførAddPhotoToTodo. Server rejected request.");
				
				Log.d(TAG, "udførAddPhotoToTodo. Server accepted request.");

				// request has been processed, now delete the upload job

				cursor.close();
				dbHelper.deleteId(id);
				
				// now deal with next upload or the end...
				
				cursor = dbHelper.fetchAll();
				if (cursor.getCount() == 0) break;
			}
			
			cursor.close();

		} finally {
			if (cursor != null) cursor.close();
			dbHelper.close();
		}

		return true;
	}

	
	public static final int UPLOAD_IMAGE_WIDTH = 1024;

	/** Code returned by Garsavio when the request resulted in a success */
	public static final int GARSAVIO_SUCCESS = 1;


}
