/*
 * Shows one registration from a day's timesheet reply and lets the user delete it. onCreateView
 * parses the "json" argument and takes the entry at "position" in "registrationentries" as r. From
 * it, the view fills the heading, duration, note, date, type, clock times, work area title and
 * stars. The delete item appears only when the sheet's "isopen" is 1. Confirming queues
 * DeleteRegistrationByID with the entry's id, requests GetRegistrationsByDate for the entry's date
 * and finishes the activity.
 */
package dk.garsavio.akt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.Utils;
import dk.garsavio.komm.Commands;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Viser en registrering fra timesedlen og giver mulighed for at slette den.
 */
public class TimeseddelVisRegistreringFrag extends BasisFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setContentView(R.layout.timeseddel_vis_registrering, inflater, container);

    getActivity().setTitle(R.string.timeseddel);

    try {
      json = new JSONObject(getArguments().getString("json"));
      JSONArray jsonliste = json.optJSONArray("registrationentries");
      // position indexes the day's entry list, and optJSONObject gives null for a position outside
      // it.
      r = jsonliste.optJSONObject(getArguments().getInt("position"));

      Log.d(this + " viser " + r);

      // Tidsforbrug og starttid
      minutes = r.optInt("minutes");

      // A missing "starttime" gives null, which the start-end row below leaves empty.
      starttime = r.optString("starttime", null);

      aq.id(R.id.overskrift).text(r.getString("registrationtext"));
      aq.id(R.id.tidsforbrug).text(MessageUtils.tidsforbrugFormat_t_mm(minutes));

      // Details in this registration such as note etc.
      aq.id(R.id.note).text(r.optString("note"));
      aq.id(R.id.dato).text(r.optString("date"));
      aq.id(R.id.type).text(r.optInt("todoid") > 0 ? R.string.opgave : r.optInt("customerid") > 0 ? R.string.kunde
        : R.string.intern);

      timeStartEndTv = (TextView) findViewById(R.id.TvTimeStartEnd);
      timeStartEndLayout = (TableRow) findViewById(R.id.TrTime);

      cal.set(Calendar.HOUR_OF_DAY, 2);

      if (App.harFeature("Registration_Clock")) {
        timeStartEndLayout.setVisibility(View.VISIBLE);

        if (starttime != null) {
          try {
            // The end time is the start time plus the minutes spent. On any failure the error is
            // shown and endTime stays null, so the start-end text is not set.
            endTime = MessageUtils.addMinutesToHour(starttime, minutes);
          } catch (Exception e) {
            App.rapporterOgvisFejl(e);
          }

          if (starttime != null && endTime != null) {
            // Vis start- og sluttid
            Date startDate = Utils.convertStringToDate(starttime);
            timeStartEndTv.setText(MessageUtils.timeHourMinFormat.format(startDate) + " - " + endTime);
          }
        }
      } else {
        timeStartEndLayout.setVisibility(View.GONE);
      }

      // Workarea
      JSONArray workareasjson = App.senesteKonfkommandosvar.get(Commands.GetWorkareas).optJSONArray("workareas");
      if (workareasjson != null) {
        for (int i = 0; i < workareasjson.length(); i++) {
          JSONObject waj = workareasjson.getJSONObject(i);
          // getInt throws when the entry has no "workareaid". That jumps to the catch and skips
          // the star handling below.
          if (r.getInt("workareaid") == waj.getInt("id")) {
            aq.id(R.id.arbejdsområde).text(waj.getString("title"));
            break;
          }
        }
      }

      // markering
      if (r.getInt("star1") == 0) {
        aq.id(R.id.star1).gone();
      }
      if (r.getInt("star2") == 0) {
        aq.id(R.id.star2).gone();
      }
      if (r.getInt("star3") == 0) {
        aq.id(R.id.star3).gone();
      }
      if (r.getInt("star4") == 0) {
        aq.id(R.id.star4).gone();
      }
    } catch (JSONException e) {
      Log.rapporterFejl(e);
    }
    // Called after the try, so the options menu is still requested when parsing stopped early.
    setHasOptionsMenu(true);

    return rod;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // A reply without "isopen" counts as 0, so no delete item is added.
    if (json.optInt("isopen") == 1) {
      inflater.inflate(R.menu.menupkt__slet, menu);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case (R.id.slet):
      try {
        // Confirm delete
        new AlertDialog.Builder(getActivity())
          .setTitle(getResources().getString(R.string.confirmDeletion))
          .setMessage(getResources().getString(R.string.deleteMsg) + " " + r.getString("registrationtext"))
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                // Slet og hent ny liste.
                Commands.queue.enqueue(Commands.DeleteRegistrationByID, new JSONObject().put("registrationentryid",
                  r.getInt("id")));

                // The list request is sent after the delete is queued, so the refreshed list for
                // the entry's date follows the deletion.
                Commands.queue.send(Commands.GetRegistrationsByDate, new JSONObject().put("date", r.getString("date")));
                getActivity().finish();
              } catch (Exception e) {
                Log.rapporterFejl(e);
              }
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          }).setIcon(android.R.drawable.ic_dialog_alert).show();
      } catch (JSONException e) {
        Log.rapporterFejl(e);
      }
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  private JSONObject json, r;

  private int minutes;
  private String starttime;

  private TextView timeStartEndTv = null;
  private TableRow timeStartEndLayout = null;

  private String endTime = null;

  private Calendar cal = Calendar.getInstance();

  private int type;
}
