/*
 * Base activity for the app's screens, giving them shared cursor-to-view helpers, development-mode
 * tooling and small view animations. Subclasses call super.onCreate first, which requests the
 * progress window feature and turns on StrictMode in development mode, and only then set their own
 * layout. onResume and onPause report the activity to App.instans. The server database helper is
 * opened lazily through getServerDbHelper and closed in onDestroy. The static helpers (data, the
 * Kompat wrappers, expand, collapse and the checked-in dialog) are also called from fragments and
 * other activities.
 */
package dk.garsavio.akt;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Kolonne;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;

import org.json.JSONException;

import syvetec.Garsavio.R;

@SuppressLint("Registered")
public class BasisAktivitet extends FragmentActivity  implements CommandListener {
    /**
     * aq.id() selects a view, and later calls on aq such as text(), gone() and getTextView() act
     * on that selection, so the vis helpers chain them in that order.
     */
    protected final AQuery aq = new AQuery(this);
    protected final BasisAktivitet ths = this;
    /**
     * Opened on first use by getServerDbHelper and closed again in onDestroy.
     */
    private ServerDatabaseHelper sDbH = null;


    /**
     * Resolves the Kolonne to its column name and uses the string overload, so both overloads give
     * the same empty or not-found results.
     */
    public static String data(Cursor cursor, Kolonne kol) {
        return data(cursor, kol.col());
    }

    /**
     * A null cursor or a NULL value yields "", which callers treat as empty and hide. An unknown
     * column yields a visible "ej fundet:<name>" text plus a printed stack trace, so the view stays
     * shown instead of vanishing.
     */
    public static String data(Cursor cursor, String kolnavn) {
        String s;
        if (cursor == null) {
            s = "";
        } else {
            int col = cursor.getColumnIndex(kolnavn);
            if (col == -1) {
                new Exception("Kolonne ikke fundet: " + kolnavn + " for " + cursor.toString()).printStackTrace();
                s = "ej fundet:" + kolnavn;
            } else {
                s = cursor.isNull(col) ? "" : cursor.getString(col);
            }
        }
        return s;
    }

    TextView vis(Cursor cursor, int name, Kolonne kol) {
        return vis(cursor, name, kol.col());
    }

    /**
     * Fills the view with the given id from the column and returns it as a TextView. Because NULL
     * and a null cursor both give "", a missing value removes the view from layout.
     */
    TextView vis(Cursor cursor, int name, String kolnavn) {
        String res = data(cursor, kolnavn);
        aq.id(name).text(res);
        // An empty value hides the view itself.
        if (res.length() == 0) aq.gone();
        return aq.getTextView();
    }

    /**
     * Unlike vis, an empty value hides the view's direct parent, so a label sitting next to the
     * value in the same container disappears with it.
     */
    TextView skjulContainerHvisTom(Cursor cursor, int name, Kolonne kol) {
        String res = data(cursor, kol);
        aq.id(name).text(res);
        if (res.length() == 0)
            ((View) aq.getView().getParent()).setVisibility(View.GONE);
        return aq.getTextView();
    }

    /**
     * The heading is looked up from string resources by column name, with a fallback of the name
     * plus a colon.
     */
    void tilføjOverskriftOgData( ViewGroup viewgroup, Cursor c, Kolonne kolonne) {
        final String kol = kolonne.col();
        tilføjOverskriftOgData( viewgroup,BasisFragment.findKolonneoverskrift(kol), BasisFragment.data(c, kol));
    }

    /**
     * Data that is empty or only whitespace adds nothing at all, heading included. The row is
     * inflated against viewgroup for its layout params but not attached by the inflater, then
     * added once with addView.
     */
    void tilføjOverskriftOgData( ViewGroup viewgroup, String overskrift, String data) {
        if (data.trim().length() > 0) {
            ViewGroup ote = (ViewGroup) this.getLayoutInflater().inflate(R.layout.overskrift_tekst_element, viewgroup, false);

            TextView overskrifttv = (TextView) ote.findViewById(R.id.overskrift);
            TextView teksttv = (TextView) ote.findViewById(R.id.tekst);
            overskrifttv.setText(overskrift);
            teksttv.setText(data);
            viewgroup.addView(ote);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so subclasses have to call
        // super.onCreate before their own setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBarSetDisplayHomeAsUpEnabledKompat(this, true);
        // StrictMode only runs in development mode, where disk and network access on the main
        // thread is logged.
        if (App.udvikling) {

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build()
            );
            // penaltyDeath ends the process when a leaked SQLite object or closable is found,
            // which is why the database helper here and cursors in subclasses have to be closed.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build()
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.udvikling) Log.d(this + " onResume()");
        App.instans.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (App.udvikling) Log.d(this + " onPause()");
        App.instans.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the lazily opened helper and clears the field, so a later getServerDbHelper call
        // would open a fresh one.
        super.onDestroy();
        if (sDbH != null) {
            sDbH.close();
            sDbH = null;
        }
    }

    /**
     * Below Honeycomb this does nothing. The anonymous Runnable is run at once on the calling
     * thread; it only keeps the NewApi lint suppression scoped to the single call.
     */
    public static void invalidateOptionsMenuKompat(final FragmentActivity akt) {
        if (akt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Runnable() {
                @SuppressLint("NewApi")
                public void run() {
                    akt.invalidateOptionsMenu();
                }
            }.run();
        }
    }

    /**
     * Same pattern as invalidateOptionsMenuKompat. A missing action bar is skipped.
     */
    public static void getActionBarSetDisplayHomeAsUpEnabledKompat(final FragmentActivity akt, final boolean b) {
        if (akt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Runnable() {
                @SuppressLint("NewApi")
                public void run() {
                    ActionBar ab = akt.getActionBar();
                    if (ab != null) ab.setDisplayHomeAsUpEnabled(b);
                }
            }.run();
        }
    }

    // Menu entries only shown in development mode
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (App.udvikling) {
            menu.add(0, 642, 0, "Udvikler");
            menu.add(0, 643, 0, "Log");
            menu.add(0, 644, 0, "Hent nyeste udvikler-version");
            menu.add(0, 646, 0, "Send fejlrapport");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copies args before adding the key, so the caller's bundle is left unchanged and the copy is
     * returned.
     */
    protected Bundle putString(Bundle args, String key, String value) {
        args = new Bundle(args);
        args.putString(key, value);
        return args;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 642:
                // Flips development mode for the whole app.
                App.udvikling = !App.udvikling;
                App.kortToast("Log.udvikling = " + App.udvikling);
                return true;
            case 645:
            case 643:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                final TextView tv = new TextView(this);
                // The log dialog shows Log.getLog(). The other branch shows the pending command
                // queue as JSON, and if that cannot be built the text view stays empty.
                if (item.getItemId() == 643) {
                    tv.setText(Log.getLog());
                    android.util.Log.i("", Log.getLog());
                } else {
                    try {
                        String ventende = Commands.queue.getAllPending().toString();
                        tv.setText(ventende);
                        android.util.Log.i("", ventende);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                tv.setTextSize(10);
                tv.setBackgroundColor(0xFF000000);
                tv.setTextColor(0xFFFFFFFF);
                final ScrollView sv = new ScrollView(this);
                sv.addView(tv);
                dialog.setView(sv);
                dialog.show();
                // Posting runs the scroll after the dialog's views are laid out. Before that the
                // scroll view has no height to scroll through.
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(View.FOCUS_DOWN);
                    }
                });

                // Both dialog branches put the log text on the clipboard, not the queue text.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(Log.getLog());
                App.kortToast("Log kopieret til udklipsholder");
                return true;
            case 644:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/dev/app.apk"));
                startActivity(browserIntent);
                return true;
            case 646:
                App.rapporterOgvisFejl(new Exception("Fejlrapport for enhed sendes"));
                return true;
            // The up arrow enabled in onCreate closes this activity instead of building a new
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void commandCompleted(CommandQueue.Element e) throws Exception {
    }

    /**
     * Grows the view from height 0 to its measured height. On the final frame the height becomes
     * WRAP_CONTENT, so content that changes later still resizes it.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Intermediate frames set a pixel height proportional to elapsed time. For
                // example, a target of 400 px at interpolatedTime 0.25 gives 100 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // With 300 px measured at display density 2.0 the duration is 150 ms, which means 150 dp
        // in 150 ms.
        v.startAnimation(a);
    }

    /**
     * Starts from the height the view was last measured at, so the view should already have been
     * laid out. The duration is worked out the same way as in expand.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is set to GONE rather than left at height 0, so it
                // no longer takes part in layout.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Asks the user to check out of the current place. OK opens CheckudAkt, and Cancel only
     * dismisses the dialog.
     */
    public static void visDialogDu_er_allerede_tjekket_ind__tjek_ud_nu(final Activity ths) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ths);
        // optString gives an empty string if the check-in has no readable field, so the message
        // still shows.
        String readable = Checkin.getCheckIn().optString("readable");
        dialog.setMessage(ths.getString(R.string.du_er_allerede_tjekket_ind_på___tjek_ud_nu_, readable));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ths.startActivity(new Intent(ths, CheckudAkt.class));
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * Creates the helper on first call and returns the same instance afterwards until onDestroy
     * closes it.
     */
    protected ServerDatabaseHelper getServerDbHelper() {
        if (sDbH == null) {
            sDbH = ServerDatabaseHelper.getHelper(this);
        }
        return sDbH;
    }

}
