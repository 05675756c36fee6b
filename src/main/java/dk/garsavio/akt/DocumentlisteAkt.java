/*
 * Shows personal documents in a Dokumentlistefrag inside the tab adapter of OpgavelisteAkt, adding
 * a TYPE_PersonalDocuments flag to the intent extras. If the layout has a second pager, the
 * documents tab goes there and the main pager gets a new, empty adapter.
 */
package dk.garsavio.akt;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import syvetec.Garsavio.R;

/**
 * Dokumentliste (Henter klasse fra OpgavelisteAtk)
 */
public class DocumentlisteAkt extends BasisAktivitet {

	OpgavelisteAkt.VariabelFaneAdapter faneAdapter;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);

		Bundle args = getIntent().getExtras();
		// Missing extras become an empty Bundle so the flag can still be added.
		if (args == null) args = new Bundle();

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		ViewPager secondViewPager = (ViewPager) findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());

		args.putBoolean("TYPE_PersonalDocuments", true);
		faneAdapter.tilføj(getString(R.string.dokumenter), new Dokumentlistefrag(), args);


		if (secondViewPager != null) {
			secondViewPager.setAdapter(faneAdapter);
			// The main pager must not share the adapter already used by the second pager, so it
			// gets a fresh one.
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}

		viewPager.setAdapter(faneAdapter);

	}
}
