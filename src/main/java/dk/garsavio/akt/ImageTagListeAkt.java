/*
 * Lets the user tick image tags from a list and returns whether any were ticked. Tags are shown
 * from ImagetagsDao. On a fresh start while online, the activity asks the server for GetImageTags,
 * and commandCompleted stores each received tag through the DAO before rebuilding the list from
 * it. Selections live on the Imagetag objects in imageTags, which the adapter shares, and are
 * written back through the DAO on save-state and on OK. The activity is a GetImageTags listener
 * from onCreate until onDestroy.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.adapters.ImageTagAdapter;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Imagetag;
import dk.garsavio.model.daos.ImagetagsDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class ImageTagListeAkt extends BasisAktivitet implements AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView listStatusTV = null;
	private Button okBt = null;
	private ListView tagsLv = null;
	private ImageTagAdapter adapter = null;
	private JSONArray imageTagsJS = null;
	private final List<Imagetag> imageTags = new ArrayList<Imagetag>();
	private ImagetagsDao imTagsDao = new ImagetagsDao();

	/**
	 * True only on a first launch; saved state stores it as false, so a recreated activity keeps
	 * the selections read from the database instead of clearing them in updateImageTags.
	 */
	private boolean resetCb = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagetagliste_akt);

		if (savedInstanceState != null) {
			resetCb = savedInstanceState.getBoolean("resetCb");
		}
		allComponentInit();
		Commands.GetImageTags.listeners.add(this);
		// Fetches only on a fresh start while online; a recreated activity, or one started
		// offline, just shows what the database already holds.
		if ((savedInstanceState == null) && App.erOnline() && (imageTagsJS == null) && resetCb) {
			fetchImageTags();
		} else {
			updateImageTags();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writing the selections now and marking resetCb false lets the recreated activity reload
		// them unchanged.
		outState.putBoolean("resetCb", false);
		saveToDatabase();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			resetCb = savedInstanceState.getBoolean("resetCb");
		}
		
	}

	@Override
	public void commandCompleted(CommandQueue.Element e) throws Exception {
		try {
			if (e != null) {
				Log.d(this + " commandCompleted(" + e);
				super.commandCompleted(e);
				// Set on every completed command, so once a reply has come the empty view shows
				// the empty-list text instead of the loading text.
				listStatusTV.setText(R.string.listen_er_tom);

				if (e.cmd.equals(Commands.GetImageTags)) {
					// A parse or database failure here is caught below and only logged, and the
					// list keeps its previous contents.
					imageTagsJS = e.responseJson.getJSONArray("imagetags");
					addToDatabase(imageTagsJS);
					updateImageTags();
				}
			}
		} catch (Exception ex) {
			Log.e("commandCompletedError", ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Commands.GetImageTags.listeners.remove(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Imagetag imagetag = (Imagetag)parent.getItemAtPosition(position);
		// The flag is toggled on the shared Imagetag object, so the adapter shows it after the
		// notify and saveToDatabase writes it.
		imagetag.setSelected(!imagetag.isSelected());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.BtOk) {
			// Disabled at once so a second tap cannot send a second result before finish takes
			// effect.
			okBt.setEnabled(false);
			boolean hasTags = false;
			for (Imagetag im : imageTags) {
				if (im.isSelected()) {
					hasTags = true;
					break;
				}
			}
			// Nothing is written when no tag is ticked; the caller learns this from the hasTags
			// extra.
			if (hasTags) {
				saveToDatabase();
			}
			Intent intent = getIntent();
			intent.putExtra("hasTags", hasTags);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void allComponentInit() {
		listStatusTV = (TextView) findViewById(R.id.tom);
		tagsLv = (ListView) findViewById(R.id.LvImageTags);
		tagsLv.setEmptyView(listStatusTV);
		tagsLv.setOnItemClickListener(this);
		adapter = new ImageTagAdapter(this, R.layout.imagetagliste_celle, imageTags);
		tagsLv.setAdapter(adapter);
		okBt = (Button) findViewById(R.id.BtOk);
		okBt.setOnClickListener(this);
	}

	private void fetchImageTags() {
		listStatusTV.setText(getString(R.string.henter_data__));
		Commands.queue.send(Commands.GetImageTags, new JSONObject());
	}

	private void updateImageTags() {
		// imageTags is the list the adapter was built with, so it is refilled in place rather than
		// replaced.
		imageTags.clear();
		for (Imagetag imagetag : imTagsDao.getAllTags()) {
			if (resetCb) {
				imagetag.setSelected(false);
			}
			imageTags.add(imagetag);
		}
		adapter.notifyDataSetChanged();
	}

	private void addToDatabase(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			// Entries that are not objects or lack id or tag throw, are logged and skipped, and
			// the loop goes on with the next one.
			JSONObject js = jsonArray.optJSONObject(i);
			try {
				int id = js.getInt("id");
				String tag = js.getString("tag");
				Imagetag imagetag = new Imagetag(id, tag);
				imTagsDao.SaveAnImagetag(imagetag);
			} catch (JSONException e) {
				Log.e("JSONException", e);
			} catch (Exception e) {
				Log.e("Exception", e);
			}
		}
	}

	private void saveToDatabase() {
		imTagsDao.SaveImagetags(imageTags);
	}
}
