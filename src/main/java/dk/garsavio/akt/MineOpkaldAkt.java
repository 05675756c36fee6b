/*
 * Shows the user's own calls as two tabs, current and future, each a MineOpkaldFrag, and offers a
 * menu item that opens the screen for creating a new call.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import syvetec.Garsavio.R;

public class MineOpkaldAkt extends BasisAktivitet {
	OpgavelisteAkt.VariabelFaneAdapter faneAdapter;
	ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);
		Bundle args = getIntent().getExtras();
		if (args == null) args = new Bundle();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		ViewPager pager0 = (ViewPager) findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());

		faneAdapter.tilføj(getString(R.string.nuværende), new MineOpkaldFrag(), args);
		
		// When the layout has a second pager, the current tab gets it alone and a fresh adapter is
		// started for the future tab; otherwise both tabs share one pager.
		if (pager0 != null) {
			pager0.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}
		
		// The future tab gets the arguments with P_fremtidige set to "1", which MineOpkaldFrag
		// reads to show only calls not yet due.
		faneAdapter.tilføj(getString(R.string.fremtidige), new MineOpkaldFrag(),
				putString(args, MineOpkaldFrag.P_fremtidige, "1"));

		pager.setAdapter(faneAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menupkt__ny, menu);
		return super.onCreateOptionsMenu(menu);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The new call screen opens without call arguments.
		case R.id.ny:
			startActivity(new Intent(this, VisFragmentAkt.class).putExtra("klasse", MineOpkaldOpretFrag.class.getName()));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
