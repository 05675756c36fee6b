/*
 * Shows one company as tabs: company details, documents, persons and notes, all built from the
 * activity's intent extras. The layout picks whether the details tab sits in a separate pager.
 */
package dk.garsavio.akt;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import syvetec.Garsavio.R;

public class VirksomhedAkt extends BasisAktivitet {
	ViewPager					viewPager;
	OpgavelisteAkt.VariabelFaneAdapter	faneAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);
		final Bundle args = getIntent().getExtras();
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		final ViewPager altViewPager = (ViewPager) findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		faneAdapter.tilføj(getString(R.string.virksomhed), new VirksomhedFrag(), args);
		// When the layout has a second pager, the company tab sits there alone and the other tabs
		// go to a fresh adapter on the main pager; otherwise all four tabs share the main pager.
		if (altViewPager != null) {
			altViewPager.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}
		// The flag and the object type are added to the same extras bundle before the tabs that
		// follow are added.
		args.putBoolean("TYPE_VIRKSOMHED", true);
		faneAdapter.tilføj(getString(R.string.dokumenter), new Dokumentlistefrag(), args);
		faneAdapter.tilføj(getString(R.string.personer), new PersonlisteFrag(), args);
		args.putString("objecttype", "Customer");
		faneAdapter.tilføj(getString(R.string.Notes), new NoteListeFrag(), args);
		viewPager.setAdapter(faneAdapter);
	}
}
