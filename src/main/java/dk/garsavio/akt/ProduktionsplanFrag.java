/*
 * Shows one day's production-plan entries in a list, backed by a cache file that holds the whole
 * month. A static listener writes every GetProductionByUserAndDate response to a file named after
 * the request's fromdate. Each fragment also registers as a listener and, on every completion,
 * rereads its month file. It keeps only the entries whose date equals its own day and sums their
 * minutes. A request for the whole month is sent whenever the file is missing or older than 30
 * seconds, and tapping an entry opens OpgaveAkt for that task.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.diverse.NetworkUtils;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class ProduktionsplanFrag extends BasisFragment implements AdapterView.OnItemClickListener {

	static {
		// Added once when the class loads, before any fragment adds itself, so responses reach the
		// cache even when no plan is on screen.
		Commands.GetProductionByUserAndDate.listeners.add(new CommandListener() {
			public void commandCompleted(CommandQueue.Element e) throws Exception {
				File fil = getFilnavnFraDato(e.json.getString("fromdate"));
				FileWriter fw = new FileWriter(fil);
				fw.write(e.responseJson.toString());
				fw.close();
				Log.d(e + " gemt i fil: " + fil);
				Log.d(e.responseJson.toString(2));
			}
		});
	}

	/**
	 * Creates the produktionsplan folder under the app cache directory if needed, so callers can
	 * write to it or list it straight away.
	 */
	private static File getFilnavnFraDato(String fromdate) {
		File mappe = new File(App.ctx.getCacheDir(), "produktionsplan");
		mappe.mkdirs();
		return new File(mappe, fromdate);
	}

	public static void sletCache() {
		// The name passed in is never used; only its parent folder matters, and every file in it
		// is deleted so the next load has to fetch again.
		for (File f : getFilnavnFraDato("slet").getParentFile().listFiles()) {
			f.delete();
		}
	}

	/** Argumenter med fromdate og todate for hele den måned, som date ligger i. */
	public static JSONObject getJsonArgsTilProduktionsplan(Date date) throws JSONException {
		// Example: for the 15th of March, fromdate is 1 March; adding a month gives 1 April, and
		// stepping back a day gives a todate of 31 March, so Calendar handles month lengths.
		Calendar c = førsteDagIMåned(date); // Månedens første dag.
		JSONObject args = new JSONObject();
		args.put("fromdate", MessageUtils.dateFormat.format(c.getTime()));
		c.add(Calendar.MONTH, 1); // Gå en måned frem.
		c.add(Calendar.DAY_OF_MONTH, -1); // Gå en dag tilbage.
		args.put("todate", MessageUtils.dateFormat.format(c.getTime()));
		return args;
	}

	private static Calendar førsteDagIMåned(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date); // Kunne måske have været Calendar arg?
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	public static final String P_dato = "date";
	private ListView listView;
	private String dato;
	private Date date;
	private File jsonFil;
	private ArrayList<JSONObject> jsonliste;

	private BaseAdapter adapter = new MinBaseAdapter() {
		@Override
		public int getCount() {
			// jsonliste stays null until the cache file has been read, so the list reports zero
			// rows and the empty view shows meanwhile.
			return jsonliste == null ? 0 : jsonliste.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(R.layout.timeseddel_celle, parent, false);
			}
			AQuery aQuery = new AQuery(convertView);
			JSONObject row = jsonliste.get(position);
			aQuery.id(R.id.overskrift).text(row.optString("todotext"));
			TextView tv = (TextView) convertView.findViewById(R.id.overskrift);
			// visited arrives as a number but is passed as a string flag: 1 maps to "1", and
			// anything else, including a missing field, maps to "0".
			overstregHvisLukket(tv, row.optInt("visited") == 1 ? "1" : "0");
			aQuery.id(R.id.tidsforbrug).text(MessageUtils.tidsforbrugFormat_t_mm(row.optInt("durationinminutes")));
			aQuery.id(R.id.note).text(row.optString("secondary_text"));
			((TextView) convertView.findViewById(R.id.note)).setTextColor(Color.BLACK);
			aQuery.id(R.id.type).gone();
			return convertView;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.timeseddel_frag, inflater, container);

		findViewById(R.id.lukket).setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());
		listView.setOnItemClickListener(this);
		dato = getArguments().getString(P_dato);
		try {
			date = MessageUtils.dateFormat.parse(dato);
			// One request covers the whole month, so the cache file is keyed by the first day of
			// the month that the given day falls in.
			jsonFil = getFilnavnFraDato(MessageUtils.dateFormat.format(førsteDagIMåned(date).getTime()));
			// Calling the listener method directly shows whatever is cached now and sends a
			// request if the cache is stale, before waiting for later completions.
			commandCompleted(null);
			Commands.GetProductionByUserAndDate.listeners.add(this); // Ring til
																		// denne
																		// når
																		// CommandListeneren
																		// er
																		// gemt
																		// i
																		// cachen.
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
		return rod;
	}

	@Override
	public void commandCompleted(CommandQueue.Element e) throws FileNotFoundException, JSONException {
		// Within the 30000 ms window no request is sent, so a completion that has just rewritten
		// this file does not trigger another request for the same month. A missing or older file
		// triggers a refresh, while any existing file is still shown below.
		if (!jsonFil.exists() || System.currentTimeMillis() - jsonFil.lastModified() > 30000L) {
			Log.d("Henter produktionsplan for " + dato);
			Commands.queue.send(Commands.GetProductionByUserAndDate, getJsonArgsTilProduktionsplan(date));
		}

		findViewById(R.id.samlet_tid).setVisibility(View.GONE);
		if (jsonFil.exists()) {
			JSONArray månedJson = new JSONObject(NetworkUtils.læsOgLuk(new BufferedReader(new FileReader(jsonFil))).toString())
					.getJSONArray("prodplanentries");
			jsonliste = new ArrayList<>();
			int totalMinutter = 0;
			for (int n = 0; n < månedJson.length(); n++) {
				JSONObject o = månedJson.getJSONObject(n);
				// Only entries whose date string matches this day exactly are kept; for example,
				// entries of 90 and 45 minutes give a total of 135.
				if (dato.equals(o.optString("date"))) {
					jsonliste.add(o);
					totalMinutter += o.optInt("durationinminutes");
				}
			}
			aq.id(R.id.samlet_tid).text(MessageUtils.tidsforbrugFormat_t_mm(totalMinutter)).visible();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes this fragment from the static listener list, so completions stop reaching a
		// fragment whose views are gone.
		Commands.GetProductionByUserAndDate.listeners.remove(this);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
		try {
			startActivity(new Intent(ths, OpgaveAkt.class).putExtra("_id", jsonliste.get(position).getInt("todoid")));
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
	}
}
