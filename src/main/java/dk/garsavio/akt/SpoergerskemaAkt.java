/*
 * Shows a single-tab ViewPager holding a SpoergeskemaListeFrag and inflates the activity's own
 * options menu. The intent's extras are handed to that fragment as its arguments through
 * OpgavelisteAkt.VariabelFaneAdapter.
 */
package dk.garsavio.akt;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import syvetec.Garsavio.R;

public class SpoergerskemaAkt extends BasisAktivitet {

	// variable for activity
	private ViewPager viewPager;
	private OpgavelisteAkt.VariabelFaneAdapter faneAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoergerskema_akt);

		Bundle args = getIntent().getExtras();
		// variable for the view pager
		viewPager = (ViewPager) findViewById(R.id.SpAktPager);

		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());

		// args may be null when the intent has no extras, and is passed along as it is.
		faneAdapter.tilføj(getString(R.string.spørgeskemaer), new SpoergeskemaListeFrag(), args);
		viewPager.setAdapter(faneAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.spoergerskema_akt, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
