package dk.garsavio.akt;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import syvetec.Garsavio.R;

/** Indstillingerne (App.prefsIndstillinger): tale, startIUdvikling, sendLog, autoconfigURL. */
public class IndstillingerAkt extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.indstillinger);
	}
}
