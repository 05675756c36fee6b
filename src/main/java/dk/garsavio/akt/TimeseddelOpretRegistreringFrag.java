/*
 * A form that records time spent on a customer, a task or an internal item, then queues it for the
 * server. onCreateView reads the "type" and "date" arguments and uses the Registration_Clock
 * feature to choose between a duration picker and start/end time buttons. It fills the work area
 * spinner and the star checkboxes from the cached configuration replies in
 * App.senesteKonfkommandosvar. The target id in valgtId comes from a picker activity through
 * onActivityResult, or from a dialog of internal items. Save runs sendToServer, which builds the
 * entry, queues AddRegistration, requests the date's registrations again and finishes the
 * activity.
 */
package dk.garsavio.akt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TimePicker;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Todos;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.Utils;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Registrerer nyt tidsforbrug for en kunde, en opgave eller noget internt.
 */
public class TimeseddelOpretRegistreringFrag extends BasisFragment implements
		View.OnClickListener {

	/**
	 * Start and end times for clock mode. Both begin as the moment the fragment was created, and
	 * the time dialogs only change their hour and minute. The minutes sent in clock mode are their
	 * millisecond difference.
	 */
	private Calendar startCal = Calendar.getInstance();
	private Calendar endCal = Calendar.getInstance();
	/**
	 * Formats 24-hour times as "HH:mm" for the button labels and for the "starttime" value sent to
	 * the server, e.g. 9:05 becomes "09:05".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
			Locale.getDefault());
	private Button setStart, setEnd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setContentView(R.layout.timeseddel_opret_registrering, inflater,
				container);

		getActivity().setTitle(R.string.registrer_tid);

		type = getArguments().getInt("type");

		aq.id(R.id.overskrift).clicked(this);

		// Type besked til brugeren
		if (type == TimeseddelFrag.TYPE_kunde) {
			typeStr = getResources().getString(R.string.kunde);
		} else if (type == TimeseddelFrag.TYPE_opgave) {
			typeStr = getResources().getString(R.string.opgave);
		} else {
			typeStr = getResources().getString(R.string.intern);
			// Internal registrations carry no work area or markings, so both rows are hidden.
			HideWorkingAreaAndMarking(View.GONE);
		}
		aq.id(R.id.type).text(typeStr);

		dato = getArguments().getString("date");

		// getDiffInMin checks the same feature, so the rows shown here always match the way the
		// minutes are computed.
		if (App.harFeature("Registration_Clock")) {
			// Skjul tidsforbrug; start- og sluttid bruges i stedet
			findViewById(R.id.TrTidsforbrug).setVisibility(View.GONE);
		} else {
			// Skjul start- og sluttid; vis kun tidsforbrug
			TableRow startTr = (TableRow) findViewById(R.id.TrStart);
			startTr.setVisibility(View.GONE);
			TableRow endTr = (TableRow) findViewById(R.id.TrEnd);
			endTr.setVisibility(View.GONE);
		}

		setStart = (Button) findViewById(R.id.BtStart);
		setStart.setOnClickListener(this);

		setEnd = (Button) findViewById(R.id.BtEnd);
		setEnd.setOnClickListener(this);

		aq.id(R.id.dato).text(dato);

		aq.id(R.id.gem).clicked(this);

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		// The picker holds a duration, not a clock time, and starts at 1 hour.
		timePicker.setCurrentHour(1);
		timePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker timePicker, int hour,
							int minute) {
						// aq kan være null
						if (aq != null) {
							// Hours and minutes are converted to milliseconds, e.g. 1 h 30 min
							// gives (60 + 30) * 60 * 1000 = 5,400,000.
							aq.id(R.id.tidsforbrug).text(
									MessageUtils
											.brugerTidsforskelFormat(((hour * 60) + minute)
													* 60 * 1000));
						}
					}
				});

		// Sæt minutterne, så tidsforbruget vises via lytteren
		timePicker.setCurrentMinute(0);
		// Removes the top and bottom margins throughout the picker's view tree.
		fjernMargener(timePicker);

		try {
			spinnerArbejdsområde = aq.id(R.id.arbejdsområde).getSpinner();

			// Lav spinner med arbejdsområder
			workareasStr = new ArrayList<String>();
			// workareasId and workareasStr are parallel lists, so spinner position i maps to
			// workareasId.get(i). Position 0 is the placeholder with an empty id, so real work
			// areas start at position 1.
			workareasId = new ArrayList<String>();

			workareasId.add("");
			workareasStr.add(getString(R.string._vælg_arbejdsområde_));

			// A cached GetWorkareas reply without "workareas" leaves only the placeholder in the
			// spinner.
			JSONArray workareasjson = App.senesteKonfkommandosvar.get(
					Commands.GetWorkareas).optJSONArray("workareas");
			if (workareasjson != null) {
				for (int i = 0; i < workareasjson.length(); i++) {
					JSONObject waj = workareasjson.getJSONObject(i);
					workareasId.add(waj.getString("id"));
					workareasStr.add(waj.getString("title"));
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					android.R.id.text1, workareasStr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerArbejdsområde.setAdapter(adapter);

			// Vis eller skjul markeringsstjerner
			HashSet<String> functions = Utils
					.jsonArrayTilHashSet(App.senesteKonfkommandosvar
							.get(Commands.GetMobileAppSettings).getJSONArray(
									"functions"));
			aq.id(R.id.star1).getView()
					.setVisibility(
							functions.contains("Registration_Star1") ? View.VISIBLE
									: View.GONE);
			aq.id(R.id.star2).getView()
					.setVisibility(
							functions.contains("Registration_Star2") ? View.VISIBLE
									: View.GONE);
			aq.id(R.id.star3).getView()
					.setVisibility(
							functions.contains("Registration_Star3") ? View.VISIBLE
									: View.GONE);
			aq.id(R.id.star4).getView()
					.setVisibility(
							functions.contains("Registration_Star4") ? View.VISIBLE
									: View.GONE);
			// The markings row is shown only when at least one of the four stars is enabled.
			aq.id(R.id.markeringer)
					.getView()
					.setVisibility(
							functions.contains("Registration_Star1")
							|| functions
									.contains("Registration_Star2")
							|| functions.contains("Registration_Star3")
							|| functions
									.contains("Registration_Star4") ? View.VISIBLE
									: View.GONE);

		} catch (JSONException ex) {
			Log.rapporterFejl(ex);
			// A parsing failure hides the work area field. Star views not reached yet keep the
			// visibility set in the layout.
			aq.id(R.id.arbejdsområde).gone();
		}

		// Recreate state
		if (savedInstanceState != null) {
			valgtId = savedInstanceState.getInt("_id");
			aq.id(R.id.overskrift).text(
					savedInstanceState.getCharSequence(Todos.title.col()));

			if (savedInstanceState.getSerializable("startCal") != null
					&& savedInstanceState.getSerializable("startCal") != null) {
				// Restored times are labelled as "H : M" without padding, e.g. "9 : 5", while the
				// time dialogs write "HH:mm".
				startCal = (Calendar) savedInstanceState
						.getSerializable("startCal");
				setStart.setText(startCal.get(Calendar.HOUR_OF_DAY) + " : "
						+ startCal.get(Calendar.MINUTE));
				endCal = (Calendar) savedInstanceState.getSerializable("endCal");
				setEnd.setText(endCal.get(Calendar.HOUR_OF_DAY) + " : "
						+ endCal.get(Calendar.MINUTE));
			}
		}

		// With NoCustomerRegistration, the whole form container is hidden for customer
		// registrations, so nothing can be chosen or saved.
		if (type == TimeseddelFrag.TYPE_kunde && App.harFeature("NoCustomerRegistration")) {
			aq.id(R.id.LlRegistrerTidContainer).gone();
		}

		// Rul til toppen af skærmen.
		rod.post(new Runnable() {
			@Override
			public void run() {
				((ScrollView) rod).fullScroll(ScrollView.FOCUS_UP);
			}
		});
		return rod;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the chosen id, the heading text and both Calendars, so a recreated fragment keeps
		// the selection and the clock times.
		outState.putInt("_id", valgtId);
		outState.putCharSequence(Todos.title.col(), aq.id(R.id.overskrift)
				.getText());
		outState.putSerializable("startCal", startCal);
		outState.putSerializable("endCal", endCal);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker leaves valgtId and the heading unchanged.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
			// Request code 0 is the customer picker started in onClick. The returned name becomes
			// the heading.
			case 0:
				// Vi har fået noget at vise
				valgtId = intent.getIntExtra("_id", 0);
				aq.id(R.id.overskrift).text(
						intent.getStringExtra(Customers.name.col()));
				break;
			case 1:
				// Vi har fået noget at vise
				valgtId = intent.getIntExtra("_id", 0);
				aq.id(R.id.overskrift).text(
						intent.getStringExtra(Todos.title.col()));
				// The returned task also carries its work area id, and its position in workareasId
				// preselects that work area in the spinner.
				spinnerArbejdsområde.setSelection(workareasId.indexOf(intent
						.getStringExtra(Todos.workareaid.col())));

				break;
			default:
				Log.rapporterFejl("Hvad?!?");
			}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.overskrift) {
			// Skal der vælges en opgave eller kunde
			if (type == TimeseddelFrag.TYPE_kunde) {
				startActivityForResult(new Intent(ths,
						VirksomhedslisteAkt.class), 0);
			} else if (type == TimeseddelFrag.TYPE_opgave) {
				startActivityForResult(new Intent(ths, OpgavelisteAkt.class), 1);
			} else {
				// Internal items come from the cached GetInternalRegistrations reply. navne and id
				// are parallel arrays, so tapping entry which stores id[which] and shows
				// navne[which].
				JSONArray internals = App.senesteKonfkommandosvar.get(
						Commands.GetInternalRegistrations).optJSONArray(
						"internals");
				// A reply without the list offers nothing to choose.
				if (internals == null)
					internals = new JSONArray();
				final String[] navne = new String[internals.length()];
				final int[] id = new int[internals.length()];

				try {
					for (int i = 0; i < internals.length(); i++) {
						navne[i] = internals.getJSONObject(i).optString("title");
						id[i] = internals.getJSONObject(i).optInt("id");
					}
				} catch (JSONException e) {
					// If an entry cannot be read, the error is shown, the loop stops, and the
					// remaining slots keep null names and id 0.
					App.rapporterOgvisFejl(e);
				}
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.registrer_tid_på)
						.setItems(navne, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								valgtId = id[which];
								aq.id(R.id.overskrift).text(navne[which]);
							}
						}).show();
			}
		} else if (v == setStart) {
			// Starttiden bruges som udgangspunkt for vælgeren
			TimePickerDialog dialog = new TimePickerDialog(getActivity(),
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// Only hour and minute change, so the date part stays as it was. For
							// example, start 10:00 with end 09:30 gives -30 minutes in
							// getDiffInMin.
							startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							startCal.set(Calendar.MINUTE, minute);
							setStart.setText(sdf.format(startCal.getTime()));
						}
					}, startCal.get(Calendar.HOUR_OF_DAY), startCal
							.get(Calendar.MINUTE), true);
			dialog.show();

		} else if (v == setEnd) {
			// Mirrors the start dialog: it opens at endCal's current time and writes the picked
			// time back into endCal and the button label.
			TimePickerDialog dialog = new TimePickerDialog(getActivity(),
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							endCal.set(Calendar.MINUTE, minute);
							setEnd.setText(sdf.format(endCal.getTime()));
						}
					}, endCal.get(Calendar.HOUR_OF_DAY), endCal
							.get(Calendar.MINUTE), true);
			dialog.show();
		} else if (v.getId() == R.id.gem) {

			// Ok, mindst værdier skal være sat. Ellers skal brugeren vælge.
			sendToServer();
		}
	}

	/**
	 * Alle margener på viewgruppe og barneviews sættes til 0.
	 */
	private void fjernMargener(ViewGroup vg) {
		// Recurses depth-first into nested groups. Only views whose layout params support margins
		// are changed, and their left and right margins are kept.
		for (int i = 0; i < vg.getChildCount(); i++) {
			View c = vg.getChildAt(i);
			if (c instanceof ViewGroup) {
				fjernMargener((ViewGroup) c);
			}
			ViewGroup.LayoutParams lp = c.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.bottomMargin = 0;
				mlp.topMargin = 0;
			}
		}
	}

	private String dato;

	/**
	 * Vælger for tidsforbrug
	 */
	private TimePicker timePicker;

	/**
	 * Evt. id på opgave, kunde eller intern registrering
	 */
	private int valgtId;

	/**
	 * 0 = kunde, 1 = opgave, ellers intern.
	 */
	private int type;
	private String typeStr;

	/**
	 * Spinner for arbejdsområder
	 */
	private Spinner spinnerArbejdsområde;

	/**
	 * Workareas id
	 */
	private ArrayList<String> workareasId;

	/**
	 * Workareas text
	 */
	private ArrayList<String> workareasStr;

	/**
	 * Applies the given visibility to both the work area row and the marking row.
	 */
	private void HideWorkingAreaAndMarking(int hide) {

		// Hide working area
		TableRow trWorkingArea = (TableRow) findViewById(R.id.TrArbejdsområde);
		trWorkingArea.setVisibility(hide);

		// Hide markering
		TableRow trMarkiering = (TableRow) findViewById(R.id.TrMarkeringer);
		trMarkiering.setVisibility(hide);
	}

	/**
	 * In clock mode, start 08:15 and end 10:00 differ by 6,300,000 ms, which gives 105 minutes. In
	 * duration mode, 1 h 45 min gives 1 * 60 + 45 = 105 minutes.
	 */
	private long getDiffInMin() {
		long diffMinutes = 0;
		if (App.harFeature("Registration_Clock")) {
			// Bruger forskellen mellem start- og sluttid
			long diffMilisec = endCal.getTimeInMillis()
					- startCal.getTimeInMillis();
			diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMilisec);

		} else {
			// Bruger bare antal timer og antal minutter
			diffMinutes = (timePicker.getCurrentHour() * 60 + timePicker
					.getCurrentMinute());
		}
		return diffMinutes;
	}

	private void sendToServer() {

		// valgtId 0 means nothing has been chosen yet. The heading is scrolled into view, a toast
		// names the missing type, and nothing is sent.
		if (valgtId == 0) {
			// Rul til overskrift.

			aq.id(R.id.overskrift).getView()
					.requestRectangleOnScreen(new Rect());

			// Vis fejl.
			App.kortToast(getResources().getString(R.string.angiv) + ": " + typeStr);
		} else {
			// The last known location is attached to every entry as longitude and latitude.
			Location l = LocationUtils.getLastBestLocation();

			try {
				JSONObject registrationentry = new JSONObject()
						.put("date", dato).put("note",
								aq.id(R.id.note).getText())
						.put("longitude", l.getLongitude())
						.put("latitude", l.getLatitude());
				// "starttime" is sent only in clock mode. "minutes" is always sent.
				if (App.harFeature("Registration_Clock")) {
					registrationentry.put("starttime",
							sdf.format(startCal.getTime()));
				}
				registrationentry.put("minutes", getDiffInMin());

				// Type-dependent information
				if (type == TimeseddelFrag.TYPE_kunde)
					registrationentry.put("customerid", valgtId);
				else if (type == TimeseddelFrag.TYPE_opgave)
					registrationentry.put("todoid", valgtId);
				else
					registrationentry.put("internalid", valgtId);

				// Work area is not to be set for internal work
				if (type != TimeseddelFrag.TYPE_intern) {

					int pos = spinnerArbejdsområde.getSelectedItemPosition();
					// Position 0 is the placeholder. A work area is required only when the list
					// has real entries. With just the placeholder, or no list when the work areas
					// could not be read, the entry is sent without a "workareaid".
					if (pos > 0) {
						registrationentry.put("workareaid",
								workareasId.get(pos));
					} else {
						if (spinnerArbejdsområde.getAdapter() != null && spinnerArbejdsområde.getAdapter().getCount() > 1) {
							App.kortToast(R.string.vælg_et_arbejdsområde);
							// Returning here keeps the form open for a choice, and nothing is
							// queued.
							return;
						}
					}

					// aq.isChecked() reads the view selected by the aq.id(...) call just before
					// it, so each visibility check must come before its isChecked call. Only
					// visible stars are sent.
					if (aq.id(R.id.star1).getView().getVisibility() == View.VISIBLE) {
						registrationentry.put("star1", aq.isChecked());
					}
					if (aq.id(R.id.star2).getView().getVisibility() == View.VISIBLE) {
						registrationentry.put("star2", aq.isChecked());
					}
					if (aq.id(R.id.star3).getView().getVisibility() == View.VISIBLE) {
						registrationentry.put("star3", aq.isChecked());
					}
					if (aq.id(R.id.star4).getView().getVisibility() == View.VISIBLE) {
						registrationentry.put("star4", aq.isChecked());
					}
				}

				Log.d("AddRegistration :" + registrationentry);

				// Send tiden (vi kommer jo tilbage til timeseddellisten)
				dk.garsavio.komm.Commands.queue.enqueue(
						dk.garsavio.komm.Commands.AddRegistration,
						new JSONObject().put("registrationentry",
								registrationentry));

				// Hent registreringerne for datoen igen
				dk.garsavio.komm.Commands.queue.send(
						dk.garsavio.komm.Commands.GetRegistrationsByDate,
						new JSONObject().put("date", dato));
			} catch (JSONException e) {
				App.rapporterOgvisFejl(e);
			}
			// Also runs after a JSONException, so a failed entry closes the form without anything
			// being queued.
			getActivity().finish();
		}
	}
}
