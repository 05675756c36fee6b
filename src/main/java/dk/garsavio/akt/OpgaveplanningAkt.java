/*
 * Lets the user plan a task by choosing a destination, a start date and time, and a duration in
 * hours and minutes, then sends the plan as a command and closes the screen. The task id comes
 * from the launching intent's "_id" extra. startCal is the shared state: onCreate sets it to
 * tomorrow at 08:00, the date fragment and the time dialog each overwrite their own fields of it,
 * and sendPlanToServer formats it into date and time strings. The hour and minute buttons double
 * as storage, because their text is parsed back into numbers both when a picker opens and when the
 * plan is sent.
 */
package dk.garsavio.akt;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Destinations;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Destination;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class OpgaveplanningAkt extends BasisAktivitet implements View.OnClickListener {
    
    private static final int durationDefaultValue = 1;
    
    private Button     destinationBt = null;
    private Button     setHourBt     = null;
    private Button     setminsBt     = null;
    private Button     setDateBt     = null;
    private Button     setTimeBt     = null;
    private Button     planBt        = null;
    /**
     * Stays 0 when the activity is started without extras.
     */
    private int        todoId;
    
    /**
     * Null until a lookup in etDestinationBlevValgt finds a row; the Plan button will not send
     * while it is null.
     */
    private Destination         selectedDestination = null;
    private Dao<Destination,Integer> destinationDao      = null;
    
    private             Calendar        startCal        = null;
    /**
     * These two patterns format both the button labels and the "date" and "time" values sent to
     * the server, so changing them changes the payload too.
     */
    private SimpleDateFormat      sdfDate               = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat      sdfTime               = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opgaveplanning_akt);
        
        // Must run before anything below touches the buttons, because the button fields are null
        // until it has looked them up.
        allComponentInit();
        Bundle args = getIntent().getExtras();
        if (args != null) {
            todoId = args.getInt("_id");
        }
        
        try {
            destinationDao = getServerDbHelper().getDestinationDao();
        } catch (SQLException e) {
            // If this fails, destinationDao stays null and every later destination lookup fails
            // inside the catch in etDestinationBlevValgt.
            App.rapporterOgvisFejl(e);
        }
        
        startCal = Calendar.getInstance();
        
        // Sæt start-dato til i morgen
        startCal.add(Calendar.DATE, 1);
        
        startCal.set(Calendar.HOUR_OF_DAY, 8); // 8 om morgenen
        // Seconds and milliseconds are left at the current time, but neither format shows them.
        startCal.set(Calendar.MINUTE, 0);
        
        setDateBt.setText(sdfDate.format(startCal.getTime()));
        setTimeBt.setText(sdfTime.format(startCal.getTime()));

        // The default duration is 1 hour 0 minutes, and it must be plain digits because it is
        // parsed with Integer.parseInt.
        setHourBt.setText("1");
        setminsBt.setText("0");
    }

	@Override
    public void onClick(View v) {
        switch (v.getId()) {            
            case R.id.BtDestination:
                DestinationlisteFrag dlf = new DestinationlisteFrag();
                dlf.show(getSupportFragmentManager(), "dialog");
                break;
            case R.id.BtSetDate:
                DatePickerFragment dPF = new DatePickerFragment();
                dPF.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.BtSetTime:
                // The dialog opens at the hour and minute already in startCal and uses 24-hour
                // mode, so reopening it shows the current choice.
                TimePickerDialog tp = new TimePickerDialog(
                        this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Only the hour and minute change, so a date chosen earlier is
                                // kept.
                                startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                startCal.set(Calendar.MINUTE, (minute));
                                setTimeBt.setText(sdfTime.format(startCal.getTime()));
                            }
                        }
                        , startCal.get(Calendar.HOUR_OF_DAY),
                        startCal.get(Calendar.MINUTE),
                        true);
                tp.show();
                break;
            case R.id.BtSetHour:
        		// This only works because the button text is always a whole number, set either in
        		// onCreate or by the picker below.
        		int antalTimer = Integer.parseInt(setHourBt.getText().toString());
				NumberPickerDialog dialog = new NumberPickerDialog(this,
						-1, antalTimer,
						getResources().getString(R.string.timer2),
						getResources().getString(android.R.string.ok),
						getResources().getString(android.R.string.cancel));
				dialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
					@Override
					public void onNumberSet(int selectedNumber) {
						if (setHourBt != null) { // Unødvendig test, ser det kun centralt. F.eks. setError virker ikke i eksempel-koden
							setHourBt.setText("" + selectedNumber);
						}
					}
				});
				dialog.show();
                break;
            case R.id.BtSetmins:
        		// This reads the minutes button the same way as the hours case, and it reuses the
        		// dialog variable declared in that case.
        		int antalMinutter = Integer.parseInt(setminsBt.getText().toString());
				dialog = new NumberPickerDialog(this,
						-1, antalMinutter,
						getResources().getString(R.string.minutter2),
						getResources().getString(android.R.string.ok),
						getResources().getString(android.R.string.cancel));
				dialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
					@Override
					public void onNumberSet(int selectedNumber) {
						if (setminsBt != null) { // Unødvendig test, ser det kun centralt. F.eks. setError virker ikke i eksempel-koden
							setminsBt.setText("" + selectedNumber);
						}
					}
				});
				dialog.show();
                break;
            case R.id.BtPlan:
                // Without a chosen destination nothing is sent, and the error marker on the
                // destination button tells the user why.
                if (selectedDestination == null) {
                    destinationBt.setError(getResources().getString(R.string.skalAngiveDestination));
                } else {
                    sendPlanToServer();
                    // Disabling the button stops a second tap from queuing the same plan again
                    // before the activity has closed.
                    planBt.setEnabled(false);
                    finish(); // Det kunne godt være vi bør vise en dialog så man bare kan vælge at gå direkte hjem? Der sker vist ingenting ellers. Eller også ændre rækkefølgen, så dialogen først forsvinder når vi har modtaget en erklæring fra mobilnetlogikken.
                }
                break;
        }
    }
    
    /**
     * Destination er ændret med id 'destinationId'
     * 
     * @param destinationId
     *            Null ved ingen, ellers blev valg id
     */
    public void etDestinationBlevValgt(String destinationId) {
        try {
            // An empty or null id counts as no choice and is shown as the same error as a missing
            // destination.
            if (destinationId == null || destinationId.isEmpty()) {
                destinationBt.setError(getResources().getString(R.string.skalAngiveDestination));
            } else {
                QueryBuilder<Destination, Integer> qb = destinationDao.queryBuilder();
                qb.where().eq("_id", destinationId);
                PreparedQuery<Destination> preparedQuery = qb.prepare();
                // queryForFirst returns null when no row has that "_id", and that case is handled
                // with the error below.
                selectedDestination = destinationDao.queryForFirst(preparedQuery);
                if (selectedDestination != null) {
                    destinationBt.setText(selectedDestination.getDestination()); // Det er sikker nok kun for at undgå at skrive id'et ud for brugeren
                    destinationBt.setError(null);
                } else {
                    destinationBt.setError(getResources().getString(R.string.skalAngiveDestination));
                }
            }
        } catch (Exception e) {
            App.rapporterOgvisFejl(e);
        }
    }
    
    /**
     * Every button sends its clicks to this activity's onClick, which tells them apart by view id.
     */
    private void allComponentInit() {
        destinationBt = (Button) findViewById(R.id.BtDestination);
        setDateBt = (Button) findViewById(R.id.BtSetDate);
        setTimeBt = (Button) findViewById(R.id.BtSetTime);
        setHourBt = (Button) findViewById(R.id.BtSetHour);
        setminsBt = (Button) findViewById(R.id.BtSetmins);
        planBt = (Button) findViewById(R.id.BtPlan);

        // Register event associated with different Buttons
        destinationBt.setOnClickListener(this);
        setDateBt.setOnClickListener(this);
        setTimeBt.setOnClickListener(this);
        setHourBt.setOnClickListener(this);
        setminsBt.setOnClickListener(this);
        planBt.setOnClickListener(this);
    }
    
    private void sendPlanToServer() {
        Log.d("Sending plan to Server");
        
        // get total minutes to do the job
        int totalHours = Integer.parseInt(setHourBt.getText().toString());
        int totalMins = Integer.parseInt(setminsBt.getText().toString());
        
        int totalDuration = sumOfDuration(totalHours, totalMins);
        
        JSONObject temp = new JSONObject();
        
        try {
            temp.put("todoid", todoId);
            temp.put("date", sdfDate.format(startCal.getTime()));
            temp.put("time", sdfTime.format(startCal.getTime()));
            // The key is the destination column name and the value is the numeric id of the chosen
            // destination, not its display text.
            temp.put(Destinations.destination.col(), selectedDestination.getId());
            temp.put("duration", totalDuration);
            Commands.queue.send(Commands.PlanTodo, temp);        // Skal der ikke konverteres til formatet i serveren, så heltal sendes som heltal?
        } catch (JSONException e) {
            Log.rapporterFejl(e);
        }
    }
    
    /* Returns the duration in minutes */
    private int sumOfDuration(int Hour, int mins) {
        // For example, 1 hour and 30 minutes gives 1*60+30 = 90, and the defaults of 1 hour and 0
        // minutes give 60.
        return Hour * 60 + mins;
    }
    
    /**
     * Public and static, so the fragment manager can create it again when the activity is
     * restored; it writes into its activity's startCal and setDateBt.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        
        private     DatePickerDialog        picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar startCal = ((OpgaveplanningAkt) getActivity()).startCal;

	        // Use the chosen start date as the default date in the picker
            int year = startCal.get(Calendar.YEAR);
            int month = startCal.get(Calendar.MONTH);
            int day = startCal.get(Calendar.DATE);

            // Both branches open the picker at the date already in startCal. On older versions the
            // dialog calls onDateSet itself, while on newer ones the OK button below does it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // use old style picker
                picker = new DatePickerDialog(getActivity(), this, year, month, day);
            } else {
                // use new style picker
                // do not lookup date directly, has timing problems.
                // ignore defaults in constructor.
                picker = new DatePickerDialog(getActivity(), null, year, month, day);
                // lookup date at the right time
                picker.setButton(DatePickerDialog.BUTTON_POSITIVE,
                        getActivity().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passing the picker's current values into this class's own
                                // onDateSet makes both branches go through the same update code.
                                onDateSet(picker.getDatePicker(),
                                        picker.getDatePicker().getYear(),
                                        picker.getDatePicker().getMonth(),
                                        picker.getDatePicker().getDayOfMonth());
                            }
                        });
            }
            return picker;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Log.d("xxxxxxxxx onDateSet( " + year + " " + month + " " + day);
            OpgaveplanningAkt akt = (OpgaveplanningAkt) getActivity();
            // Calendar and DatePicker both count months from 0, so the month is stored unchanged.
            akt.startCal.set(Calendar.YEAR, year);
            akt.startCal.set(Calendar.MONTH, month);
            akt.startCal.set(Calendar.DATE, day);
            if (akt.setDateBt == null) {
                App.kortToast("Error");
            } else {
                akt.setDateBt.setText(akt.sdfDate.format(akt.startCal.getTime()));
            }
            // The tag "datePicker" must match the one used in onClick when this fragment is shown,
            // or no dialog is found and nothing is dismissed.
            DialogFragment dialogFragment = (DialogFragment) akt.getSupportFragmentManager().findFragmentByTag("datePicker");
            if (dialogFragment != null) {
            	dialogFragment.dismiss(); // Tutorial har denne, men er det nødvendigt i dette tilfælde?
            }
        }
    }
}
