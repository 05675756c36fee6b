/*
 * Lists non-deleted customers from the local table in a ListView, narrowed by an optional SQL
 * condition from the fragment arguments and by text typed into the filter box. Each keystroke runs
 * the adapter's filter, whose query provider calls udførSøgning for a fresh cursor sorted by name.
 * Tapping a row either returns the customer's id and name to an activity that was started for a
 * result, or opens the customer's detail screen.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Relations;
import dk.garsavio.diverse.ListingCursorAdapter;

import syvetec.Garsavio.R;

public class VirksomhedslisteFrag extends BasisFragment implements AdapterView.OnItemClickListener {
	public static String VÆLG = "VÆLG";

	/* Internal Variables */
	private EditText filter;
	private ListingCursorAdapter adapter;
	private Cursor cursor;

	/* Constants to configure the database & ListView */
	String[] DBKOL = new String[] { Customers.id.col(), Customers.name.col(), Customers.secondary_text.col() };
	int[] LVKOL = new int[] { 0, R.id.TvCustName, R.id.TvCustSecondary_text };

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setContentView(R.layout.opgaveliste_frag, inflater, container);
		// Init filter
		filter = (EditText) findViewById(R.id.filter);
		// Init adapter and listview
		cursor = udførSøgning("");
		adapter = new ListingCursorAdapter(getActivity(), R.layout.virksomhedliste_celle, cursor, DBKOL, LVKOL, cursor.getColumnIndex(Customers.name.col()));
		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());

		// OnItemCLick event handler
		listView.setOnItemClickListener(this);

		// Search while user types
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		// Implement query
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return udførSøgning(constraint.toString());
			}
		});
		return rod;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the cursor created in onCreateView.
		cursor.close();
	}

	public Cursor udførSøgning(String inputText) throws SQLException {
		Log.d("udførSøgning " + inputText);
		// Conditions are joined with AND: deleted rows are excluded first, then the tab's
		// condition applies, then the search.
		String where = "isdeleted='0'";
		String[] whereArgs = null;

		// Filtrerer på fane
		final String w = getArguments().getString("where");
		if (w != null) {
			where += " AND " + w;
		}

		if (inputText != null && inputText.length() > 0) {
			where += " AND (" + Customers.customernumber.col() + " like ? OR " + Customers.address.col() + " like ? OR " + Customers.address2.col() + " like ? OR "
					+ Customers.city.col() + " like ? OR " + Customers.phone.col() + " like ? OR " + Customers.secondary_text.col() + " like ? OR "
					+ Customers.name.col() + " like ?)";
			// The typed text is bound, not concatenated, into seven LIKE arguments; e.g. "ber"
			// becomes %ber% and matches a row where any of the seven columns contains it, ignoring
			// ASCII case.
			final String pattern = "%" + inputText + "%";
			whereArgs = new String[] { pattern, pattern, pattern, pattern, pattern, pattern, pattern };
		}

		// Sorted by name ignoring case, and only the DBKOL columns are returned.
		return App.db.query("customers", DBKOL, where, whereArgs, null, null, "name COLLATE NOCASE", null);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		// The adapter's item is its cursor moved to the tapped row, so the id and name are read
		// from that row.
		int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

		FragmentActivity akt = getActivity();
		if (akt.getCallingActivity() != null) {// aktivitet kaldet med
												// startActivityForResult
												// (..)
			akt.setResult(FragmentActivity.RESULT_OK,
					new Intent().putExtra("_id", id).putExtra(Customers.name.col(), cursor.getString(cursor.getColumnIndexOrThrow(Customers.name.col()))));
			akt.finish();
		} else {
			// The id is passed both as "_id" and under the relation's customer id key.
			startActivity(new Intent(akt, VirksomhedAkt.class).putExtra("_id", id).putExtra(Relations.customerid.col(), id));
		}
	}
}
