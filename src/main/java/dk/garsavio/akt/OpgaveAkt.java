/*
 * Hosts a task's tabs: the task itself, its documents, optional product usage and its notes, each
 * added with the intent's extras bundle.
 */
package dk.garsavio.akt;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import dk.garsavio.App;

import syvetec.Garsavio.R;

public class OpgaveAkt extends BasisAktivitet

{
	ViewPager viewPager;
	OpgavelisteAkt.VariabelFaneAdapter faneAdapter;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);
		Bundle args = getIntent().getExtras();
		ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
		ViewPager viewPager0 = (ViewPager)findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		faneAdapter.tilføj(getString(R.string.opgave), new OpgaveFrag(), args);
		// When the layout has a second pager, the first adapter keeps only the task tab for
		// pager0, and a new adapter collects the remaining tabs for pager; without it, one adapter
		// holds every tab.
		if(viewPager0 != null) {
			viewPager0.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}
		faneAdapter.tilføj(getString(R.string.dokumenter), new Dokumentlistefrag(), args);
		if (App.harFeature("TodoProducts"))
			faneAdapter.tilføj(getString(R.string.vareforbrug), new VareforbrugListefrag(), args);
		args.putString("objecttype", "Todo");
		faneAdapter.tilføj(getString(R.string.Notes), new NoteListeFrag(), args);
		viewPager.setAdapter(faneAdapter);
	}
}
