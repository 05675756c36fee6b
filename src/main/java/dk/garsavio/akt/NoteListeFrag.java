package dk.garsavio.akt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.adapters.NoteAdapter;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Customer;
import dk.garsavio.model.Note;
import dk.garsavio.model.Todo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class NoteListeFrag extends BasisFragment implements View.OnClickListener {

	private Todo todo = null;
	private RuntimeExceptionDao<Todo, Integer> todoRDao = null;
	private Customer customer = null;
	private RuntimeExceptionDao<Customer, Integer> customerRDao = null;
	private ListView noteList = null;
	private TextView listStatusTV = null;
	private EditText noteTextEt = null;
	private ImageButton createNoteIb = null;
	private LinearLayout sendNoteLayout = null;
	private NoteAdapter noteAdapter = null;
	/**
	 * Final because the adapter keeps this exact list; updateNotes refills it in place instead of
	 * replacing it.
	 */
	private final List<Note> notes = new ArrayList<Note>();
	/**
	 * Last GetNotes response; non-null means a fetch already completed, which stops another fetch
	 * in onCreateView.
	 */
	private JSONArray notesJS = null;
	private boolean canCreateNote = false;
	private boolean isTodoObject = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.noteliste_frag, inflater, container);

		Bundle arguments = getArguments();
		if (arguments != null) {
			String objecttype = arguments.getString("objecttype");
			// 1. Load the matching object
			if (objecttype.equalsIgnoreCase("Todo")) {
				isTodoObject = true;
				todoRDao = getServerDbHelper().getTodoRtDao();
				int todoId = arguments.getInt("_id", 0);
				todo = todoRDao.queryForId(todoId);

			} else if (objecttype.equalsIgnoreCase("Customer")) {
				isTodoObject = false;
				customerRDao = getServerDbHelper().getCustomerRtDao();
				int customerId = arguments.getInt("_id", 0);
				customer = customerRDao.queryForId(customerId);
			} else {
				return rod;
			}

			// Without the NotePost feature the input row is hidden in allComponentInit.
			canCreateNote = App.harFeature("NotePost");
			allComponentInit();

			// Registered here and removed in onDestroyView, so replies reach the fragment only
			// while it has its views.
			Commands.GetNotes.listeners.add(this);
			Commands.PostNote.listeners.add(this);

			// A restored state or an offline device uses the notes already on the object instead
			// of a server request.
			if (savedInstanceState == null && App.erOnline() && notesJS == null)
				fetchNoteList();
			else
				updateNotes();

		}

		return rod;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Commands.GetNotes.listeners.remove(this);
		Commands.PostNote.listeners.remove(this);
	}

	@Override
	public void onClick(View v) {

		// Reads createNoteIb, so this relies on allComponentInit having run.
		if (v.getId() == createNoteIb.getId()) {
			sendNoteToServer();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteTextEt.getWindowToken(), 0);
			noteTextEt.setText("");
		}
	}

	@Override
	public void commandCompleted(CommandQueue.Element e) throws Exception {
		try {
			if (e != null) {
				Log.d(this + " commandCompleted(" + e);
				super.commandCompleted(e);
				// Replaces the "fetching data" text, so an empty result shows the empty-list
				// message instead.
				listStatusTV.setText(R.string.listen_er_tom);

				if (e.cmd.equals(Commands.GetNotes)) {
					// The full array is kept in notesJS, which also marks the fetch as done.
					notesJS = e.responseJson.getJSONArray("notes");
					addToDatabase(notesJS);
				}
				else if (e.cmd.equals(Commands.PostNote)) {
					// A posted note comes back as a single object, wrapped in an array to reuse
					// addToDatabase.
					JSONArray temp = new JSONArray();
					temp.put(e.responseJson.getJSONObject("note"));
					addToDatabase(temp);
				}
				updateNotes();
			}
		} catch (Exception ex) {
			// Errors are only logged, so a reply that fails before updateNotes leaves the shown
			// list as it was.
			Log.e("commandCompletedError", ex);
		}
	}

	private void allComponentInit() {
		listStatusTV = (TextView) findViewById(R.id.tom);
		noteList = (ListView) findViewById(R.id.LvNotes);
		// The status text doubles as the ListView's empty view, shown whenever notes is empty.
		noteList.setEmptyView(listStatusTV);
		// Initialize NoteAdapter, an ArrayList of Note and add it to the ListView
		noteAdapter = new NoteAdapter(ths, notes);
		noteList.setAdapter(noteAdapter);
		sendNoteLayout = (LinearLayout) findViewById(R.id.LlSendNote);
		noteTextEt = (EditText) findViewById(R.id.EtNote);
		createNoteIb = (ImageButton) findViewById(R.id.IbCreateNote);
		createNoteIb.setOnClickListener(this);
		if (canCreateNote) sendNoteLayout.setVisibility(View.VISIBLE);
		else sendNoteLayout.setVisibility(View.GONE);
	}

	private void fetchNoteList() {
		listStatusTV.setText(ths.getString(R.string.henter_data__));
		try {
			JSONObject jO = new JSONObject();
			if (isTodoObject) {
				jO.put("objectid", todo.getId());
				jO.put("objecttype", "Todo".toLowerCase());
			} else {
				jO.put("objectid", customer.getId());
				jO.put("objecttype", "Customer".toLowerCase());
			}
			Commands.queue.send(Commands.GetNotes, jO);
		} catch (JSONException e) {
			Log.e("JSONException", e);
		}

	}

	private void sendNoteToServer() {
		Log.d("Sending new Note to Server");
		// Empty text sends nothing; whitespace-only text is still sent.
		if (!noteTextEt.getText().toString().isEmpty()) {
			SimpleDateFormat sfDate = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sfTime = new SimpleDateFormat("HH:mm:ss");
			Calendar now = Calendar.getInstance();
			JSONObject temp = new JSONObject();
			try {
				if (isTodoObject) {
					temp.put("objecttype", "Todo".toLowerCase());
					temp.put("objectid", todo.getId());
				} else {
					temp.put("objecttype", "Customer".toLowerCase());
					temp.put("objectid", customer.getId());
				}
				// Id "0" is sent for a note that the server has not assigned an id yet.
				temp.put("id", "0");
				temp.put("date", sfDate.format(now.getTime()));
				temp.put("time", sfTime.format(now.getTime()));
				temp.put("text", noteTextEt.getText().toString());
				Commands.queue.send(Commands.PostNote, new JSONObject().put("note", temp));

			} catch (JSONException e) {
				Log.rapporterFejl(e);
			}
		}
	}

	private void addToDatabase(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject js = jsonArray.optJSONObject(i);
			try {
				int id = js.getInt("id");
				String objecttype = js.getString("objecttype");
				int objectid = js.getInt("objectid");
				int userid = js.getInt("userid");
				String usertext = js.getString("usertext");
				String date = js.getString("date");
				String time = js.getString("time");
				String text = js.getString("text");
				Note note = new Note(id, objecttype, objectid, text);
				// Date (yyyy-MM-dd) and time (HH:mm:ss) are joined with "-" to fit the single
				// pattern yyyy-MM-dd-HH:mm:ss; if either is empty, no date is set here.
				if (!date.isEmpty() && !time.isEmpty()) {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
					calendar.setTime(sdf.parse(date + "-" + time));
					note.setDate(calendar.getTime());
				}
				// User fields are set only when a name is present and the id is not negative.
				if (!usertext.isEmpty() && userid >= 0) {
					note.setUsertext(usertext);
					note.setUserid(userid);
				}
				
				if (isTodoObject)
					todo.addNote(note);
				else
					customer.addNote(note);

			} catch (JSONException e) {
				Log.e("JSONException", e);
			} catch (ParseException e) {
				Log.e("ParseException", e);
			} catch (Exception e) {
				Log.e("Exception", e);
			}
		}
	}

	private void updateNotes() {
		// Cleared first, so the list mirrors the object's current notes instead of appending to
		// earlier ones.
		notes.clear();
		if (isTodoObject)
			notes.addAll(todo.getNotes());
		else
			notes.addAll(customer.getNotes());
		noteAdapter.notifyDataSetChanged();
	}

}
