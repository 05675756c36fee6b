package dk.garsavio.akt;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import dk.garsavio.App;

/**
 * Viser fragmentet hvis klassenavn står i ekstraen "klasse". Intentens ekstra bliver fragmentets
 * argumenter.
 */
public class VisFragmentAkt extends BasisAktivitet {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ved genskabelse genskaber FragmentManager selv fragmentet
		if (savedInstanceState != null) return;
		try {
			Fragment f = (Fragment) Class.forName(getIntent().getStringExtra("klasse")).newInstance();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
			finish();
		}
	}
}
