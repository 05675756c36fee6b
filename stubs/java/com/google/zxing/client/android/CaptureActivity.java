/*
 * Stand-in for ZXing's barcode scanner screen (com.google.zxing.client.android.CaptureActivity),
 * which is not served by any Maven registry and needs a camera. Here the code is typed instead of
 * scanned: OK returns it as the result extra SCAN_RESULT with RESULT_OK; back cancels.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText kode = new EditText(this);
		kode.setSingleLine();
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", kode.getText().toString()));
				finish();
			}
		});
		LinearLayout rod = new LinearLayout(this);
		rod.setOrientation(LinearLayout.VERTICAL);
		rod.addView(kode);
		rod.addView(ok);
		setContentView(rod);
	}
}
