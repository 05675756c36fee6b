/*
 * Shows a dialog with legal text read from a raw resource and rendered as HTML, plus a line with
 * the app version, IMEI, username and contract.
 */
package dk.garsavio.diverse;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import dk.garsavio.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import syvetec.Garsavio.R;

public class OmDialog extends Dialog {
	/**
	 * Static, so it holds the context of the most recently constructed dialog, and onCreate reads
	 * resources through it.
	 */
	private static Context mContext = null;

    public OmDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.om_dialog);
        
        TextView tvLegal = (TextView) findViewById(R.id.legal_text);
        InputStream inputStream = mContext.getResources().openRawResource(R.raw.legal);
        InputStreamReader in = new InputStreamReader(inputStream);
        StringBuilder text = NetworkUtils.læsOgLuk(new BufferedReader(in));
        tvLegal.setText(Html.fromHtml(text.toString()));

        // A failure while building the info line is only printed, and the legal text already set
        // stays shown.
        try {
            TextView tvInfo = (TextView) findViewById(R.id.info_text);
            tvInfo.setText(App.versionName + "\n" +
                    "IMEI " + App.imei + "\n" +
                    App.prefs.getString("username", "(ikke logget ind)") + "  " + App.prefs.getString("contract", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
