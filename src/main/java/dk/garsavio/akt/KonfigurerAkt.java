/*
 * Collects a configuration code, saves it in the preferences, starts MbIntentService with a
 * reset-and-configure-user command, and closes. A TextWatcher inserts a dash after the fourth
 * typed character (the fifth when the code starts with T) and enables OK only once the code is
 * long enough. A code passed in the kode extra is submitted at once without user input.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;

import syvetec.Garsavio.R;

public class KonfigurerAkt extends BasisAktivitet implements View.OnClickListener, TextWatcher {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.konfigurer_akt);

		editTextConfigCode = aq.id(R.id.editTextConfigCode).getEditText();
		editTextConfigCode.setOnEditorActionListener(configCodeNext);
		editTextConfigCode.addTextChangedListener(this);

		if (App.udvikling) {
			editTextConfigCode.setText("T2345-");
			editTextConfigCode.setSelection(6);
		} else {
			editTextConfigCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editTextConfigCode.requestFocus();

		aq.id(R.id.ok).clicked(this).enabled(false);
		aq.id(R.id.checkBox).clicked(this);

		String kode = getIntent().getStringExtra("kode");
		if (kode != null) {
			aq.id(R.id.editTextConfigCode).text(kode);
			// A null view skips the checkbox branch in onClick, so this submits the code directly.
			onClick(null);
		}
	}

	public void onClick(View v) {
		if ((v != null) && (v.getId() == R.id.checkBox)) {
			// The checkbox only switches between text and number input; it never submits.
			editTextConfigCode.setInputType(aq.id(R.id.checkBox).isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
			return;
		}

		String configCode = editTextConfigCode.getText().toString().trim();
		App.prefs.edit().putString("configCode", configCode).commit();

		Intent mbIntent = new Intent(App.ctx, MbIntentService.class);
		mbIntent.putExtra("dk.garsavio.command", "EVENT_NULSTIL_OG_KONFIGURER_BRUGER");
		startService(mbIntent);
		finish();
	}
	
	/**
	 * Set by onTextChanged when a single character was typed at the dash position;
	 * afterTextChanged consumes it and clears it.
	 */
	private boolean tilføjMinus;
	private EditText editTextConfigCode;
	private TextView.OnEditorActionListener configCodeNext = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
			// Returning true for Done marks the action handled, so the default Done handling is
			// skipped; other actions fall through.
			return actionId == EditorInfo.IME_ACTION_DONE;
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean starterMedT = (s.length() > 0) && (Character.toUpperCase(s.charAt(0)) == 'T');
		if (starterMedT) {
			// Shifting start by one makes a T-prefixed code hit the same dash position as a plain
			// one.
			start -= 1;
		} 
		if (start == 3 && before == 0 && count == 1) {
			tilføjMinus = true;
		}
		Log.d(s + " " + start + before + count + tilføjMinus);
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean starterMedT = (s.length() > 0) && (Character.toUpperCase(s.charAt(0)) == 'T');
		Log.d(s + " " + tilføjMinus);
		// Example: typing 1234 puts the 4 at start 3 and the length becomes 4, giving 1234-. For
		// T1234, start 4 is shifted to 3 and the length is 5, giving T1234-.
		if (tilføjMinus && (s.length() == 4 || (starterMedT && s.length() == 5))) {
			s.append("-");
		}
		tilføjMinus = false;
		// OK needs more than seven characters, or more than eight with a T prefix, e.g. 1234-567
		// or T1234-567.
		boolean enabled = s.length() > (starterMedT ? 8 : 7);
		aq.id(R.id.ok).enabled(enabled);
	}
}
