/*
 * Lists destinations from the local Destination table, sorted case-insensitively and capped at
 * LIMIT rows, filtered as the user types and shown either as a dialog or embedded. Each text
 * change makes the adapter filter run udførSøgning, whose cursor replaces the list content. A
 * product number argument, when given, is placed in the filter field at start. Tapping a row
 * passes the destination id to the host OpgaveplanningAkt and closes the dialog.
 */
package dk.garsavio.akt;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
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
import dk.garsavio.db.Destinations;
import dk.garsavio.db.Products;
import dk.garsavio.diverse.ListingCursorAdapter;

import java.util.ArrayList;

import syvetec.Garsavio.R;

/**
 * Destinationsliste
 *
 * ListView kan filtreres v.h.a. EditText
 */
public class DestinationlisteFrag extends BasisFragment {
    private Cursor cursor;
    private ListingCursorAdapter adapter;

    /**
     * The query is capped at this many rows; reaching the cap shows the limit text.
     */
    private static final int LIMIT = 10000;
    /**
     * Paired by position with PLVKOL; putting the id first makes it column 0, which the click
     * handler reads.
     */
    private static final Destinations[] PDBKOL = {Destinations.id, Destinations.destination};
    public static final int[] PLVKOL = {0, R.id.TvDestination};

    private EditText filter;
    private TextView limitTv = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the style is in place when the dialog is created.
        setStyle(0, R.style.AppDialogTheme);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.opgaveliste_frag, inflater, container);
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Init variabler
        allComponentInit();

        // cursor was created by allComponentInit just above, so that call must come before the
        // adapter is built.
        startManagingCursor(cursor);
        adapter = new ListingCursorAdapter(getActivity(), R.layout.destinationliste_celle, cursor, listeKol(PDBKOL), PLVKOL, cursor.getColumnIndex(Destinations.destination.col())) {

            /**
             * @see ListingCursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
             */
            @Override
            public void bindView(View v, Context context, Cursor c) {
                super.bindView(v, context, c);
            }
        };


        // Hent listView
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setEmptyView(aq.id(R.id.tom).getView());
        final OpgaveplanningAkt op = (OpgaveplanningAkt) getActivity();
        if (op != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                	// Column 0 is Destinations.id because of the PDBKOL order.
                	Cursor cursor = (Cursor)listView.getItemAtPosition(position);

                    // The selected destination's id is handed to the host activity, and then the
                    // dialog, if shown as one, is closed.
                    op.etDestinationBlevValgt(cursor.getString(0));
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            });
        }
        // Tilføj lissener til EditText til at filtrere
        filter.addTextChangedListener(new TextWatcher() {
            // Filtering calls the FilterQueryProvider below, which builds a new cursor from the
            // current text.
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return udførSøgning(constraint.toString(), true);
            }
        });
        // Hent produktnummeret hvis det eksisterer
        String productnumber;
        if (getArguments() == null) {
            productnumber = null;
        } else {
            productnumber = getArguments().getString(Products.productnumber.name());
        }
        // Hvis det eksisterer, brug det som filter
        if (productnumber != null) {
            // Setting the text fires the watcher, so the list opens already filtered to the
            // product number, with the caret at its end.
            filter.setText(productnumber);
            filter.setSelection(productnumber.length());
        }
        return rod;
    }

    /**
     * Initialisering aller komponenter
     */
    private void allComponentInit() {
        limitTv = (TextView) findViewById(R.id.TvLimit);
        limitTv.setVisibility(View.GONE);
        // Hent søgefelt
        filter = (EditText) findViewById(R.id.filter);
        // The initial cursor uses whatever is in the field now, normally empty, which gives all
        // destinations up to LIMIT.
        cursor = udførSøgning(filter.getText().toString(), true);
    }

    private Cursor udførSøgning(String inputText, boolean ogsåEfterTitel) throws SQLException {
        String where = null;
        ArrayList<String> whereArgs = new ArrayList<String>();
        if ((inputText != null && inputText.length() > 0)) {
            ArrayList<String> al = new ArrayList<String>();
            // SQLite LIKE ignores case only for ASCII letters, so every upper/lower mix of æ, ø
            // and å is searched, e.g. "Århus" gives "Århus" and "århus".
            stortSmåtÆØÅ(al, inputText.toLowerCase(), inputText.length() - 1);
            for (String tekst : al) {
                where += " OR " + Destinations.destination + " like ?";
                whereArgs.add("%" + tekst + "%");
            }
        }
        // whereArgs is passed only when non-empty, since no arguments are needed without filter
        // text.
        Cursor res = App.db.query("Destination", dbKol(PDBKOL), where, whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]), null, null, "destination COLLATE NOCASE", "" + LIMIT);
        if (islimitReached(res)) {
            res.moveToNext();
            updateUI(View.VISIBLE);
        } else {
            updateUI(View.GONE);
        }
        return res;
    }

    /**
     * Walks from pos down to 0; each æ, ø or å splits into an upper and a lower branch, so n such
     * letters give 2^n strings, e.g. "øå" gives "ØÅ", "øÅ", "Øå", "øå"; other characters are left
     * as passed.
     */
    private static void stortSmåtÆØÅ(ArrayList<String> al, String æbleflæsk, int pos) {
        if (pos < 0)
            al.add(æbleflæsk);
        else {
            char c = æbleflæsk.charAt(pos);
            if ("æøå".indexOf(c) > -1) // Hvis æøå
            {
                stortSmåtÆØÅ(al, æbleflæsk.substring(0, pos) + Character.toUpperCase(c) + æbleflæsk.substring(pos + 1), pos - 1);
                stortSmåtÆØÅ(al, æbleflæsk.substring(0, pos) + Character.toLowerCase(c) + æbleflæsk.substring(pos + 1), pos - 1);
            } else
                stortSmåtÆØÅ(al, æbleflæsk, pos - 1);
        }
    }

    private boolean islimitReached(Cursor cursor) {
        // The query never returns more than LIMIT rows, so a count equal to LIMIT means more may
        // exist.
        return cursor.getCount() >= LIMIT;
    }

    private void updateUI(final int visibility) {
        // The change is posted through App.forgrundstråd because filter queries run off the main
        // thread; it is skipped when visibility already matches or no handler exists.
        if (this.limitTv.getVisibility() != visibility && App.forgrundstråd != null) {
            App.forgrundstråd.post(new Runnable() {
                @Override
                public void run() {
                    limitTv.setVisibility(visibility);
                }
            });
        }
    }
}
