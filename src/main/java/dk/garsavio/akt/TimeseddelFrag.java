/*
 * Shows one day's time registrations from a static cache that all pages share. A static listener
 * stores every GetRegistrationsByDate response in datoTilJson under its date, stamped with the
 * fetch time. While its view exists, each page also listens. In commandCompleted it reads its day,
 * requests it again when the data is missing or stale, and refreshes the total, the closed marker,
 * the list and the menu. The menu adds a registration or closes the day.
 */
package dk.garsavio.akt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class TimeseddelFrag extends BasisFragment implements AdapterView.OnItemClickListener {
	/**
	 * Each instance takes the next number from the shared counter, starting at 0.
	 */
	final private int GRUPPE = GRUPPEINDEX++;
	private static int GRUPPEINDEX = 0;

	public static final String P_dato = "date";

	String dato;
	private JSONObject json;
	private JSONArray jsonliste;
	private ListView listView;
	private View lukket;

	static {
		// Registered once when the class loads; the callback reads datoTilJson only when a command
		// completes, after that field is initialized.
		Commands.GetRegistrationsByDate.listeners.add(new CommandListener() {
			@Override
			public void commandCompleted(CommandQueue.Element e) throws Exception {
				e.responseJson.put("hentet", System.currentTimeMillis());
				// The "hentet" stamp is what the 30-second check compares, and the key matches the
				// dato each page looks up.
				datoTilJson.put(e.json.getString(P_dato), e.responseJson);
				Log.d(e);
				Log.d(e.responseJson.toString(2));
			}
		});
	}
	public static HashMap<String, JSONObject> datoTilJson = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.timeseddel_frag, inflater, container);
		lukket = findViewById(R.id.lukket);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());
		listView.setOnItemClickListener(this);
		dato = getArguments().getString(P_dato);

		setHasOptionsMenu(true);
		// Passing null fills the view from the cache at once and starts a fetch if needed.
		commandCompleted(null);
		Commands.GetRegistrationsByDate.listeners.add(this);
		return rod;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void commandCompleted(CommandQueue.Element e) {
		json = datoTilJson.get(dato);
		// hent igen hvis der ikke er data eller de er over 30 sekunder gamle
		if (json == null || System.currentTimeMillis() - json.optLong("hentet") > 30 * 1000)
			try {
				Log.d("Henter timeseddel for " + dato + " da json=\n" + json);
				Commands.queue.send(Commands.GetRegistrationsByDate, new JSONObject().put(P_dato, dato));
			} catch (JSONException ex) {
				Log.rapporterFejl(ex);
			}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActivity().invalidateOptionsMenu();
		// A missing "isopen" counts as open here, so the marker shows only for an explicit 0.
		lukket.setVisibility(json != null && json.optInt("isopen", 1) == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.samlet_tid).setVisibility(json != null ? View.VISIBLE : View.GONE);
		if (json != null) {
			JSONArray nuListe = json.optJSONArray("registrationentries");
			int totalMinutter = 0;
			for (int i = 0; i < nuListe.length(); i++)
				totalMinutter += nuListe.optJSONObject(i).optInt("minutes");
			aq.id(R.id.samlet_tid).text(MessageUtils.tidsforbrugFormat_t_mm(totalMinutter));
			// Redraws only when the cached array is a different object from the one shown.
			if (jsonliste != nuListe) {
				jsonliste = nuListe;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Commands.GetRegistrationsByDate.listeners.remove(this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inf) {
		inf.inflate(R.menu.menupkt__ny, menu);
		inf.inflate(R.menu.menupkt__luk_dagseddel, menu);
		super.onCreateOptionsMenu(menu, inf);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Here a missing "isopen" reads as 0, so both items stay hidden until the day is known to
		// be open.
		menu.findItem(R.id.ny).setVisible(json != null && json.optInt("isopen") == 1);
		menu.findItem(R.id.luk).setVisible(json != null && json.optInt("isopen") == 1);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ny) {
			CharSequence[] typeNavne = new CharSequence[]{getString(R.string.kunde), getString(R.string.opgave), getString(R.string.intern),};
			JSONArray internals = App.senesteKonfkommandosvar.get(Commands.GetInternalRegistrations).optJSONArray("internals");
			// Drops the internal choice when no internals are configured or the reply lacks the
			// list; Arrays.copyOf needs API 9.
			if ((internals == null || internals.length() == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				typeNavne = Arrays.copyOf(typeNavne, typeNavne.length - 1);
			if (App.harFeature("NoCustomerRegistration"))
				typeNavne = Arrays.copyOfRange(typeNavne, 1, typeNavne.length);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.registrer_tid_på).setItems(typeNavne, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int type) {
					// kundetypen er fjernet fra listen, så indekset forskydes
					if (App.harFeature("NoCustomerRegistration"))
						type++;
					// With NoCustomerRegistration the list is opgave, intern, and tapping the
					// first sends 0+1 = TYPE_opgave.
					startActivity(new Intent(ths, VisFragmentAkt.class).putExtra("klasse", TimeseddelOpretRegistreringFrag.class.getName()).putExtra(P_dato, dato)
							.putExtra("type", type));
				}
			}).show();
		} else if (item.getItemId() == R.id.luk) {
			LukDagseddelDialogFragment dialog = new LukDagseddelDialogFragment();
			// Passing the date as an argument lets the dialog still read it after being recreated.
			dialog.setArguments(new Intent().putExtra(P_dato, dato).getExtras());
			dialog.show(getFragmentManager(), "NoticeDialogFragment");
		} else
			return super.onOptionsItemSelected(item);
		return true;

	}

	/**
	 * These values match the indices of the full three-item choice list.
	 */
	static final public int TYPE_kunde = 0;
	static final public int TYPE_opgave = 1;
	static final public int TYPE_intern = 2;

	private BaseAdapter adapter = new MinBaseAdapter() {
		@Override
		public int getCount() {
			// No rows until a response for this date is cached.
			return jsonliste == null ? 0 : jsonliste.length();
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			if (cv == null)
				cv = getLayoutInflater(null).inflate(R.layout.timeseddel_celle, parent, false);
			AQuery aq = new AQuery(cv);
			// The type label prefers a task id, then a customer id, and otherwise shows internal.
			JSONObject s = jsonliste.optJSONObject(position);

			aq.id(R.id.overskrift).text(s.optString("registrationtext"));
			aq.id(R.id.tidsforbrug).text(MessageUtils.tidsforbrugFormat_t_mm(s.optInt("minutes")));
			aq.id(R.id.note).text(s.optString("note"));
			aq.id(R.id.type).text(s.optInt("todoid") > 0 ? R.string.opgave : s.optInt("customerid") > 0 ? R.string.kunde : R.string.intern);

			return cv;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the whole day's JSON with the tapped index, so the detail screen reads the same
		// data the list shows.
		startActivity(new Intent(ths, VisFragmentAkt.class).putExtra("klasse", TimeseddelVisRegistreringFrag.class.getName()).putExtra("json", json.toString())
				.putExtra("position", position));
	}

	public static class LukDagseddelDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setMessage(R.string.luk_dagseddel).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					String dato = getArguments().getString(P_dato);
					try {
						// Fetching the day right after closing it lets every listening page pick
						// up the new open state.
						Commands.queue.enqueue(Commands.CloseRegistrationsByDate, new JSONObject().put(P_dato, dato));
						Commands.queue.send(Commands.GetRegistrationsByDate, new JSONObject().put(P_dato, dato));
					} catch (Exception e) {
						App.rapporterOgvisFejl(e);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
		}
	}
}
