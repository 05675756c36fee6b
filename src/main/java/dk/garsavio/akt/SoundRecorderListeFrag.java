package dk.garsavio.akt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.adapters.SoundRecorderAdapter;
import dk.garsavio.db.MediaDatabaseHelper;
import dk.garsavio.db.Recordings;
import dk.garsavio.model.AudioController;
import dk.garsavio.model.Recording;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import syvetec.Garsavio.R;

public class SoundRecorderListeFrag extends BasisFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, MediaPlayer.OnPreparedListener, View.OnTouchListener,
		MediaRecorder.OnInfoListener {

	/**
	 * Subdirectory of the app's files dir; getAvailableFilename probes it for free names and
	 * stopRecording stores its absolute path on each new Recording.
	 */
	private static final String DIRECTORY_NAME = "audioRecordings";

	/* UI variables */
	private ListView recordingsLv = null;

	/**
	 * Title typed for the next recording; stopRecording reads it into the new Recording and then
	 * clears it.
	 */
	private EditText soundTitleEt = null;

	private ImageButton recordIb = null;

	/* Audio Media */
	private AudioController audioController = null;

	/**
	 * Created with the fragment, so it posts to the thread that constructed it; onPrepared uses it
	 * to show the controller.
	 */
	private Handler handler = new Handler();

	/**
	 * Stays null when the fragment has no arguments, since it is only assigned inside that branch
	 * of onCreateView.
	 */
	private File destinationsmappe = null;

	/**
	 * Falls back to 0 if the arguments lack "_id"; it is both the query filter in fetchRecordings
	 * and the owner id given to new recordings.
	 */
	private int todoId;

	/**
	 * Stays null if getRecordingDao throws; every later create, update, delete and query goes
	 * through it.
	 */
	private Dao<Recording, Integer> recordingDao = null;

	/* Liste Fragment Components */
	private TextView listStatusTV = null;

	private SoundRecorderAdapter adapter = null;

	/**
	 * Final and handed by reference to the adapter, so it is always changed in place (clear,
	 * addFirst, remove) and never replaced; position i in the ListView is element i here, which
	 * onContextItemSelected relies on.
	 */
	private final LinkedList<Recording> recordings = new LinkedList<Recording>();

	/* Database helper */
	private MediaDatabaseHelper mDbH = null;

	/**
	 * Base name without extension of the recording in progress; set by startRecording and used by
	 * stopRecording to build the Recording.
	 */
	private String filename;

	/** Called when the fragment view is created. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.sound_recorder_liste_frag, inflater, container);
		// Retaining the instance keeps audioController, the recordings list and any running
		// recording across configuration changes.
		setRetainInstance(true);

		Bundle extras = getArguments();
		// With no arguments nothing below runs, so the controller, Dao and list views stay null
		// and only the bare root view is returned.
		if (extras != null) {
			this.todoId = extras.getInt("_id", 0);
			try {
				recordingDao = getMediaHelper().getRecordingDao();
			} catch (SQLException e) {
				Log.rapporterFejl(e);
			}
			// Any touch on the root reaches onTouch, which brings the media controller back on
			// screen.
			this.rod.setOnTouchListener(this);
			
			destinationsmappe = new File(getActivity().getApplication().getFilesDir(), DIRECTORY_NAME);
			if (!destinationsmappe.exists()) {
				destinationsmappe.mkdirs();
			}
			this.audioController = new AudioController(getActivity(), destinationsmappe);
			// Runs while adapter is still null, which is why fetchRecordings guards its notify;
			// the adapter built next wraps the already filled list.
			this.fetchRecordings();
			// Must come before registerForContextMenu below, because it is what assigns
			// recordingsLv.
			this.allComponentInit();

			// Enable the option menu in the list fragment
			setHasOptionsMenu(true);

			// Register for the context menu to the List View component
			registerForContextMenu(this.recordingsLv);
		}

		return rod;
	}

	@Override
	public void onStop() {
		super.onStop();

		// A recording cut short by onStop goes through the fragment's stopRecording, so it gets its
		// Recording row and list entry.
		if (this.audioController != null) {
			// Cleaning up the media controller
			if (audioController.getMediaController() != null) {
				audioController.getMediaController().conceal();
			}

			// Only stop the media player if there is one.
			if (this.audioController.getMediaPlayer() != null) {
				// Just stop the mediaPlayer so that it can be played back later
				this.audioController.stopPlaying();
			}

			// Just stop the Recording and get it saved
			if (this.audioController.isRecording()) {
				stopRecording();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Close the data base helper if it is open
		if (mDbH != null) {
			// Reset to null so a later getMediaHelper call fetches a fresh helper instead of
			// reusing a closed one.
			mDbH.close();
			mDbH = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menupkt__slet, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Method To Handle Menu Item Selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Deleting everything asks for confirmation first, and nothing is shown when the list is
		// empty.
		if (item.getItemId() == R.id.slet) {
			if (recordings != null && !recordings.isEmpty()) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.deleteAllRecordings))
						.setMessage(getResources().getString(R.string.deleteAllRecordingsAlert))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Delete all recordings is called if
										// user clicks yes button
										deleteAllRecordings();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Nothing will be delete if user
										// clicks no button
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}

		// The superclass result is returned even when the delete item was handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles clicks on the record button: starts a new recording or stops the
	 * one in progress.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.IbRecord:
				// The controller's isRecording flag decides the toggle, so the button state
				// follows the controller and not the button image.
				if (this.audioController.isRecording()) {
					// Stop the recording and add the new recording to the
					// adapter and listView
					stopRecording();
				} else {
					// Start a new recording if there isn't a recording in
					// progress
					startRecording();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * This method is called when the mediaPlayer is prepared to get started
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The controller is anchored to the player layout so it is drawn over that area.
		View v = findViewById(R.id.LlPlayer);
		// Set the player controller as anchor view
		audioController.getMediaController().setAnchorView(v);
		// Let the player control run on the main thread
		handler.post(new Runnable() {
			public void run() {
				if (audioController != null
						&& audioController.getMediaController() != null) {
					// Enable the controller
					audioController.getMediaController().setEnabled(true);
					// Show the controller on the screen.
					audioController.getMediaController().show();
				}
			}
		});
	}

	/**
	 * Method to set the media controller on Top when this fragment is clicked
	 * or touched
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (audioController != null
				&& audioController.getMediaController() != null) {
			// Show the media controller.
			audioController.getMediaController().show();
		}
		// Returning false leaves the touch unconsumed, so normal view handling still happens.
		return false;
	}

	/**
	 * Method to handle the recording item click event. When user click on an
	 * item we show a context menu with all selectable actions listed
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (audioController != null && audioController.getMediaPlayer() != null) {
			// Check if we are playing any audio recording and show the media
			// controller if it is playing
			if (this.audioController.getMediaPlayer().isPlaying()) {
				// Show the controller
				audioController.getMediaController().show();
			}
		}

		// Get the proper child view where we can attach the context menu
		int firstPosition = parent.getFirstVisiblePosition();
		// Child views exist only for visible rows, so the index is relative: with the first
		// visible position 5 and item 7 tapped, wantedChild is 2, the third child. getChildAt
		// returns null outside the visible range.
		int wantedChild = position - firstPosition;
		// The child index is relative to the first visible position
		View wantedView = parent.getChildAt(wantedChild);
		// Show the context menu for the wantedView
		if (wantedView != null) {
			// This leads to onCreateContextMenu and then to onContextItemSelected, whose menu info
			// carries the same position.
			parent.showContextMenuForChild(wantedView);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contextmenu__play_delete, menu);
	}
	
	/**
	 * Method to handle the context item selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the recordings list directly, which matches adapter order because
		// the adapter wraps this same list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Get the selected recording from the list with the item
		// position
		final Recording rec = this.recordings.get(info.position);

		switch (item.getItemId()) {
			case R.id.slet:
				// Delete the selected recording
				this.deleteRecording(rec);
				return true;
			// Any playing audio is stopped first, so only one recording plays at a time. The
			// prepared listener is then attached to the player that startPlaying left in the
			// controller.
			case R.id.play:
				if (audioController != null && audioController.getMediaPlayer() != null) {
					// Stop the MediaPlayer if it is playing any audio recording
					if (audioController.getMediaPlayer().isPlaying()) {
						audioController.stopPlaying();
					}
				}
	
				// Start playing the audio from the selected recording
				audioController.startPlaying(rec.getFile());
	
				// Set the OnPrepared method listener to this fragment
				audioController.getMediaPlayer().setOnPreparedListener(this);
	
				// Shows the media controller for the playing audio recording
				audioController.getMediaController().show();
	
				return true;
	
			// The sending flag is saved so later fetchRecordings calls leave this row out. It is
			// also dropped from the visible list by position, and its file is kept on disk.
			case R.id.send:
				// Mark the file as sending
				rec.setSending(true);
	
				// If the save fails, the error is reported but the item is still removed from the
				// list and the service is still started.
				try {
					// Save the file to the database
					recordingDao.createOrUpdate(rec);
				}
				catch (SQLException e) {
					Log.rapporterFejl(e);
				}
	
				// Remove the recording from the list
				recordings.remove(info.position);
	
				adapter.notifyDataSetChanged();
	
				// Send the audio recording to server
				this.sendAudioToServer(rec);
	
				return true;

			case R.id.rename:
	
				/*
				 * Show a dialog with a text field holding the title of the
				 * selected recording and update the title
				 */
				AlertDialog.Builder alert = new AlertDialog.Builder(ths);
				
				// Rename reuses the row: only the title changes, through recordingDao.update,
				// never a new insert.
				alert.setTitle(getResources().getString(R.string.reTitle));
	
				// Set an EditText view to get user input
				final EditText input = new EditText(ths);
	
				// Set the input type to text
				input.setInputType(InputType.TYPE_CLASS_TEXT);
	
				// Set the title of the recording as the input text
				input.setText(rec.getTitle());
	
				// Attach the input text field on to the dialog alert
				alert.setView(input);
	
				// An empty or unchanged title leaves the row untouched; otherwise the title is
				// updated in memory, written to the database and the list is refreshed.
				alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
	
						// Hide the keyboard when not needed
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// The dialog's text field raises the keyboard, so it is hidden before the
						// dialog closes.
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	
						// Do not update with an empty title
						if (!value.isEmpty()) {
							// Check if the title of the recording has been
							// changed
							if (!value.equals(rec.getTitle())) {
								// Update the title of the recording
								rec.setTitle(value);
								try {
									recordingDao.update(rec);
								} catch (SQLException e) {
									Log.rapporterFejl(e);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
	
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
				alert.show();
				return true;

		}
		// Default
		return super.onContextItemSelected(item);
	}

	/**
	 * Stops the recording when the recorder reports that the maximum duration
	 * or file size has been reached
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Both limits end the recording through the fragment's stopRecording, so the partial
		// recording is still saved and listed; other info codes are ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
			Toast.makeText(ths, R.string.MaxDuration, Toast.LENGTH_SHORT).show();
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			stopRecording();
			Toast.makeText(ths, R.string.MaxFileSize, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * Method to display the interfaces at first time
	 */
	private void allComponentInit() {
		// Set the list status TextView for the list view
		this.listStatusTV = (TextView) findViewById(R.id.tom);

		// Set the recordings List view
		this.recordingsLv = (ListView) findViewById(R.id.LvRecordings);
		// The "tom" TextView replaces the list whenever the adapter has no items.
		this.recordingsLv.setEmptyView(this.listStatusTV);
		this.recordingsLv.setOnItemClickListener(this);

		/* Set the sound recordings adapter */
		this.adapter = new SoundRecorderAdapter(ths, this.recordings);
		// The adapter receives the same recordings instance that fetchRecordings filled and that
		// later changes update.
		this.recordingsLv.setAdapter(this.adapter);

		/* Set the recording title edit text */
		this.soundTitleEt = (EditText) findViewById(R.id.EtFileName);

		/*
		 * Initialize and set the record button with on click listener & also set it's image
		 */

		this.recordIb = (ImageButton) findViewById(R.id.IbRecord);
		this.recordIb.setOnClickListener(this);

		// Focus and hide the keyboard on create
		findViewById(R.id.RLSoundMainLayoit).requestFocus();

		/* Set the proper image to the record button based on the isRecording flag */
		if (this.audioController.isRecording()) {
			// Because the instance is retained, a recording may still be running when the view is
			// rebuilt, so the image follows the controller state.
			this.recordIb.setImageResource(android.R.drawable.ic_input_add);
		} else {
			this.recordIb.setImageResource(android.R.drawable.ic_btn_speak_now);
		}
	}

	/**
	 * Method to start a new recording
	 */
	private void startRecording() {
		// Change the image resource of record button
		this.recordIb.setImageResource(android.R.drawable.ic_input_add);
		// Start a new recording here
		this.filename = getAvailableFilename();
		// getAvailableFilename returns the untitled string plus the first "(n)" suffix, counting
		// from 0, whose .3gpp file does not yet exist: if "(0)" and "(1)" exist it returns the
		// "(2)" name. The info listener is attached afterwards to the recorder the controller then
		// holds.
		this.audioController.startRecording(filename);
		
		//Sets the OnInfoListener for when the max duration occurs
		this.audioController.getMediaRecorder().setOnInfoListener(this);
	}

	/**
	 * Method to stop the current recording and add it to the adapter
	 */
	private void stopRecording() {
		// Stop the recording and get it saved
		this.audioController.stopRecording();

		// Change the image resource of the record button to what it was
		this.recordIb.setImageResource(android.R.drawable.ic_btn_speak_now);

		// Add the new recording to the recordings list and notify the
		// adapter and the change will be displayed on the list ui
		Recording recording = new Recording(todoId, this.filename, destinationsmappe.getAbsolutePath(), ".3gpp");

		// Set the selected title for the recording
		recording.setTitle(this.soundTitleEt.getText().toString());

		// Add the recording to the list
		this.addRecording(recording);

		// The recording is already in the list before this insert, so if the insert fails it shows
		// now but will be missing after the next reload.
		try {
			// Save the file to the database
			recordingDao.createOrUpdate(recording);
		}
		catch (SQLException e) {
			Log.rapporterFejl(e);
		}

		// Hide the keyboard and clear the recording title input edit text
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden and the title cleared so the next recording starts with an empty
		// title.
		imm.hideSoftInputFromWindow(soundTitleEt.getWindowToken(), 0);
		this.soundTitleEt.getText().clear();
	}

	/**
	 * Method to read the recordings of the current todo that are not being
	 * sent from the database into the recordings list and update the adapter
	 */
	private void fetchRecordings() {
		// Clear the recordings list
		this.recordings.clear();

		try {
			// First create a database query using query builder
			QueryBuilder<Recording, Integer> qb = recordingDao.queryBuilder();

			// Query builder where, only recordings that are not being sent
			qb.where().eq(Recordings.todoid.col(), this.todoId)
					.and().eq(Recordings.isSending.col(), false);

			// Prepare the where statement
			PreparedQuery<Recording> preparedQuery = qb.prepare();

			// Execute the query to the data base and get the list of recordings
			List<Recording> found = recordingDao.query(preparedQuery);

			for (Recording recording : found) {
				// addFirst reverses the query's order, so the last row returned ends up at the
				// top, matching how addRecording prepends new recordings.
				this.recordings.addFirst(recording);
			}

			// Notify the adapter that the recordings has been changed
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {
			Log.rapporterFejl(e);
		}
	}

	/**
	 * Method to get a new filename which is not exists, taking a default
	 * filename and adding something to the file name to make it unique
	 */
	private String getAvailableFilename() {
		// Default count number to add after file name
		int count = 0;

		// The default file name count extra string
		String dfcExtra = "(" + count + ")";

		// The default file name
		String defaultFileName = getResources().getString(R.string.untitled);

		// The file name with extra string, initially it is the count number
		// added with untitled file name to provide unique file name
		String fileName = defaultFileName + dfcExtra;

		// Get the first default file instance with the default path and file
		// name Extension
		File file = new File(this.destinationsmappe.getAbsolutePath() + "/"
				+ fileName + ".3gpp");

		// Loop through to get an available recording file name
		while (file.exists()) {
			// If the file is already exists just count the count variable by
			// one
			count++;

			// Create the count extend string
			dfcExtra = "(" + count + ")";

			// Generate the file name by adding count extra string to the file
			// name
			fileName = defaultFileName + dfcExtra;

			// Check for the next recording file name availability
			file = new File(destinationsmappe.getAbsolutePath() + "/" + fileName + ".3gpp");

		}

		// Return the file name
		return fileName;
	}

	/*
	 * Asks MbIntentService to send all pending commands and files to the server
	 */
	private void sendAudioToServer(Recording recording) {
		// The intent names no recording; it only carries a command that asks the service to send
		// all pending commands and files.
		Intent i = new Intent(App.ctx, MbIntentService.class);
		i.putExtra("dk.garsavio.command", "EVENT_sendAlleKommandoerOgBilleder");
		App.ctx.startService(i);
	}

	/**
	 * Method to delete a recording from the database and its file, and remove
	 * it from the list if the file could be deleted.
	 */
	private void deleteRecording(Recording recording) {
		// The row is deleted first and the file second. Only a successful file delete removes the
		// item from the list; otherwise a toast names it and it stays listed.
		try {
			// Remove from the database
			recordingDao.delete(recording);

			// Remove the recording item from the list
			if (recording.getFile().delete()) {

				// LinkedList.remove(Object) removes the first element equal to the recording by
				// equals().
				this.recordings.remove(recording);

				// Notify the adapter that the recordings list been changed.
				this.adapter.notifyDataSetChanged();
			} else {
				// Display message when delete failed
				String text = getResources().getString(R.string.failedToDelete) + ": " + recording.getName();
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		catch (SQLException e) {
			Log.rapporterFejl(e);
		}
	}

	/**
	 * Method to add the new recording to the recordings list and update the UI
	 * through the adapter
	 */
	private void addRecording(Recording recording) {
		// Add the recording to the list
		if (recording != null && this.recordings != null) {
			// Add the new recording to the list
			this.recordings.addFirst(recording);

			// Notify the adapter that the recordings list has been changed
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Method to delete all recordings from the recordings list. This method
	 * will loop through all the recordings and delete the recording from the
	 * database and file directory and then clear the recordings list and update the ui.
	 */
	private void deleteAllRecordings() {
		// Clear the recording from the file directory
		if (this.recordings != null && !this.recordings.isEmpty()) {
			// Loop through the recordings and delete them from the file
			// directory
			for (Recording recording : recordings) {
				// A failure on one recording is reported and the loop moves on, and a file that
				// cannot be deleted is only logged. The list is cleared afterwards regardless.
				try {
					// Delete the recording from the database
					recordingDao.delete(recording);

					// Get the recording file from the recording object
					boolean isdeleted = recording.getFile().delete();
					if (!isdeleted) {
						Log.d("deleteAllRecordings kunne IKKE slette lydfilen" + recording);
					}
				} catch (SQLException e) {
					Log.rapporterFejl(e);
				}
			}

			// Clear the recordings list
			this.recordings.clear();

			// Update the UI
			this.adapter.notifyDataSetChanged();
		}
	}

	/*
	 * Method to get the database helper class
	 */
	protected MediaDatabaseHelper getMediaHelper() {
		// Created lazily on first use and shared by all Dao access here; onDestroyView closes it
		// and resets it to null.
		if (mDbH == null) {
			mDbH = MediaDatabaseHelper.getHelper(getActivity());
		}
		return mDbH;
	}

}
