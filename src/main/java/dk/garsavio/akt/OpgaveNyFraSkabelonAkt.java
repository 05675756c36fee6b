package dk.garsavio.akt;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Todos;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class OpgaveNyFraSkabelonAkt extends BasisAktivitet implements View.OnClickListener {
	
	/**
	 * Request code for the company picker, matched in onActivityResult.
	 */
	private final int VÆLG_VIRKSOMHED = 8;
	
	/**
	 * -1 means no company is picked; opret refuses any value of 0 or less.
	 */
	private int valgtVirkId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgave_ny_fra_skabelon_akt);

		aq.id(R.id.titel).getTextView().addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			// Checked again after each edit, so clearing the title disables opret again.
			public void afterTextChanged(Editable s) {
				boolean harTekst = aq.id(R.id.titel).getText().length()>0;
				aq.id(R.id.opret).enabled(harTekst);
			}
		});
		
		aq.id(R.id.opret).clicked(this).enabled(false);
		aq.id(R.id.virksomhedsnavn).text(getString(R.string._vælg_virksomhed_)).clicked(this);
		aq.id(R.id.skabelontitel).text(getIntent().getStringExtra("skabelontitel"));
		
		// Restores the picked company id and its displayed name, which onSaveInstanceState saved.
		if (savedInstanceState != null) {
			valgtVirkId = savedInstanceState.getInt("_id");
			aq.id(R.id.virksomhedsnavn).text(savedInstanceState.getString(Customers.name.col()));
		}
		
		// Registered for the activity's lifetime and removed in onDestroy.
		Commands.CreateTodoFromTemplate.listeners.add(this);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Commands.CreateTodoFromTemplate.listeners.remove(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("_id", valgtVirkId);
		outState.putString(Customers.name.col(), aq.id(R.id.virksomhedsnavn).getText().toString());
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case VÆLG_VIRKSOMHED:
			if (resultCode == RESULT_OK) {
				// Falls back to 0 if the id extra is absent, which opret then rejects.
				valgtVirkId = intent.getIntExtra(Customers.id.col(), 0);
				String kundenavn = intent.getStringExtra(Customers.name.col());
				aq.id(R.id.virksomhedsnavn).text(kundenavn);
			}
			break;

		default:
			Log.rapporterFejl("Undefiend request code,");
			break;
		}		
	}

	public void onClick(View v) {
		try {
			if (v.getId() == R.id.virksomhedsnavn) {
				startActivityForResult(new Intent(ths, VirksomhedslisteAkt.class), VÆLG_VIRKSOMHED);
			}
			else if (v.getId() == R.id.opret) {
				try {
					if (valgtVirkId <= 0) {
						App.kortToast("Du skal angive en virksomhed");
					}
					else {
						JSONObject o = new JSONObject();
						o.put("templateid", getIntent().getStringExtra("skabelonid"));
						o.put(Todos.title.col(), aq.id(R.id.titel).getText());
						if (valgtVirkId >= 0)
							o.put(Todos.customerid.col(), valgtVirkId);
						Commands.queue.send(Commands.CreateTodoFromTemplate, o);
						// Disabled so the template is not sent twice while waiting for the reply.
						v.setEnabled(false);
					}
				} catch (JSONException ex) {
					Log.rapporterFejl(ex);
				}
			}
			else Log.rapporterFejl(""+v);
		}
		catch (Exception ex) {
			Log.rapporterFejl(ex);
		}
	}

	public void commandCompleted(CommandQueue.Element e) throws JSONException {
		if(e.cmd == Commands.CreateTodoFromTemplate) {
			try {
				App.kortToast(R.string.opgave_oprettet);
				// finish only schedules closing; the rest of this method still runs.
				finish(); // luk denne akt
				JSONObject nytTodo = e.responseJson.getJSONObject("todo");
				int nytTodoId = nytTodo.getInt(Todos.id.name());
				ContentValues cv = new ContentValues();
				Iterator<String> keys = nytTodo.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						Todos kolonne = Todos.valueOf(key);
						// The local table names its key column "_id", so the server's id is stored
						// under that name.
						if (kolonne == Todos.id)
							cv.put("_id", nytTodo.getInt(key)); // "_id" istedet for "id"
						else cv.put(key, nytTodo.getString(key));
					}
					catch (Exception ex) {
						Log.rapporterFejl(ex);
					}
				}
				App.db.insert("todos", null, cv);
				Intent intent = new Intent(this, OpgaveAkt.class);
				intent.putExtra("_id", nytTodoId);
				startActivity(intent);
	
				// A photo meant for the new task is sent with the title from preferences, or with
				// the default title if none is stored.
				if (getIntent().getBooleanExtra("foto", false)) {
					boolean hasTags = getIntent().getBooleanExtra("hasTags", false);
					String title = App.prefs.getString("imageTitle", "Uploaded by Example Mobile");
					OpgaveFrag.sendBilledeForOpgave(nytTodoId, title, hasTags);
					App.kortToast(R.string.billedet_bliver_sendt_til_serveren);
				}
			}
			catch (Exception ex) {
				App.rapporterOgvisFejl(ex);
			}
		}
	}
}
