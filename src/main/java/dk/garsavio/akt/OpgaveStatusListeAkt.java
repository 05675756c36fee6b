package dk.garsavio.akt;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Todos;
import dk.garsavio.komm.Commands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class OpgaveStatusListeAkt extends BasisAktivitet implements AdapterView.OnItemClickListener {

	LayoutInflater mInflater;

	private int todoId;

	private ListView listView = null;
	/**
	 * Parallel to availableStatesTitle: index i is the full state object whose title is shown at
	 * row i.
	 */
	private ArrayList<JSONObject> availableStates = new ArrayList<JSONObject>();
	private ArrayList<String> availableStatesTitle = new ArrayList<String>();

	private ArrayAdapter<String> arrayAdapter = null;

	private JSONObject currentStatus = null;

	private Cursor c = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.opgavestatusliste_akt);

		todoId = getIntent().getExtras().getInt("_id");

		c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + todoId + "'", null);
		c.moveToFirst();

		String currentStatusTitle = data(c,Todos.statetext.col());

		listView = (ListView) findViewById(R.id.opgavestatuslisteLV);
		listView.setOnItemClickListener(this);

		// Each row's text is forced to black.
		arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, availableStatesTitle) {

			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
	    	// getView is the method used to populate each row in the list
		        View view = super.getView(position,convertView,parent);
		        TextView text = (TextView) view.findViewById(android.R.id.text1);

		        text.setTextColor(Color.BLACK);
		        return view;
		    }

		};
		listView.setAdapter(arrayAdapter);

		JSONArray getTodoStates = App.senesteKonfkommandosvar.get(Commands.GetTodoStates).optJSONArray("states");

		if (getTodoStates != null) {
			try {
				for (int i = 0; i < getTodoStates.length(); i++) {
					JSONObject state = getTodoStates.getJSONObject(i);
					if (state.getInt("isclosestate") == 0) {
						availableStates.add(state);
						availableStatesTitle.add(state.getString("title"));
					}
				}
			} catch (JSONException e) {
				Log.rapporterFejl(e);
			}
		}

		setCurrentStatus(currentStatusTitle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		c.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView selectedStatus = (TextView) view;

		// With no matching current state nothing is sent, and the screen still closes.
		if (selectedStatus != null && currentStatus != null) {
			try {
				if (!selectedStatus.getText().equals(currentStatus.get("title") )) {

					setCurrentStatus((String) selectedStatus.getText());

					// Server first, then local table, both using the state just set by
					// setCurrentStatus.
					sendNewStatusToServer();

					updateDatabase();
				}
			} catch (JSONException e) {
				Log.e("JSONException", e);
				Log.rapporterFejl(e);
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Writes the chosen state's id and title into the local row so lists show the change before
	 * the server replies.
	 */
	private void updateDatabase() {
		Log.d("Updating the Database");
		try {
			ContentValues cv = new ContentValues();
			cv.put(BaseColumns._ID , todoId);
			cv.put("stateid", currentStatus.getString("id"));
			cv.put("statetext", currentStatus.getString("title"        ));
			App.db.update("todos", cv, "todos._id = '" + todoId + "'", null);
		} catch (JSONException e) {
			Log.rapporterFejl(e);
		}
	}

	private void sendNewStatusToServer() {
		Log.d("Sending new status to server");
		try {
			JSONObject temp = new JSONObject();
			temp.put("id"     , todoId);
			temp.put("stateid", currentStatus.getString( "id"));
			Commands.queue.enqueue(Commands.CreateUpdateTodo, (new JSONObject()).put("todo", temp));
			Commands.queue.flush();
		} catch (JSONException e) {
			Log.rapporterFejl(e);
		}
	}

	/**
	 * Finds the first state whose title equals the given text; with no match currentStatus keeps
	 * its previous value.
	 */
	private void setCurrentStatus(String titel) {
		if (availableStates.size() > 0) {
			for (int i = 0; i < availableStates.size(); i++) {
				try {
					if (availableStates.get(i).getString("title").equals(titel)) {
						currentStatus = availableStates.get(i);
						return;
					}
				} catch (JSONException e) {
					Log.rapporterFejl(e);
				}
			}
		}
	}
}
