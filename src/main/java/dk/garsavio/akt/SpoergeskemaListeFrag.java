/*
 * Lists the cached question forms whose openanswer value is 1 and opens the one the user taps as a
 * free answer. The receiver (deliveron, deliverId) is read from the hosting activity's intent and
 * passed on unchanged. Opening a form starts a VisFragmentAkt holding SpoergerskemaFrag and
 * finishes the current activity.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.komm.Commands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class SpoergeskemaListeFrag extends BasisFragment implements AdapterView.OnItemClickListener {

	private String deliveron;
	private int deliverId;
	private BaseAdapter adapter = new MinBaseAdapter() {
		@Override public int getCount() {
			// jsonliste stays null when reading the forms threw, and the list then shows as empty.
			return jsonliste == null?0:jsonliste.size();
		}

		@Override public View getView(int position, View v, ViewGroup parent) {
			// A recycled cell is reused; only its title text is set again.
			if (v == null) v = getLayoutInflater(null).inflate(R.layout.spoergeskemaliste_celle, parent,false);
			final AQuery query = new AQuery(v);
			final JSONObject item = jsonliste.get(position);
			query.id(R.id.SplcTitle).text(item.optString("title")); 
			return v;
		}
	};
	private ArrayList<JSONObject> jsonliste;
	private ListView listView;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.spoergeskemaliste_frag, inflater, container);
		try {
			jsonliste = getAlleSpørgeskemaSomHTML();
		} catch(JSONException e ) {
			Log.rapporterFejl(e);
		}
		Bundle args = getActivity().getIntent().getExtras();
		// Extras can be null; the empty Bundle then gives a null deliveron and a deliverId of 0.
		if (args == null) args = new Bundle();
		deliveron = args.getString("deliveron");
		deliverId = args.getInt("deliverId");
		listView = (ListView)findViewById(R.id.SpLV); 
		listView.setAdapter(adapter);
		// The view with id tom is shown in place of the list when no form qualifies.
		listView.setEmptyView(aq.id(R.id.tom).getView());
		listView.setOnItemClickListener(this);
		return rod;
	}

	@Override public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// optInt gives 0 for a missing id; the id is passed as text because the form lookup
		// compares ids as strings.
		int spsId = jsonliste.get(position).optInt("id");
		// spørgeskemaet åbnes som frit svar med samme modtager (deliveron/deliverId)
		Intent intent = new Intent(getActivity(), VisFragmentAkt.class);
		intent.putExtra("klasse", SpoergerskemaFrag.class.getName());
		intent.putExtra("qfid", String.valueOf(spsId));
		intent.putExtra("isOpenanswer", true);
		intent.putExtra("deliveron", deliveron);
		intent.putExtra("deliverId", deliverId);
		startActivity(intent);
		// This list activity is finished, so going back from the form skips the list.
		getActivity().finish();
	}

	private static ArrayList<JSONObject> getAlleSpørgeskemaSomHTML() throws JSONException {
		ArrayList<JSONObject> spørgeskemaer = new ArrayList<JSONObject>();
		JSONArray forms = App.senesteKonfkommandosvar.get(Commands.GetQuestionFormsAsHTML).getJSONArray("forms");
		for (int j = 0; j < forms.length();j++) {
			JSONObject questionform = forms.getJSONObject(j);
			// equals(1) matches only an Integer 1, so a string "1" or true does not count; a form
			// without openanswer makes get throw, and the whole list is then lost.
			if (questionform.get("openanswer").equals(1)) spørgeskemaer.add(questionform);
		}
		return spørgeskemaer;
	}
}
