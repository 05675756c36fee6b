/*
 * Lists persons whose relation has no end value, joined from the persons and relations tables and
 * sorted by first name. If a customer id is given in the arguments, only that customer's persons
 * are shown. A text field filters by first or last name; every keystroke runs the adapter's
 * filter, which calls udførSøgning again and switches to the new cursor. Tapping a row either
 * returns the person to an activity that asked for a result or opens that person in PersonFrag.
 */
package dk.garsavio.akt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Persons;
import dk.garsavio.db.Relations;
import dk.garsavio.diverse.ListingCursorAdapter;

import syvetec.Garsavio.R;

public class PersonlisteFrag extends BasisFragment implements AdapterView.OnItemClickListener {
    
    private Cursor              cursor;
    private EditText            filter;
    private ListView            listView;
    private int                 virksomhedsid;

    /**
     * Each entry here matches the view id at the same position in LVKOL: firstname goes to navn,
     * title to adresse, email to by and phone to land.
     */
    public static final String[] DBKOL = new String[] { "_id", "firstname", Relations.title.col(), "email", "phone" };
    int[]                       LVKOL  = new int[] { 0, R.id.navn, R.id.adresse, R.id.by, R.id.land };
    
    private ListingCursorAdapter adapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.opgaveliste_frag, inflater, container);
        
        // getDialog is non-null only when the fragment is shown as a dialog, and the title bar is
        // removed only then.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        // -1 means no customer restriction, because udførSøgning adds the customer condition only
        // when the id is greater than -1.
        virksomhedsid = getArguments() != null ? getArguments().getInt(Relations.customerid.col(), -1) : -1;
        
        cursor = udførSøgning("");
        
        filter = (EditText) findViewById(R.id.filter);
        // Visibility is decided once, from the unfiltered result: with fewer than 10 persons the
        // filter field stays hidden for the life of the view.
        if (cursor.getCount() < 10) {
            filter.setVisibility(View.GONE);
        }
        
        startManagingCursor(cursor); // Undgår Force Close ved ændring af orientering

        adapter = new ListingCursorAdapter(getActivity(), R.layout.virksomhedpersonliste_celle, cursor, DBKOL, LVKOL, cursor.getColumnIndex(Persons.firstname.col())) {

            // The index is taken once from the first cursor. Filtered cursors come from the same
            // SELECT *, so they have the same column order.
            int lastnameIndex = PersonlisteFrag.this.cursor.getColumnIndex(Persons.lastname.col());
            
            @Override
            public void bindView(View v, Context context, Cursor c) {
                super.bindView(v, context, c);
                TextView tv = (TextView) v.findViewById(R.id.navn);
                // The last name is appended after the first name that super.bindView put into the
                // navn view.
                tv.append(" "+c.getString(lastnameIndex));
            }
        };
        
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        
        listView.setEmptyView(aq.id(R.id.tom).getView());
        listView.setOnItemClickListener(this);
        
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s.toString());
            }
        });
        
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // The constraint goes through the same query, so filtering keeps the customer
                // restriction and the sort order.
                return udførSøgning(constraint.toString());
            }
        });
        
        return rod;
    }
    
    public Cursor udførSøgning(String inputText) throws SQLException {
        String[] args = null;
        // The condition that the until column equals '' keeps only relations that have no end
        // value.
        String sql = "SELECT * FROM persons p INNER JOIN relations r ON p._id=r."+Relations.personid+" WHERE r."+Relations.until+"=''";
        if (virksomhedsid > -1) sql += " AND r."+Relations.customerid+"='"+virksomhedsid+"'";
        if (inputText != null && inputText.length() > 0) {
            // Søgeteksten bindes som parameter
            sql += " AND (p."+Persons.firstname+" like ? OR p."+Persons.lastname+" like ?)";
            // The search text is wrapped in %, so "an" matches "Anna" as well as "Hansen";
            // SQLite's LIKE also ignores ASCII case.
            args = new String[] { "%" + inputText + "%", "%" + inputText + "%" };
        }
        // NOCASE makes the sort ignore case, so "anders" and "Anders" sort together.
        sql += " ORDER BY p."+Persons.firstname +" COLLATE NOCASE";

        Log.d(sql);
        return App.db.rawQuery(sql, args);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list item is the adapter's cursor moved to the tapped row.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        
        FragmentActivity akt = getActivity();
        // getCallingActivity is non-null only when the activity was started for a result, so this
        // chooses between returning a person and showing one.
        if (akt.getCallingActivity() != null) {
            // Both joined tables have an _id column, so the person's id is read from the
            // relation's personid column instead.
            akt.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("_id", cursor.getInt(cursor.getColumnIndexOrThrow(Relations.personid.col())))
                .putExtra(Persons.firstname.col(), cursor.getString(cursor.getColumnIndexOrThrow(Persons.firstname.col()))));
            akt.finish();
        } else {
            startActivity(new Intent(getActivity(), VisFragmentAkt.class)
            .putExtra("klasse", PersonFrag.class.getName())
            .putExtra("_id", cursor.getInt(cursor.getColumnIndexOrThrow(Relations.personid.col()))));
        }
    }
}
