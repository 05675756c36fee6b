/*
 * Shows a questionnaire or an ordinary web page in a WebView and turns the form's submission into
 * app commands. onCreateView builds the WebView from the fragment arguments. With a qfid, taken
 * from a questionrequest JSON or given directly, it looks up the form HTML in the cached forms
 * response, rewrites the form so it submits by GET to POSTDATA, and wraps it in asset markup. The
 * literal urls "x1", "x2" and "x3" load asset pages, and any other url is loaded as is.
 * MinWebViewClient catches the navigation to "POSTDATA?" and hands it to submit, which reads the
 * answers from the query string, queues or returns them, and finishes the hosting activity.
 */
package dk.garsavio.akt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.komm.Commands;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpoergerskemaFrag extends BasisFragment {
	private JSONObject questionrequest;
	/**
	 * deliveron and deliverId are filled only for free answers; qfid comes from the
	 * questionrequest when there is one, otherwise straight from the arguments.
	 */
	private String url, qfid, deliveron = null;
	private int deliverId;
	private WebView wv;
	private boolean isOpenanswer = false;

	/** Nøglen i argumenterne til den url, der skal åbnes. */
	public final static String URL = "url";
	private Bundle args;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// Retaining the instance keeps these fields across configuration changes instead of
		// rebuilding them from arguments.
		setRetainInstance(true);
		FrameLayout fl = new FrameLayout(getActivity());
		rod = fl;
		rod.setBackgroundColor(Color.WHITE);

		if (wv != null) { // dette er hvis vi genbruger frag efter dreje skærm
			// A view can have only one parent, so the WebView is detached from its old frame
			// first; addView would throw IllegalStateException otherwise.
			FrameLayout flx = (FrameLayout) wv.getParent();
			if (flx != null) flx.removeAllViews();
			fl.addView(wv);
		} else {
			wv = new WebView(getActivity());
			fl.addView(wv);
			wv.setBackgroundColor(Color.WHITE);

			args = getArguments();
			// A missing key gives false, so a missing flag means no free answer; a missing
			// deliverId below reads as 0.
			isOpenanswer = args.getBoolean("isOpenanswer");
			if(isOpenanswer) {
				deliveron = args.getString("deliveron");
				deliverId = args.getInt("deliverId");
			}
			url = args.getString(URL);

			wv.setWebViewClient(new MinWebViewClient());
			wv.getSettings().setJavaScriptEnabled(true);
			tilladZoomUdenSynligeKontroller(wv);

			try {
				AssetManager ass = getActivity().getAssets();
				String questionrequestStr = args.getString("questionrequest");
				Log.d("questionrequest="+questionrequestStr);
				if (questionrequestStr != null) {
					// A questionrequest wins over a plain qfid argument; getString throws
					// JSONException when it has no qfid, which ends in the catch below.
					questionrequest = new JSONObject(questionrequestStr);
					qfid = questionrequest.getString("qfid");
				} else {
					qfid = args.getString("qfid");
				}

				if (qfid != null) { // Microbizzes spørgeskemaer
					// The lookup returns null for an unknown qfid, so the getString that follows
					// throws and the catch below only reports it.
					JSONObject questionform = findSpørgeskemaSomHTML(qfid);
					String html = questionform.getString("html"); // garsavio spørgeskemaer

					Log.d("html= "+html.replace("<input type=", "\n<input type="));
					// With method get the fields end up in the URL query, and the emptied action
					// becomes the relative target POSTDATA, so a submit navigates to something
					// like POSTDATA?qf%5B@228.*@%5D=Bongo%21, which the web client recognises.
					html = html.replaceAll("method=\"post\"", "method=\"get\"").replaceAll("action=\"\"","action=\"POSTDATA\"");
					Log.d("html= "+html.replace("<input type=", "\n<input type="));
					String title = questionform.getString("title");
					getActivity().setTitle(title);

					// The form HTML goes between the asset wrapper start and the closing tags
					// added here; the base URL is what the relative POSTDATA action and other
					// relative links resolve against.
					wv.loadDataWithBaseURL("http://system.garsavio.dk/m/qf/",
							læsInputStreamSomStreng(ass.open("spm/wrapper_start.html"))
							+ html + "\n</body>\n</html>", "text/html","utf-8","");
				}
				else if (url.equals("x1")) { // direkte formdata_wrapper.
					// "x1" shows the wrapper asset unchanged, resolved against the assets folder.
					wv.loadDataWithBaseURL("file:///android_asset/spm/",
							læsInputStreamSomStreng(ass.open("spm/wrapper.html")), "text/html","utf-8","");
				}
				else if (url.equals("x2")) { // dynamisk kopi af formdata.html
					// "x2" applies the same rewrite as the qfid branch, but to the bundled
					// formdata.html.
					wv.loadDataWithBaseURL("file:///android_asset/spm/",
							læsInputStreamSomStreng(ass.open("spm/wrapper_start.html"))
							+ læsInputStreamSomStreng(ass.open("spm/formdata.html"))
							.replaceAll("method=\"post\"", "method=\"get\"").replaceAll("action=\"\"","action=\"POSTDATA\"")
							+ "\n</body>\n</html>",
							"text/html","utf-8","");
				}
				else if (url.equals("x3")) { // dynamisk kopi af formdata.html med garsavio som baseURL
					// "x3" is the same as "x2" except that relative links resolve against the
					// remote base URL used for real forms.
					wv.loadDataWithBaseURL(
							"http://system.garsavio.dk/m/qf/",
							læsInputStreamSomStreng(ass.open("spm/wrapper_start.html"))
							+ læsInputStreamSomStreng(ass.open("spm/formdata.html"))
							.replaceAll("method=\"post\"", "method=\"get\"").replaceAll("action=\"\"","action=\"POSTDATA\"")
							+ "\n</body>\n</html>",
							"text/html","utf-8","");
				} else
					wv.loadUrl(url); // vilkårlig hjemmeside
			} catch(Exception e) {
				// Any failure while building the page is only reported; the frame is still
				// returned, and the WebView stays blank.
				Log.rapporterFejl(e);
			}
		}
		return rod;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		// After destroy the field is cleared, so the next onCreateView builds a fresh WebView from
		// the arguments.
		wv.destroy(); // vi genbruger altså ikke web_viewet
		wv = null;
	}

	/** Hjælpemetode: læser hele strømmen ind i en streng. Returnerer "fejl" hvis læsningen fejler. */
	public static String læsInputStreamSomStreng(InputStream is) {
		String s;
		try {
			char[] buffer = new char[1024];
			StringBuilder out = new StringBuilder();
			// ISO-8859-1 maps each byte to exactly one char, so decoding never fails on any byte
			// sequence.
			Reader in = new InputStreamReader(is, "ISO-8859-1"); // kan det altid være det samme charset??
			int read;
			// read returns -1 at end of stream and ends the loop; a 0-length read appends nothing
			// and the loop goes on.
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read>0) {
					out.append(buffer, 0, read);
				}
			} while (read>=0);
			in.close();
			s = out.toString();
		} catch(Exception e) {
			Log.rapporterFejl(e);
			s = "fejl";
		}
		return s;
	}

	private void submit(String url) {
		try {
			JSONObject answers = new JSONObject();
			// WebViewClient fanger browserens navigation, og i stedet for at gå til adressen
			// læser vi svarene ud af query-delen og sender dem fra appen.
			String[] felter = url.split("\\?", 2)[1].split("\\&");
			for (String f:felter) {
				Log.d(f);
				// Only name=value pairs with exactly one '=' count; "qf%5Bx%5D=" splits to one
				// element, since trailing empty strings are dropped, so an empty answer is
				// ignored.
				String[] vv = f.split("=");
				if (vv.length == 2 && vv[0].startsWith("qf%5B")) { // Eksempel: qf%5B@228.*@%5D=Bongo%21
					// The one-argument decode turns '+' into a space and %xx escapes into
					// characters, e.g. "Bongo%21" becomes "Bongo!".
					String værdi = URLDecoder.decode(vv[1]);
					// substring(5, length-3) drops the leading "qf%5B" and the trailing "%5D";
					// e.g. "qf%5B@228.*@%5D" gives "@228.*@", while "qf%5Bab%20c%5D" gives
					// "ab%20c", which is cut at '%' to "ab".
					String nøgle = vv[0].substring(5,vv[0].length()-3).split("%")[0]; // tager altså kun texten inde i @ @ (qf%5B@ xyz @%5D)
					String glVærdi = answers.optString(nøgle, null);
					// Repeated keys, as from several ticked checkboxes, are joined with commas:
					// "a" then "b" gives "a,b".
					if (glVærdi != null) {
						Log.d("Der er flere værdier for nøgle "+nøgle+":  answers="+answers+" "+værdi);
						værdi = glVærdi + "," + værdi;
					}
					answers.put(nøgle, værdi);
				} else Log.d("ignoreret: "+f);
			}

			// The cases are tried in order: answer to a question request, free answer, then a
			// plain form whose answers go back as the activity result; a page opened by url only
			// reaches the finish step.
			if (questionrequest != null) {
				// The pending list is requested after the answer so that it is refreshed; flush
				// sends everything queued.
				Commands.queue.enqueue(Commands.AnswerQuestionRequest, new JSONObject().put("android","1")
						.put("questionrequestid", questionrequest.getString("id"))
						.put("answer", new JSONObject().put("qfid", questionrequest.getString("qfid")).put("answers", answers)));
				Commands.queue.enqueue(Commands.GetPendingQuestionRequests);
				Commands.queue.flush();
			} else if (isOpenanswer) { // frit svar afgivet inde på mobilen
				JSONObject kommandoArgs = new JSONObject();
				kommandoArgs.put("android", "1");
				kommandoArgs.put("deliveron", deliveron);
				// deliverid is sent as text, not as a number.
				kommandoArgs.put("deliverid", String.valueOf(deliverId));
				JSONObject answer = new JSONObject();
				answer.put("qfid", qfid);
				answer.put("answers", answers);
				kommandoArgs.put("answer", answer);
				Commands.queue.enqueue(Commands.AnswerQuestionFree, kommandoArgs);
				Commands.queue.flush();
			} else if (qfid != null) {
				// No command is sent here; the caller of the hosting activity receives the answers
				// as a JSON string extra.
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("answers", answers.toString()));
			}
		} catch (JSONException ex) {
			Log.rapporterFejl(ex);
		}
		// Denne metode skal afslutte modalt, dvs vi skal aldrig vende tilbage til den.
		FragmentActivity akt = getActivity();
		if (akt instanceof VisFragmentAkt) {
			akt.finish();
		} else Log.rapporterFejl(new InternalError("Jeg tør ikke afslutte aktiviteten: akt="+akt));
	}

	public static JSONObject findSpørgeskemaSomHTML(JSONObject questionrequest) throws JSONException {
		return findSpørgeskemaSomHTML(questionrequest.getString("qfid"));
	}

	public static JSONObject findSpørgeskemaSomHTML(String qfid) throws JSONException {
		if(App.udvikling) Log.d("Søger efter spørgeskema til questionrequest qfid="+qfid);
		JSONObject questionform = null;
		// The search is linear and the first form with a matching id wins; resetting questionform
		// on each miss makes the result null when nothing matches or the array is empty.
		JSONArray forms = App.senesteKonfkommandosvar.get(Commands.GetQuestionFormsAsHTML).getJSONArray("forms");
		for (int j = 0; j < forms.length();j++) {
			questionform = forms.getJSONObject(j);
			// Android's getString returns a numeric id as text, so a qfid made with String.valueOf
			// matches it.
			if (qfid.equals(questionform.getString("id"))) break;
			questionform = null;
		}
		if(App.udvikling) Log.d("Fundet spørgeskema: "+questionform);
		return questionform;
	}

	private class MinWebViewClient extends WebViewClient {
		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors are only reported; the WebView keeps whatever it shows.
			Log.rapporterFejl("onReceivedError "+description + failingUrl);
		}

		@Override public void onPageFinished(WebView view, String url) {
			Log.d("onPageFinished "+url);
		}

		/**
		 * A navigation to the form's action POSTDATA is a submit, and returning true stops the
		 * WebView from loading it; any other link is loaded by the WebView itself.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("shouldOverrideUrlLoading "+url);
			if (!url.contains("POSTDATA?")) return false;
			submit(url);
			return true;
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("onPageStarted("+url);
			// Also catches submits that do not pass through shouldOverrideUrlLoading.
			if (url.contains("POSTDATA?")) submit(url);
		}
	}

	/**Metoden kaldes for at kunne zoome uden at vise zoomkontrollerne.
	 * For SDK 11 og opefter udføres WebSettings.setDisplayZoomControls.
	 * Før SDK 11 skjules kontrollerne med reflektion. */
	public static void tilladZoomUdenSynligeKontroller(final WebView wv) {
		// Built-in zoom controls are what give pinch zoom; only their on-screen buttons are hidden
		// below.
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		try {
			// HONEYCOMB is API 11; the anonymous Runnable lets @SuppressLint cover just this one
			// newer call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new Runnable() {
					@SuppressLint("NewApi")
					public void run()  {   
						wv.getSettings().setDisplayZoomControls(false); 
					}
				}.run();
			} else {
				// Older versions have no public setting, so the WebView's zoom buttons controller
				// is fetched by reflection and its container is hidden; if this fails, zoom stays
				// enabled and only the error is reported.
				android.widget.ZoomButtonsController zoom_controll = (android.widget.ZoomButtonsController) 
						wv.getClass().getMethod("getZoomButtonsController").invoke(wv);
				zoom_controll.getContainer().setVisibility(android.view.View.GONE);
				Log.d("zoom_controll.getContainer()= "+zoom_controll.getContainer().getClass().getSimpleName()+" "+zoom_controll.getContainer());
			}
		} catch (Exception ex) {
			Log.rapporterFejl(new Exception("Kunne ikke slå zoomkontroller fra", ex));
		}
	}
}
