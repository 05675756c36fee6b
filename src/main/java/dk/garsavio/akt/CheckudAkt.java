/*
 * Shows the check-out screen for the current check-in and, when the user confirms, sends the
 * check-out through Checkin, optionally with a time registration built from a note, a work area
 * and star markings. onCreate builds the work-area spinner from the cached GetWorkareas response.
 * It then calls commandCompleted(null), which copies the object type and id of the check-in into
 * fields. Only after that does it apply the GetMobileAppSettings function flags and build the
 * checkpoint list, because both read those fields. Later GetCheckIn and GetPendingQuestionRequests
 * results run commandCompleted again until onDestroy unregisters the activity.
 */
package dk.garsavio.akt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Todos;
import dk.garsavio.diverse.Utils;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Aktivitet til 'Check ud'
 */
public class CheckudAkt extends BasisAktivitet implements View.OnClickListener {

	/**
	 * Parallel lists where index i of the titles matches index i of the ids, and also spinner
	 * position i; index 0 holds the placeholder with an empty id.
	 */
	private ArrayList<String> workareasStr, workareasId;
	private Spinner spinnerArbejdsområde;
	
	/**
	 * Copied from the check-in by commandCompleted only when both objecttype and objectid are
	 * present; objectid is meaningful only while objecttype is non-null.
	 */
	private String objecttype = null;
	private int objectid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkud_akt);

		aq.id(R.id.buttonCheckud).clicked(this);
		aq.id(R.id.checkBoxRegistrerTid).clicked(this);
		
		try {
			spinnerArbejdsområde = aq.id(R.id.arbejdsområde).getSpinner();
			
			// The placeholder is added to both lists first so that spinner position 0 means no
			// choice and real work areas start at 1.
			workareasStr = new ArrayList<String>();
			workareasId = new ArrayList<String>();
			workareasId.add("");
			workareasStr.add("(vælg arbejdsområde)");
			
			// With no "workareas" array only the placeholder remains, and checkUd then sends no
			// workareaid.
			JSONArray workareasjson = App.senesteKonfkommandosvar.get(Commands.GetWorkareas).optJSONArray("workareas");
			if (workareasjson != null) for (int i = 0; i < workareasjson.length(); i++) {

				JSONObject waj = workareasjson.getJSONObject(i);
				workareasId.add(waj.getString("id"));
				workareasStr.add(waj.getString("title"));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, workareasStr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinnerArbejdsområde.setAdapter(adapter);
			
			// Must run before the function checks below and before opdaterTjekpunkter, since it
			// fills objecttype and objectid; if nothing is checked in it calls finish(), but
			// onCreate still runs to its end.
			commandCompleted(null);	// Kører denne kode så den sikkert opdaterer oplysninger i Checkud-aktivitet
			
			// getJSONArray throws when "functions" is missing, and the catch below then also hides
			// the work-area spinner, because the whole block shares that catch.
			HashSet<String> functions = Utils.jsonArrayTilHashSet(App.senesteKonfkommandosvar.get(Commands.GetMobileAppSettings).getJSONArray("functions"));
			
			// For customers with NoCustomerRegistration both the checkbox and the registration
			// fields are hidden, so checkUd always takes the no-registration branch.
			if (objecttype != null && objecttype.equals("Customer") && functions.contains("NoCustomerRegistration")) {
				
				aq.id(R.id.registrerTidContainer).gone();
				aq.id(R.id.checkBoxRegistrerTid).gone();
				
			} else {
				if (functions.contains("Checkout_Registration_None")) {
					aq.id(R.id.checkBoxRegistrerTid).gone();
				}
				
	
				if (functions.contains("Checkout_Registration_Optional_On")) {
					aq.id(R.id.checkBoxRegistrerTid).getCheckBox().setChecked(true);
					visSkjulRegistrerTid();
				}
	
				if (functions.contains("Checkout_Registration_Required")) {
					aq.id(R.id.checkBoxRegistrerTid).getCheckBox().setChecked(true);
					// aq still points at checkBoxRegistrerTid, so this disables that checkbox and
					// keeps registration forced on.
					aq.enabled(false);
					visSkjulRegistrerTid();
				}
	
				aq.id(R.id.star1).getView().setVisibility(functions.contains("Registration_Star1") ? View.VISIBLE : View.GONE);
				aq.id(R.id.star2).getView().setVisibility(functions.contains("Registration_Star2") ? View.VISIBLE : View.GONE);
				aq.id(R.id.star3).getView().setVisibility(functions.contains("Registration_Star3") ? View.VISIBLE : View.GONE);
				aq.id(R.id.star4).getView().setVisibility(functions.contains("Registration_Star4") ? View.VISIBLE : View.GONE);
				// The markings container is shown only if at least one of the four star flags is
				// present.
				aq.id(R.id.markeringer).getView().setVisibility(functions.contains("Registration_Star1") || functions.contains("Registration_Star2") || functions.contains("Registration_Star3") || functions.contains("Registration_Star4") ? View.VISIBLE : View.GONE);
			}
			
		} catch (JSONException ex) {
			Log.rapporterFejl(ex);
			aq.id(R.id.arbejdsområde).gone();
		}
		
		// Registered after the initial setup; onDestroy removes both registrations.
		Commands.GetCheckIn.listeners.add(this);	// GetCheckin oplyser bla om objekttypen
		Commands.GetPendingQuestionRequests.listeners.add(this);

		opdaterTjekpunkter();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Commands.GetCheckIn.listeners.remove(this);
		Commands.GetPendingQuestionRequests.listeners.remove(this);
	}

	/**
	 * Called once from onCreate with e == null and again for each completed GetCheckIn or
	 * GetPendingQuestionRequests command; it refreshes the description text and the stored object,
	 * and on a null or question-request call also the questionnaire notice and the spinner choice.
	 */
	@Override
	public void commandCompleted(CommandQueue.Element e) throws JSONException {
		if (!Checkin.isCheckedIn()) {
			finish();
			return;
		}
		
		JSONObject ci = Checkin.getCheckIn();
		String readable = ci.optString("readable");
		Log.d("readable=" + readable);
		aq.id(R.id.textViewChecketIndBeskrivelse).text(readable);
		visSkjulRegistrerTid();
		
		// These locals shadow the fields; the code below uses the locals, which stay null if
		// getString throws for a missing key.
		String objecttype = null, objectid = null;
		try {
			objecttype = ci.getString("objecttype");
			objectid = ci.getString("objectid");
			if (objecttype != null && objectid != null) { // Hvis vi ved hvilket objekt vi er checked ind på, bevares oplysningen (findUdeståendeTilknyttedeSpørgeskemaer bruger den oplysning)
				this.objecttype = objecttype;
				this.objectid = Integer.parseInt(objectid);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		
		if (e == null || e.cmd == Commands.GetPendingQuestionRequests) {
			
			ArrayList<JSONObject> questionrequests = findUdeståendeTilknyttedeSpørgeskemaer(objectid, objecttype);
			// More than one request shows a count text; exactly one leaves the container and its
			// text as laid out; zero hides the container.
			if (questionrequests.size() > 1) {
				String content = getResources().getString(R.string.der_er_X_spørgeskemaer_til_udfyldelse, questionrequests.size());
				aq.id(R.id.derErSpørgeskemaerDerVenterTekst).text(content).clicked(this);
			} else if (questionrequests.size() == 0) {
				aq.id(R.id.derErSpørgeskemaerDerVenterContainer).gone();
			}
			
			// Clicks on the text or the container reach the final else branch of onClick, which
			// opens the details activity.
			aq.id(R.id.derErSpørgeskemaerDerVenterTekst).clicked(this);
			aq.id(R.id.derErSpørgeskemaerDerVenterContainer).clicked(this);
			
			
			if (objectid != null && objecttype.equals(Checkin.OBJEKTTYPE_Todo)) {
				Cursor c = App.db.rawQuery("SELECT workareaid FROM todos WHERE todos._id = ?", new String[] { objectid });
				if (c.moveToNext()) {
					int index = workareasId.indexOf(c.getString(c.getColumnIndex("workareaid")));
					if (index >= 0) {
						spinnerArbejdsområde.setSelection(index);
					}
				}
				c.close();
			}
		}
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any clicked view other than the checkbox and the button is one of the questionnaire
		// views.
		if (R.id.checkBoxRegistrerTid == id) {
			visSkjulRegistrerTid();
			
		} else if (R.id.buttonCheckud == id) {
			try {
				
				// If some checkpoints are unchecked, the dialog asks first and still allows
				// checking out through OK.
				if (!erAlleTjekpunkterMarkeret()) {
					tjekpunktIkkeUdfyldtAdvarsel().show();
				} else {
					checkUd();
				}
				
			} catch (Exception ex) {
				App.rapporterOgvisFejl(ex);
			}
		} else {
			Checkin.startSeDetaljerAktivitet(ths);
		}
	}
	
	private void visSkjulRegistrerTid() {
		boolean vis = aq.id(R.id.checkBoxRegistrerTid).getCheckBox().isChecked();
		View v = aq.id(R.id.registrerTidContainer).getView();
		if (vis) {
			expand(v);
		} else {
			collapse(v);
		}
	}
	
	public static ArrayList<JSONObject> findUdeståendeTilknyttedeSpørgeskemaer(String objectid, String objecttype) throws JSONException {
		ArrayList<JSONObject> questionrequests = new ArrayList<JSONObject>();
		JSONArray questionrequestsjson = App.senesteKonfkommandosvar.get(Commands.GetPendingQuestionRequests).optJSONArray("questionrequests");
		if (questionrequestsjson != null)
		for (int i = 0; i < questionrequestsjson.length(); i++) {

			JSONObject questionrequest = questionrequestsjson.getJSONObject(i);
			if (questionrequest.getString("objectid").equals(objectid) && objecttype.equalsIgnoreCase(questionrequest.getString("objecttype"))) {
				if (App.udvikling)
					Log.d("Spørgeskema skal udfyldes: " + questionrequest);
				questionrequests.add(questionrequest);
			}
		}
		return questionrequests;
	}
	
	private void opdaterTjekpunkter() {
		LinearLayout ll = (LinearLayout)aq.id(R.id.checkpunkterLl).getView();
		
		ll.setVisibility(View.GONE);
		View divider = findViewById(R.id.ViDivider);
		divider.setVisibility(View.GONE);
		
		try {
		if (objecttype != null && objecttype.equals("Todo")) {
			Cursor c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + objectid + "'", null);
			if (!c.moveToFirst()) {
				c.close();
				throw new IllegalStateException("Cant read From database");
			}
				
			// An empty column splits to [""], which the length check on element 0 rejects; "3,7"
			// gives ["3","7"].
			String[] tjekpunkter = data(c, Todos.checkpoints).split(",");
			c.close();
			if (tjekpunkter != null && tjekpunkter.length > 0 && tjekpunkter[0].length() != 0) {

				ll.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);

				// Child 0 is the heading; it is kept while earlier checkboxes are removed, so
				// repeated calls do not duplicate boxes.
				TextView overskrift = (TextView)ll.getChildAt(0);
				ll.removeAllViews();
				
				ll.addView(overskrift);
				JSONArray jsonarray = App.senesteKonfkommandosvar.get(Commands.GetCheckpoints).getJSONArray("checkpoints");
				for (final String tpId : tjekpunkter) {
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject o = jsonarray.getJSONObject(i);
						if (tpId.equals(o.getString("id"))) {
							final CheckBox cb = new CheckBox(this);
							cb.setText(o.getString("title"));
							cb.setChecked(Checkin.erCheckpunktAfkrydset(tpId));
							cb.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Checkin.sætCheckpunktAfkrydset(tpId, cb.isChecked());
								}
							});
							
							ll.addView(cb);
							ViewGroup.LayoutParams params = cb.getLayoutParams();
							params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
							cb.setLayoutParams(params);
						}
					}
				}
			}
		}
		} catch(Exception e) {
			Log.rapporterFejl(e);
		}
	}
	
	private boolean erAlleTjekpunkterMarkeret() {
		try {
		if (objecttype != null && objecttype.equals("Todo")) {
			Cursor c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + objectid + "'", null);
			if (!c.moveToFirst()) {
				c.close();
				throw new IllegalStateException("Cant read From database");
			}
				
			String[] tjekpunkter = data(c, Todos.checkpoints).split(",");
			c.close();
			if (tjekpunkter != null && tjekpunkter.length > 0 && tjekpunkter[0].length() != 0) {

				
				JSONArray jsonarray = App.senesteKonfkommandosvar.get(Commands.GetCheckpoints).getJSONArray("checkpoints");
				for (final String tpId : tjekpunkter) {
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject o = jsonarray.getJSONObject(i);
						if (tpId.equals(o.getString("id"))) {
							if (!Checkin.erCheckpunktAfkrydset(tpId))
								return false;
						}
					}
				}
			}
		}
		} catch(Exception e) {
			Log.rapporterFejl(e);
		}
		return true;
	}
	
	private Dialog tjekpunktIkkeUdfyldtAdvarsel() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ths);

		dialog.setMessage(getResources().getString(R.string.manglendeMarkeringAfTjekpunkter) + "\n" + getResources().getString(R.string.er_du_sikker_på_du_vil_checke_ud));
		dialog.setNegativeButton(R.string.annullér, null);
		
		// OK checks out despite the unchecked checkpoints; Cancel only closes the dialog.
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialogInterface, int which) {
				checkUd();
			}
		});
		return dialog.create();
	}
	
	private void checkUd() {
		try {
			if(aq.id(R.id.checkBoxRegistrerTid).isChecked()) {
				
				JSONObject registrationentry = new JSONObject().put("note", aq.id(R.id.note).getText());
				int pos = spinnerArbejdsområde.getSelectedItemPosition();
				// Position 0 is the placeholder; if real work areas exist the user must pick one,
				// and the early return skips finish() so the screen stays open.
				if (pos > 0) {
					registrationentry.put("workareaid", workareasId.get(pos));
				} else if (spinnerArbejdsområde.getAdapter().getCount() > 1) {
					App.kortToast(R.string.vælg_et_arbejdsområde);
					return;
				}
				
				// aq.isChecked() reads the star view just selected by aq.id; only visible stars
				// are sent.
				if (aq.id(R.id.star1).getView().getVisibility() == View.VISIBLE) {
					registrationentry.put("star1", aq.isChecked());
				}
				if (aq.id(R.id.star2).getView().getVisibility() == View.VISIBLE) {
					registrationentry.put("star2", aq.isChecked());
				}
				if (aq.id(R.id.star3).getView().getVisibility() == View.VISIBLE) {
					registrationentry.put("star3", aq.isChecked());
				}
				if (aq.id(R.id.star4).getView().getVisibility() == View.VISIBLE) {
					registrationentry.put("star4", aq.isChecked());
				}
				
				
				Checkin.doCheckout(registrationentry);
			} else {
				Checkin.doCheckout(new JSONObject());
			}
		} catch (Exception ex) {
			App.rapporterOgvisFejl(ex);
		}
		// Reached after a check-out or a reported failure, but not after the work-area early
		// return.
		finish();
	}
}
