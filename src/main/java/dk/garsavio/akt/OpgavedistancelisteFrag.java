package dk.garsavio.akt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.db.Todos;
import dk.garsavio.sted.LocationUtils;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import syvetec.Garsavio.R;

public class OpgavedistancelisteFrag extends OpgavelisteFrag implements AdapterView.OnItemClickListener {
    MatrixCursor cursor;
    private SimpleCursorAdapter dataAdapter;

    /**
     * Orders the Object[] rows built in onCreate by the Float in the distance column, equal
     * distances by the Integer _id in column 0, so a TreeSet keeps both. A row whose
     * closed column equals "1" is placed after the row it is compared with.
     */
    public static class DistanceComparator implements Comparator<Object[]> {
        private final int distancekol;
        private final int isClosedKol;

        /**
         * The closed check then reads column 0. In this file that column holds the Integer _id,
         * which never equals the string "1", so rows are ordered by distance, then by _id.
         */
        public DistanceComparator(int distancekolonne) {
            distancekol = distancekolonne;
            isClosedKol=0;

        }
        public DistanceComparator(int distancekolonne,int isClosedKol) {
            distancekol = distancekolonne;
            this.isClosedKol=isClosedKol;


        }
        @Override
        public int compare(Object[] lhs, Object[] rhs) {
            boolean isClosed=false;
            if (lhs[isClosedKol]!=null){
               isClosed= lhs[isClosedKol].equals("1")?true:false;
            }
            Float lhsAfstand =(Float) lhs[distancekol];
            Float rhsAfstand =(Float) rhs[distancekol];
            int d = lhsAfstand.compareTo(rhsAfstand);
            return isClosed?1:d!=0?d:((Integer) lhs[0]).compareTo((Integer) rhs[0]);
        }
    };
    private final int MAX_DISTANCE = 10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // sorter efter afstand//
        SortedSet<Object[]> ss = new TreeSet<Object[]>(new DistanceComparator(3));
        Location mylocation = LocationUtils.getLastBestLocation();
        String where = "latitude!=0 AND longitude!=0 AND isdeleted='0'";
        if (getActivity().getCallingActivity() != null) {
            where = where + " AND isclosed='0'";
        }
        Cursor c = App.db.query("todos", new String[]{"_id", "title", Todos.secondary_text.col(), "latitude", "longitude", "isclosed"}, where, null, null, null, null);
        float maxFD = MAX_DISTANCE; // maksimal afstand i meter
        Location todolocation = new Location("Garsavio");
        while (c.moveToNext()) {
            todolocation.setLatitude(c.getFloat(3));
            todolocation.setLongitude(c.getFloat(4));
            float fd = mylocation.distanceTo(todolocation);
            // Rows farther than 10 km are skipped, except that with App.udvikling set, far rows
            // are still kept while the set holds at most 3 entries. For example, fd = 12000 with
            // size 2 is kept.
            if (fd > maxFD && (!App.udvikling || ss.size() > 3)) {
                continue;
            }
            // Metres are shown as kilometres. For example, fd = 2500 gives nf.format(2.5) + " km".
            String afstand = App.nf.format(fd / 1000) + " km";
            // The element order must match columnNames below and the comparator's column 3.
            Object[] row = new Object[] { c.getInt(0), c.getString(1), c.getString(2), fd, afstand, c.getString(5) };
            ss.add(row);

        }
        c.close();

        String[] columnNames = { "_id", Todos.title.col(), Todos.secondary_text.col(), "Distance", "DistanceString", Todos.isclosed.col() };
        // Rows are added in the TreeSet's iteration order, so the cursor is already sorted nearest
        // first.
        cursor = new MatrixCursor(columnNames, ss.size());
        for (Object[] row : ss) {
            cursor.addRow(row);
        }
    }

    @Override
    public void onDestroy() {
        // The cursor is created in onCreate and owned by this fragment, so it is closed here.
        cursor.close();
        super.onDestroy();
    }

    /**
     * Android-callback for at oprette viewet
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.opgaveliste_frag, inflater, container);
        todoDao = getServerDbHelper().getTodoRtDao();

        // Søgefeltet skjules i afstandslisten
        findViewById(R.id.filter).setVisibility(View.GONE);
        // Kolonnerne der vises i listen

        String[] from = new String[] { Todos.title.col(), Todos.secondary_text.col(), "DistanceString",Todos.isclosed.col()  };
        // og de views de bindes til
        int[] to = new int[] { R.id.TvTodoTitle, R.id.TvTodoSecondary_text, R.id.afstand };
        // The index is read from the field cursor built in onCreate. The bindView parameter of the
        // same name shadows that field.
        final int isclosedIndeks=cursor.getColumnIndex(Todos.isclosed.col());
        // Now create a simple cursor adapter and set it to display
        dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.opgaveliste_celle, cursor, from, to) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.LlIkoner);
                ll.removeAllViews();

                todo = todoDao.queryForId(cursor.getInt(0));

                opdaterIkoner(todo, ll);
                TextView tv=(TextView) view.findViewById(R.id.TvTodoTitle);
                TextView afstandView=(TextView) view.findViewById(R.id.afstand);
                afstandView.setVisibility(View.VISIBLE);
                overstregHvisLukket(tv, cursor.getString(isclosedIndeks));
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);

        listView.setEmptyView(aq.id(R.id.tom).getView());
        listView.setOnItemClickListener(this);

        return rod;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The clicked item is the MatrixCursor, moved to the tapped row.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        final int todoId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        FragmentActivity akt = getActivity();
        if (akt.getCallingActivity() != null) {
            Cursor c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + todoId + "'", null);
            if (!c.moveToFirst()) {
                c.close();
                getActivity().finish();
            } else {
                akt.setResult(Activity.RESULT_OK, new Intent().putExtra("_id", todoId).putExtra(Todos.workareaid.col(), data(c, Todos.workareaid.col())).putExtra(Todos.title.col(), cursor.getString(cursor.getColumnIndexOrThrow(Todos.title.col()))));
                c.close();
                akt.finish();
            }
        } else {
            startActivity(new Intent(getActivity(), OpgaveAkt.class).putExtra("_id", todoId));
        }
    }
}
