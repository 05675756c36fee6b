/*
 * Shows the customer list as swipeable tabs: one for all customers and one per distinct customer
 * type found in the local table. Each tab is a VirksomhedslisteFrag given the intent extras; type
 * tabs also get a SQL condition under "where", which the fragment adds to its query. The options
 * menu offers creating a customer when that feature is enabled.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;

import java.util.ArrayList;
import java.util.Collections;

import syvetec.Garsavio.R;

public class VirksomhedslisteAkt extends BasisAktivitet {

	OpgavelisteAkt.VariabelFaneAdapter faneAdapter;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);

		Bundle args = getIntent().getExtras();
		if (args == null) {
			args = new Bundle();
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		ViewPager pager0 = (ViewPager) findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());

		faneAdapter.tilføj(getString(R.string.alle), new VirksomhedslisteFrag(), args);
		// When the layout has a second pager, the all tab goes there alone, and a fresh adapter
		// collects the type tabs for the main pager.
		if (pager0 != null) {
			pager0.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}

		// Kategori
		String sql = "SELECT DISTINCT " + Customers.typetext + " FROM customers";
		Log.d(sql);
		Cursor c = App.db.rawQuery(sql, null);
		final ArrayList<String> virksomhedstyper = new ArrayList<>();
		while (c.moveToNext()) {
			virksomhedstyper.add(c.getString(0));
		}
		c.close();
		// Sorted in natural String order, so upper-case names come before lower-case ones.
		Collections.sort(virksomhedstyper);
		for (String typenavn : virksomhedstyper) {
			// An empty type name gets the no-category label but still filters on typetext=''.
			// Quotes are doubled, e.g. O'Neil becomes typetext='O''Neil'.
			final String s = typenavn.length() > 0 ? typenavn : getString(R.string.uden_kategori);
			faneAdapter.tilføj(s, new VirksomhedslisteFrag(), putString(args, "where", Customers.typetext + "='" + typenavn.replace("'", "''") + "'"));
		}

		viewPager.setAdapter(faneAdapter);
		// This can only happen with the second pager and no types, since otherwise the all tab is
		// in this adapter.
		if (faneAdapter.getCount() == 0)
			viewPager.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (App.harFeature("CustomersCreate")) {
			getMenuInflater().inflate(R.menu.menupkt__ny, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		if (item.getItemId() == R.id.ny) {
			// No extras are passed, so the editor opens in create mode.
			startActivity(new Intent(this, VirksomhedOpretRedigerAkt.class));
			retval = true;
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

}
