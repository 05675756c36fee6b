package dk.garsavio.akt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import dk.garsavio.App;
import dk.garsavio.komm.Commands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class OpgaveNyVaelgEvtSkabelonAkt extends BasisAktivitet {

	private ArrayList<String> skabelontitler;
	private ArrayList<String> skabelonider;
	private boolean hasTags = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView ( R.layout .opgave_ny_fra_skabelon_akt);
		final boolean foto = getIntent().getBooleanExtra("foto",false);

		try {
			// The camera is launched only on a fresh start, so recreating the activity after a
			// rotation does not open it again.
			if (savedInstanceState==null&&foto) {
				startActivityForResult(new Intent(this, TagBilledeOgTegnAkt.class), OpgaveFrag.TAG_BILLEDE);
			}

			skabelontitler = new ArrayList<String>();
			skabelonider   = new ArrayList<String>();

			// Index 0 is the empty template; the click handler relies on this to pick the plain
			// edit screen.
			skabelonider .add("0");
			skabelontitler.add(getString(R.string.TomSkabelon));

			JSONArray templatesjson = App.senesteKonfkommandosvar.get(Commands.GetTodoTemplates).optJSONArray("templates");
			if (templatesjson!=null) {
				for (int i = 0; i < templatesjson.length(); i++) {
					JSONObject tj = templatesjson.getJSONObject(i);
					skabelonider  .add(tj.getString("id" ));
					skabelontitler.add(tj.getString("title"));
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, skabelontitler);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.VælgSkabelon);
			dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					String valgtSkabelonId   = skabelonider  .get(i);
					String valgtSkabelonTitel= skabelontitler.get(i);
					aq.id(R.id.skabelontitel).text(skabelontitler.get(i));
					if (i==0) {
						Intent intent = new Intent(ths, OpgaveNyRedigerAkt.class);
						intent.putExtra("foto", foto);
						// hasTags is read when the user taps, so it carries the value set by
						// onActivityResult after the photo.
						intent.putExtra("hasTags",hasTags);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ths, OpgaveNyFraSkabelonAkt.class);
						intent.putExtra("foto", foto);
						intent.putExtra("skabelonid"   , valgtSkabelonId);
						intent.putExtra("skabelontitel", valgtSkabelonTitel);
						intent.putExtra("hasTags",hasTags);
						startActivity(intent);
					}
					finish();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					finish();
				}});

			dialog.show();
		} catch (Exception ex) {
			App.rapporterOgvisFejl(ex);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled photo (or any non-OK result) ends the whole flow.
		if (resultCode!=RESULT_OK) {
			finish();
		} else {
			if (requestCode == OpgaveFrag.TAG_BILLEDE) {
				hasTags = intent.getBooleanExtra("hasTags", false);
			}
		}
	}
}
