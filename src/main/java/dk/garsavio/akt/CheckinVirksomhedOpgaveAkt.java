/*
 * Lets the user check in at a nearby open task or customer. Rows from both tables are merged,
 * filtered by distance from the last known location, sorted by distance and shown through a
 * MatrixCursor and SimpleCursorAdapter. If the location fix is older than a minute, the activity
 * adds itself as a Runnable to CommandQueue.registerRawGPSLocationLyttere and starts location
 * logging. Its run() then drops that registration, re-reads the location and rebuilds the list.
 * Tapping a row checks in through Checkin and returns to HjemAkt, unless a check-in is already
 * active.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONException;

import syvetec.Garsavio.R;

public class CheckinVirksomhedOpgaveAkt extends BasisAktivitet
        implements AdapterView.OnItemClickListener, Runnable {
    /**
     * Distance in metres, compared against Location.distanceTo results.
     */
    public static final int MAX_DISTANCE = 800;
    private SimpleCursorAdapter dataAdapter;
    private ListView listView;
    MatrixCursor matrixCursor;
    /**
     * Set in onCreate and again in run(). addCursorContents needs it to be non-null.
     */
    private Location myLocation;

    /**
     * Expects the columns in the order _id, name, secondary text, latitude, longitude,
     * alertradius, as both queries in bygDataAdapter project them. The row arrays follow the
     * columnNames order used in bygDataAdapter.
     */
    public void addCursorContents(Cursor cursor, int opg0virk1, Collection<Object[]> rows) {
        Location todoLocation = new Location("Garsavio");
        while (cursor.moveToNext()) {
            todoLocation.setLatitude(cursor.getFloat(3));
            todoLocation.setLongitude(cursor.getFloat(4));
            float distance = myLocation.distanceTo(todoLocation);
            if (distance > MAX_DISTANCE && (!App.udvikling || rows.size() > 3)) continue;
            // 1250 m becomes 1.25 formatted by App.nf, followed by " km".
            final String distanceStr = App.nf.format(distance / 1000) + " km";

            Object[] row = new Object[]{
                    cursor.getInt(0),
                    opg0virk1,
                    cursor.getString(1),
                    cursor.getString(2),
                    distance,
                    distanceStr,
                    cursor.getInt(5)
            };
            rows.add(row);
        }
    }

    private void bygDataAdapter() {
        // Rows with a zero coordinate are left out, because no distance can be measured for them.
        Cursor todocursor = App.db.query("todos", new String[]{"_id", "title", "secondary_text", "latitude", "longitude", "alertradius"}, "latitude!=0 AND longitude!=0 AND isclosed='0' AND isdeleted='0'", null, null, null, null, null);
        Cursor custcursor = App.db.query("customers", new String[]{"_id", "name", "secondary_text", "latitude", "longitude", "alertradius"}, "latitude!=0 AND longitude!=0 AND isdeleted='0'", null, null, null, null, null);

        ArrayList<Object[]> rows = new ArrayList<>(todocursor.getCount() + custcursor.getCount());
        addCursorContents(todocursor, 0, rows);
        addCursorContents(custcursor, 1, rows);
        todocursor.close();
        custcursor.close();

        // Index 4 in each row is the distance in metres, so the nearest place comes first.
        Collections.sort(rows, new OpgavedistancelisteFrag.DistanceComparator(4));

        String[] columnNames = {"_id", "opg0virk1", "title", "description", "Distance", "DistanceString", "alertradius"};
        matrixCursor = new MatrixCursor(columnNames, rows.size());

        for (Object[] entry : rows) {
            matrixCursor.addRow(entry);
        }

        dataAdapter = new SimpleCursorAdapter(this,
                R.layout.checkin_virksomhed_opgave_celle,
                matrixCursor,
                columnNames,
                new int[]{0, R.id.type, R.id.titel, R.id.beskrivelse, 0, R.id.afstand});
        // Only the type icon is handled here. Returning false for other views leaves them to the
        // adapter's default text binding.
        dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean handled = false;
                if (view.getId() == R.id.type) {
                    int opgVirkId = cursor.getInt(0);
                    int opg0virk1 = cursor.getInt(1);
                    ((ImageView) view).setImageResource(opg0virk1 == 0 ? R.drawable.todo : R.drawable.crm);
                    view.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate so that the window feature requested there takes effect.
        setContentView( R.layout.checkin_akt);
        listView = (ListView) findViewById( R.id.listView);
        // When no row is within range, the tom view is shown in place of the list.
        listView.setEmptyView( aq.id(R.id.tom).getView());

        if (Checkin.isCheckedIn())
            visDialogDu_er_allerede_tjekket_ind__tjek_ud_nu(this);

        myLocation = LocationUtils.getLastBestLocation();
        // Latitude 0 is treated as no known position. The activity closes, because no distances
        // could be computed.
        if (myLocation.getLatitude() == 0) {
            Toast.makeText(this, R.string.ukendt_placering___, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bygDataAdapter();
            listView.setAdapter(dataAdapter);
            listView.setOnItemClickListener(this);

            long alder = System.currentTimeMillis() - myLocation.getTime();
            // 60000 ms means a fix older than one minute, which triggers a new position request
            // while the wait panel is shown.
            if (alder > 60000) {
                Log.d("Checkin: Stedbestemmelses alder var " + alder + ", så starter ny stedbestemmelse");
                expand( aq.id(R.id.vent).getView());
                CommandQueue.registerRawGPSLocationLyttere.add(this);
                LocationUtils.startLocationLogning(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the static listener list, so the list no longer holds it
        // after it is destroyed.
        CommandQueue.registerRawGPSLocationLyttere.remove(this);
    }

    @Override
    public void run() {
        // The listener removes itself first, so a later position update does not rebuild the list
        // again.
        CommandQueue.registerRawGPSLocationLyttere.remove(this);
        myLocation = LocationUtils.getLastBestLocation();
        collapse( aq.id(R.id.vent).getView());
        bygDataAdapter();
        listView.setAdapter(dataAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        if (Checkin.isCheckedIn())
            visDialogDu_er_allerede_tjekket_ind__tjek_ud_nu(this);
        else {
            // Column indexes match columnNames: 0 is _id, 1 is the type flag, 2 is title and 6 is
            // alertradius.
            Cursor cursor = (Cursor) listView.getItemAtPosition(position);
            int opgVirkId = cursor.getInt(0);
            int opg0virk1 = cursor.getInt(1);
            String titel = cursor.getString(2);
            int alertradius = cursor.getInt(6);

            try {
                Checkin.doCheckIn(opg0virk1 == 0 ? Checkin.OBJEKTTYPE_Todo : Checkin.OBJEKTTYPE_Customer, opgVirkId, myLocation, titel, alertradius);
            } catch (JSONException ex) {
                App.rapporterOgvisFejl(ex);
            }
            NavUtils.navigateUpTo( this, new Intent(this, HjemAkt.class));
        }
    }
}
