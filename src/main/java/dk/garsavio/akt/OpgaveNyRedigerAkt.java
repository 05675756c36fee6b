package dk.garsavio.akt;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Todos;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class OpgaveNyRedigerAkt extends BasisAktivitet implements View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult for the customer picker; onActivityResult
	 * ignores it and treats any result as a customer choice.
	 */
	private final int VÆLG_KUNDE = 8;

	int todoId;

	private Cursor c;
	/**
	 * Maps column names to the edit fields created by tilføjOverskriftOgBindData; these are copied
	 * into the save JSON and into the saved instance state.
	 */
	HashMap<String, TextView> bundneData = new HashMap<String, TextView>();
	private int valgtKundeId;
	private Spinner spinnerArbejdsområde;
	private Spinner spinnerPrioritet;
	private ArrayList<String> workareasStr;
	/**
	 * Parallel to workareasStr: position i holds the server id of the title at position i, and
	 * position 0 is the empty-id placeholder.
	 */
	private ArrayList<String> workareasId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgave_ny_rediger_akt);

		todoId = getIntent().getIntExtra("_id", 0);

		if (todoId>0) {
			String sql = "SELECT * FROM todos WHERE todos._id = '" + todoId + "'";
			Log.d(sql);
			c = App.db.rawQuery(sql, null);
			startManagingCursor(c);
			if (!c.moveToFirst()) {
				Log.rapporterFejl("" + todoId);
				finish();
				return;
			}
			setTitle(getString(R.string.redigér_opgave));
			aq.id(R.id.gem).text(R.string.gem);
		} else {
			c = null;
			setTitle(R.string.ny_opgave_her);
			aq.id(R.id.gem).text(R.string.opret);
		}

		// Keeps the save button enabled only while the title is non-empty.
		aq.id(R.id.titel).getTextView().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				boolean harTekst = aq.id(R.id.titel).getText().length()> 0;
				aq.id(R.id.gem).enabled(harTekst);
			}
		});

		aq.text(data(c, Todos.title.col()));
		aq.id(R.id.beskrivelse).text(data(c,Todos.description.col()));

		String kundenavn = data(c, Todos.customertext);
		// An empty customer name shows the "choose company" prompt in the clickable label.
		if( kundenavn.length() == 0 ){
			kundenavn = getString(R.string._vælg_virksomhed_);
		}
		aq.id(R.id.virksomhedsnavn).text(kundenavn).clicked(this);

		ViewGroup kol1 = (ViewGroup) findViewById(R.id.kolonne1);
		ViewGroup kol2 = (ViewGroup) findViewById(R.id.kolonne2);

		tilføjOverskriftOgSpinnerArbejdsområde(kol1, c);
		tilføjOverskriftOgSpinnerPrioritet(kol1, c);

		tilføjOverskriftOgData     (kol2, getString(R.string.opg__nr_), data(c, Todos.id));
		// The estimate is stored through the bound-data map, so it is saved and restored with the
		// other bound fields and sent under its column name.
		EditText et =  tilføjOverskriftOgBindData      (kol2, c, Todos.estimate.col() );
		et.setHint( R.string.minutter);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);

		aq.id(R.id.gem).clicked(this);

		// Registered here and removed in onDestroy, so replies are only delivered while this
		// activity exists.
		Commands.CreateUpdateTodo.listeners.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Commands.CreateUpdateTodo.listeners.remove(this);
	}

	@Override
	public void commandCompleted(CommandQueue.Element e) throws JSONException {
		if (e.cmd == Commands.CreateUpdateTodo) {
			try {
				App.kortToast(R.string.opgave_oprettet);
				// finish() only marks the activity to close; the rest of this method still runs.
				finish();
				int orgTodoId = e.json.getJSONObject("todo").getInt(Todos.id.name());
				JSONObject nytTodo = e.responseJson.getJSONObject("todo");
				int nytTodoId = nytTodo.getInt(Todos.id.name());
				ContentValues cv = new ContentValues();
				for (Iterator<String> ki = nytTodo.keys(); ki.hasNext();) {
					String key = ki.next();
					try {
						Todos kol = Todos.valueOf(key);
						if (kol==Todos.id) {
							if (orgTodoId != nytTodoId) {
								cv.put(BaseColumns._ID, nytTodo.getInt(key));
							}
						} else {
							cv.put(key, nytTodo.getString(key));
						}
					} catch (Exception e1) {
						Log.rapporterFejl("nytTodo havde ukendt nøgle: " + nytTodo);
					}
				}
				if (orgTodoId != nytTodoId) {
					App.db.insert("todos", null, cv);
				} else {
					App.db.update("todos", cv, "todos._id = '" + todoId + "'", null);
				}
				Intent intent = new Intent(this, OpgaveAkt.class);
				intent.putExtra("_id", nytTodoId);
				startActivity(intent);

				if (getIntent().getBooleanExtra("foto",false)) {
					boolean hasTags = getIntent().getBooleanExtra("hasTags",false);
					String title=App.prefs.getString("imageTitle","Uploaded by Garsavio Mobile");
					OpgaveFrag.sendBilledeForOpgave(nytTodoId, title, hasTags);
					App.kortToast(R.string.billedet_bliver_sendt_til_serveren);
				}
			} catch (Exception ex) {
				App.rapporterOgvisFejl(ex);
			}
		}
	}

	/**
	 * Inflates a heading plus edit-text row, fills it from the cursor column and registers the
	 * field in bundneData under the column name.
	 */
	EditText tilføjOverskriftOgBindData(ViewGroup viewgroup, Cursor cursor, String kolonnenavn ) {
		String overskrift = BasisFragment.findKolonneoverskrift(kolonnenavn);
		String tekst = data(cursor,kolonnenavn);

		ViewGroup ote = (ViewGroup) getLayoutInflater().inflate( R.layout.overskrift_edittekst_element, viewgroup, false );
		TextView overskrifttv = (TextView) ote.findViewById(R.id.overskrift);
		EditText teksttv = (EditText) ote.findViewById(R.id.tekst);
		overskrifttv.setText(overskrift);
		teksttv.setText(tekst);
		bundneData.put(kolonnenavn, teksttv);
		viewgroup.addView(ote);
		return teksttv;
	}

	void tilføjOverskriftOgSpinnerArbejdsområde(ViewGroup viewgroup, Cursor cursor) {
		try {
			String overskrift = BasisFragment.findKolonneoverskrift(Todos.workareaid.col());
			String data = data(cursor, Todos.workareaid);

			ViewGroup ote = (ViewGroup) getLayoutInflater().inflate( R.layout.overskrift_spinner_element, viewgroup, false );
			TextView overskrifttv = (TextView) ote.findViewById(R.id.overskrift);
			overskrifttv .setText(overskrift);
			spinnerArbejdsområde = (Spinner) ote.findViewById(R.id.spinner);

			JSONArray workareasjson = App.senesteKonfkommandosvar.get(Commands.GetWorkareas).optJSONArray("workareas");

			workareasStr = new ArrayList<String>();
			workareasId  = new ArrayList<String>();
			workareasId. add("");
			workareasStr.add(getString(R.string._vælg_arbejdsområde_));

			if (workareasjson!=null) {
				for (int i = 0; i < workareasjson.length(); i++) {
					JSONObject waj = workareasjson.getJSONObject(i);
					workareasId .add(waj.getString("id" ));
					workareasStr.add(waj.getString("title"));
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, workareasStr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerArbejdsområde.setAdapter(adapter);

			int index = workareasId.indexOf(data);
			if (index>-1) {
				spinnerArbejdsområde.setSelection(index);
			}
			if (workareasId.size()==1) {
				spinnerArbejdsområde.setVisibility(View.GONE);
			}
			viewgroup.addView(ote);
		} catch (Exception ex) {
			Log.rapporterFejl(ex);
		}
	}

	/**
	 * Builds the priority spinner from five fixed labels. The stored priority is used directly as
	 * the spinner position, and onClick sends the position back, so the value round-trips
	 * unchanged; an empty value selects position 3.
	 */
	void tilføjOverskriftOgSpinnerPrioritet(ViewGroup viewgroup, Cursor cursor) {
		try {
			String overskrift = BasisFragment.findKolonneoverskrift(Todos.priority.col());

			ViewGroup ote = (ViewGroup) getLayoutInflater().inflate( R.layout.overskrift_spinner_element, viewgroup, false );
			TextView overskrifttv = (TextView) ote.findViewById(R.id.overskrift);
			overskrifttv .setText(overskrift);
			spinnerPrioritet = (Spinner) ote.findViewById(R.id.spinner);

			ArrayList<String> prioritetsliste = new ArrayList<String>(Arrays.asList(new String[] {getString(R.string._1_højst), getString(R.string._2_høj), getString(R.string._3_normal), getString(R.string._4_lav), getString(R.string._5_lavest)}));

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, prioritetsliste);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerPrioritet.setAdapter(adapter);

			String data = data(cursor,Todos.priority);
			if (data.length()==0) {
				data="3";
			}

			spinnerPrioritet.setSelection(Integer.parseInt(data));

			viewgroup.addView(ote);
		} catch (Exception ex) {
			Log.rapporterFejl(ex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bound fields are saved under their column names; the picked customer goes under "_id",
		// which is a key in this bundle only, not the intent extra.
		for (Map.Entry<String, TextView> e : bundneData.entrySet()) {
			outState.putCharSequence(e.getKey(), e.getValue().getText());
		}
		outState.putInt("_id", valgtKundeId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fields already in bundneData are restored, which works because onCreate has rebuilt
		// them before this runs.
		for (Map.Entry<String, TextView> e : bundneData.entrySet()) {
			e.getValue().setText(savedInstanceState.getCharSequence(e.getKey()));
		}
		valgtKundeId = savedInstanceState.getInt("_id");
	}

	@Override
	public void onClick(View v) {
		try {
			if ( v.getId() == R.id.virksomhedsnavn) {
				startActivityForResult(new Intent(ths, VirksomhedslisteAkt.class), VÆLG_KUNDE);
			} else if (v.getId() == R.id.gem) {
				try {
					if ( valgtKundeId>0 || todoId != 0 ) {
						JSONObject o = new JSONObject();
						o.put(Todos.id.name(), todoId);
						o.put(Todos.title.col(), aq.id(R.id.titel).getText());
						o.put(Todos.description.col(),  aq.id(R.id.beskrivelse ).getText());
						if ( valgtKundeId>0 ){
							o.put(Todos.customerid.name() , ""+valgtKundeId);
						}
						if (todoId==0) {
							Location l = LocationUtils.getLastBestLocation();
							if (l.getLatitude()!=0) {
								o.put(Todos.longitude.col(), l.getLongitude() );
								o.put(Todos.latitude .col(), l.getLatitude () );
							}
						}
						for (Map.Entry<String, TextView> e : bundneData.entrySet()) {
							o.put(e.getKey(), e.getValue().getText());
						}
						// Position 0 is the placeholder, so a work area is sent only when a real
						// one is chosen.
						if (spinnerArbejdsområde.getSelectedItemPosition()>0) {
							o.put(Todos.workareaid.name(), workareasId.get(spinnerArbejdsområde.getSelectedItemPosition()));
						}
						o.put(Todos.priority.name() , spinnerPrioritet.getSelectedItemPosition());
						Commands.queue.send(Commands.CreateUpdateTodo, (new JSONObject()).put("todo", o));
						v.setEnabled(false);
					} else {
						App.kortToast("Du skal angive en virksomhed");
					}
				} catch (JSONException ex) {
					Log.rapporterFejl(ex);
				}
			} else {
				Log.rapporterFejl(v + "");
			}
		} catch (Exception ex ) {
			Log.rapporterFejl(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cleared first so a cancelled pick leaves no customer selected.
		valgtKundeId = 0;
		if (resultCode==RESULT_OK) {
			valgtKundeId = intent.getIntExtra(Customers.id.col(), 0);
			String kundenavn = intent.getStringExtra(Customers.name.col());
			aq.id(R.id.virksomhedsnavn).text(kundenavn).clicked(this);
		}
	}
}
