/*
 * Builds a new call as a JSON draft and lets the user pick a company, person, date and time before
 * queuing it for the server. callData holds the whole draft. Each picker writes one or two keys
 * into it, and opdaterFraJson then redraws the views from it. The static instans points at the
 * live fragment so the nested static dialog fragments can reach callData. It is set in
 * onCreateView and cleared in onDestroyView. Pressing opret copies the note text in, queues the
 * create command and closes the activity.
 */
package dk.garsavio.akt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Persons;
import dk.garsavio.db.Relations;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.Commands;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class MineOpkaldOpretFrag extends BasisFragment implements View.OnClickListener {
	

	/**
	 * Draft of the call being created; keys used here are customerid, customertext, personid,
	 * persontext, calldate, calltime, note and id.
	 */
	private JSONObject callData = new JSONObject();
	private int virkId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		instans = this;
		setContentView(R.layout.mine_opkald_opret, inflater, container);
		getActivity().setTitle(R.string.opret_opkald);
		// Retaining the instance keeps callData across rotation; onCreateView then runs again, and
		// only the first run fills callData from the arguments and the defaults below.
		setRetainInstance(true);
		
	
		
		try {
			// An empty object means the view is being created for the first time; a retained
			// instance already holds the draft and skips this block.
			if (callData.length() == 0) {
				String json = getArguments().getString("json");
				if(json!=null){
					callData = new JSONObject(json);
				}
				// Defaults the call date to now plus 86,400,000 ms (24 hours), so it shows
				// tomorrow; this overwrites any calldate from the arguments, and id 0 is sent for
				// the new call.
				callData.put("calldate",  MessageUtils.dateFormat.format(new Date(System.currentTimeMillis() + 3600*1000*24 )));
				callData.put("id", 0);
			}
			opdaterFraJson();
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
		
		aq.id(R.id.note).text(callData.optString("note"));
		aq.id(R.id.virksomhedsnavn).clicked(this);
		aq.id(R.id.person).clicked(this);
		aq.id(R.id.dato).clicked(this);
		aq.id(R.id.tid).clicked(this);
		aq.id(R.id.opret).clicked(this);
		
		return rod;
	}
	
	@Override
	public void onDestroyView() {
		instans = null;
		super.onDestroyView();
	}
	
	/**
	 * Redraws the fields from callData and puts a placeholder in an empty company or person field.
	 */
	private void opdaterFraJson() {
		aq.id(R.id.virksomhedsnavn).text(callData.optString("customertext"));
		boolean virkTom = aq.getText().length() == 0;
		if (virkTom)
			aq.text(R.string._vælg_virksomhed_);
		aq.id(R.id.person).text(callData.optString("persontext"));
		if (aq.getText().length() == 0)
			aq.text(R.string._vælg_);
		// aq still points at the person view here, so the person picker is enabled only once a
		// company text is present.
		aq.getButton().setEnabled(!virkTom);
		aq.id(R.id.dato).text(callData.optString("calldate"));
		String tid = callData.optString("calltime");
		// Shows only hours and minutes when seconds are present, e.g. "14:30:00" (8 chars) becomes
		// "14:30"; shorter values are shown unchanged.
		aq.id(R.id.tid).text(tid.length() > 6 ? tid.substring(0, 5) : tid);
		aq.id(R.id.opret).getButton().setEnabled(!virkTom);
			
	}


	public void onClick(View v) {
		try {
			if (v.getId() == R.id.virksomhedsnavn) {
				startActivityForResult(new Intent(ths, VirksomhedslisteAkt.class), 1001);
				
			} else if (v.getId() == R.id.person) {
				// getInt throws if callData has no customerid; the person button is enabled only
				// when customertext is set, and result 1001 sets it together with customerid.
				startActivityForResult(new Intent(ths, VisFragmentAkt.class)
					.putExtra("klasse", PersonlisteFrag.class.getName())
					.putExtra(Relations.customerid.col(), callData.getInt("customerid")),
						1002);
				
			} else if (v.getId() == R.id.dato) {
				DatePickerFragment df = new DatePickerFragment();
				df.show(getFragmentManager(), "datePicker");
			} else if (v.getId() == R.id.tid) {
				TimePickerFragment tf = new TimePickerFragment();
				tf.show(getFragmentManager(), "tid");
				
			} else if (v.getId() == R.id.opret) {
				// The note is read from its view only here, so earlier edits never need to be
				// mirrored into callData.
				callData.put("note", aq.id(R.id.note).getText());
				// The server receives the draft wrapped as {"call": callData}, including the
				// default id 0.
				Commands.queue.enqueue(Commands.CreateCall,
						new JSONObject().put("call", callData));
				Commands.queue.send(Commands.GetMyPendingCalls, new JSONObject());
				getActivity().finish();
			}
		} catch (Exception ex) {
			App.rapporterOgvisFejl(ex);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
					case 1001:
						// A new company invalidates the earlier person, so both person keys are
						// cleared and the person field falls back to its placeholder.
						callData.put("customerid", intent.getIntExtra("_id", 0));
						callData.put("customertext", intent.getStringExtra(Customers.name.col()));
						callData.put("personid", "");
						callData.put("persontext", "");
						break;
					case 1002:
						callData.put("personid", intent.getIntExtra("_id", 0));
						callData.put("persontext", intent.getStringExtra(Persons.firstname.col()));
						break;
					default:
						// Only request codes 1001 and 1002 are started by this fragment; any other
						// code is reported.
						Log.rapporterFejl("Hvad?!?");
						break;
				}
				// Runs after either result, so the screen matches callData right after each
				// successful pick.
				opdaterFraJson();
			} catch (Exception ex) {
				App.rapporterOgvisFejl(ex);
			}
		}
	}
	
	
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private TimePickerDialog picker;
		private Calendar calendar = Calendar.getInstance();
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Starts at the current time, which stays if calltime is missing, does not split on
			// ":" into at least two parts, or fails to parse.
			int tt = calendar.get(Calendar.HOUR_OF_DAY);
			int mm = calendar.get(Calendar.MINUTE);
			String[] ttmmss = instans.callData.optString("calltime").split(":");
			if (ttmmss.length > 1) {
				try {
					tt = Integer.parseInt(ttmmss[0]);
					mm = Integer.parseInt(ttmmss[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Create a new instance of TimePickerDialog and return it
			picker = new TimePickerDialog(getActivity(), this, tt, mm, true);
			return picker;
		}
		
		/**
		 * instans is null once the call screen's view is gone, and the chosen time is then
		 * dropped.
		 */
		public void onTimeSet(TimePicker view, int tt, int mm) {
			if (instans!= null) {
				try {
					calendar.set(Calendar.HOUR_OF_DAY, tt);
					calendar.set(Calendar.MINUTE, mm);
					// Seconds are zeroed so the stored time is exactly the picked hour and minute.
					calendar.set(Calendar.SECOND, 0);
					instans.callData.put("calltime",
							MessageUtils.timeFormat.format(calendar.getTime()));
					instans.opdaterFraJson();
					dismiss();
				} catch (Exception ex) {
					App.rapporterOgvisFejl(ex);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private DatePickerDialog picker;
		private Calendar calendar = Calendar.getInstance();
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			try {
				// If calldate is missing or cannot be parsed, calendar keeps the current date.
				calendar.setTime(MessageUtils.dateFormat.parse(instans.callData.getString("calldate")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Before Honeycomb the listener is passed directly; from Honeycomb on the dialog gets
			// no listener, and a custom OK button calls onDateSet with the picker's values, so
			// only OK stores a date.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				picker = new DatePickerDialog(getActivity(), this, year, month, day);
			else {
				picker = new DatePickerDialog(getActivity(), null, year, month, day);
				picker.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onDateSet(picker.getDatePicker(),
										picker.getDatePicker().getYear(),
										picker.getDatePicker().getMonth(),
										picker.getDatePicker().getDayOfMonth());
							}
						});
			}

			return picker;
		}
		
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (instans!= null) {
				try {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DATE, day);
					instans.callData.put("calldate", MessageUtils.dateFormat.format(calendar.getTime()));
					instans.opdaterFraJson();
				} catch (Exception ex) {
					App.rapporterOgvisFejl(ex);
				}
			}
			
			// Dismisses even when instans is null, so the dialog does not stay open without a
			// target.
			dismiss();
		}
	}

	/**
	 * Shared link from the static dialog fragments to the current screen; null while no view
	 * exists.
	 */
	private static MineOpkaldOpretFrag instans;


}
