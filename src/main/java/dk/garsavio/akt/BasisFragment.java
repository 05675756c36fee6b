/*
 * Base dialog fragment with the same cursor-to-view helpers as BasisAktivitet, plus column-heading
 * lookup and date, time and yes/no formatting. Subclasses inflate their layout through
 * setContentView, which sets the root view rod and the AQuery aq that the vis helpers and
 * findViewById depend on. onDestroyView closes the one managed cursor and the lazily opened
 * database helper, then clears rod and aq. Most static data helpers delegate to
 * BasisAktivitet.data.
 */
package dk.garsavio.akt;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Kolonne;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;

import java.text.ParseException;
import java.util.HashMap;

import syvetec.Garsavio.R;

public class BasisFragment extends DialogFragment  implements CommandListener {
    protected AQuery aq;
    /**
     * Set by setContentView and cleared in onDestroyView, so findViewById and the vis helpers only
     * work between those two calls.
     */
    protected View rod; // root view
    /**
     * The activity given to onAttach, kept until replaced by a later attach.
     */
    protected Activity ths;
    static final public int LINKFARVE = 0xFF00458F;
    private ServerDatabaseHelper sDbH = null;
    Cursor managedCursor = null;
    /**
     * Shared by all fragments, holding the last heading found for each column name.
     */
    static HashMap<String, String> kolonnenavnTilOverskrift = new HashMap<>();

    /**
     * The layout is inflated against container for its layout params but not attached. The caller
     * is expected to return rod as the fragment's view.
     */
    protected void setContentView(int layoutRes, LayoutInflater inflater, ViewGroup container) {
        rod = inflater.inflate(layoutRes, container, false);
        aq = new AQuery(rod);
    }

    /**
     * Finds a view in the root view.
     *
     * @return view if found or null
     */
    protected View findViewById(int viewId) {
        return rod.findViewById(viewId);
    }

    /**
     * Looks up a string resource whose name equals the column name. When there is none, the
     * heading is the name plus a colon, so a column "phone" with no resource shows "phone:".
     */
    static String findKolonneoverskrift(String kolonnenavn) {
        String overskrift = kolonnenavnTilOverskrift.get(kolonnenavn);
        try {
            overskrift = kolonnenavn + ":";
            Resources res = App.ctx.getResources();
            int stringsId = res.getIdentifier(kolonnenavn, "string", App.ctx.getPackageName());
            if (stringsId == 0) {
                Log.d("Kunne ikke slå kolonnenavn op: " + kolonnenavn);
            } else {
                overskrift = res.getString(stringsId);
            }
        } catch (Exception e) {
            Log.d("Kunne ikke slå kolonnenavn op: " + kolonnenavn);
            e.printStackTrace();
        }
        kolonnenavnTilOverskrift.put(kolonnenavn, overskrift);
        return overskrift;
    }

    @Override
    public void commandCompleted(CommandQueue.Element e) throws Exception {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ths = activity;
    }


    /**
     * Only the most recent cursor is held, and onDestroyView closes just that one.
     */
    protected void startManagingCursor(Cursor cursor) {
        managedCursor = cursor;
    }

    /**
     * Called when the fragment's view is being destroyed.
     * Closes the managed cursor and the database helper and drops the view references.
     */
    @Override
    public void onDestroyView() {
        // Closing here matters because StrictMode in development mode kills the process on leaked
        // SQLite objects.
        super.onDestroyView();
        if (managedCursor != null) managedCursor.close();
        if (sDbH != null) {
            sDbH.close();
            sDbH = null;
        }

        rod = null;
        aq = null;
    }

    /**
     * Values of length 0 or 1 come back unchanged. A value that does not parse with
     * MessageUtils.dateFormat is reported and also returned unchanged.
     */
    static String brugerdato(String data) {
        try {
            if (data.length() > 1)
                data = MessageUtils.brugerDatoformat.format(MessageUtils.dateFormat.parse(data));
        } catch (ParseException ex) {
            Log.rapporterFejl(ex);
        }
        return data;
    }

    /**
     * Works like brugerdato, but with the time formats.
     */
    static String brugertid(String data) {
        try {
            if (data.length() > 1)
                data = MessageUtils.brugerTidsformat.format(MessageUtils.timeFormat.parse(data));
        } catch (ParseException ex) {
            Log.rapporterFejl(ex);
        }
        return data;
    }

    /**
     * Only the exact string "1" adds strike-through, and any other value removes it. Other paint
     * flags on the view are kept by the bitwise or and and-not.
     */
    public static void overstregHvisLukket(TextView tv, String isclosed) {
        int pf = tv.getPaintFlags();
        if ("1".equals(isclosed)) pf |= Paint.STRIKE_THRU_TEXT_FLAG;
        else pf &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        tv.setPaintFlags(pf);
    }

    public static String data(Cursor cursor, String kolnavn) {
        return BasisAktivitet.data(cursor, kolnavn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static String data(Cursor cursor, Kolonne kol) {
        return BasisAktivitet.data(cursor, kol);
    }

    /**
     * "1" gives "ja" and "0" gives "nej". Anything else, including "" from a NULL value or missing
     * cursor, gives "??".
     */
    static String dataJaNej(Cursor cursor, Kolonne kol) {
        String res = data(cursor, kol.col());
        return "1".equals(res) ? "ja" : ("0".equals(res) ? "nej" : "??");
    }

    /**
     * Gives the column names in the same order as the Kolonne array, ready for a query projection.
     */
    public static String[] dbKol(Kolonne[] kol) {
        String[] res = new String[kol.length];
        for (int i = 0; i < kol.length; i++) res[i] = kol[i].col();
        return res;
    }

    /**
     * Names that start with a double quote lose their first and last characters, so "\"navn\""
     * becomes navn, as used for cursor column keys.
     */
    public static String[] listeKol(Kolonne[] kol) {
        String[] res = new String[kol.length];
        for (int i = 0; i < kol.length; i++) {
            res[i] = kol[i].col();
            if (res[i].charAt(0) == '"') res[i] = res[i].substring(1, res[i].length() - 1);
        }
        return res;
    }

    TextView vis(Cursor cursor, int name, Kolonne kol) {
        return vis(cursor, name, kol.col());
    }

    /**
     * Same behaviour as BasisAktivitet.vis, but acting on views inside rod through this fragment's
     * aq.
     */
    TextView vis(Cursor cursor, int name, String kolnavn) {
        String res = data(cursor, kolnavn);
        aq.id(name).text(res);
        if (res.length() == 0) aq.gone();
        return aq.getTextView();
    }

    TextView skjulContainerHvisTom(Cursor cursor, int name, Kolonne kol) {
        String res = data(cursor, kol);
        aq.id(name).text(res);
        if (res.length() == 0)
            ((View) aq.getView().getParent()).setVisibility(View.GONE);
        return aq.getTextView();
    }

    TextView tilføjOverskriftOgData(ViewGroup viewgroup, Cursor c, Kolonne kolonne) {
        final String kol = kolonne.col();
        return tilføjOverskriftOgData(viewgroup, BasisFragment.findKolonneoverskrift(kol), BasisFragment.data(c, kol));
    }

    /**
     * Returns the added text view, or null when the data is blank and nothing was added.
     */
    TextView tilføjOverskriftOgData(ViewGroup viewgroup, String overskrift, String data) {
        TextView teksttv = null;
        if (data.trim().length() > 0) {
            final ViewGroup ote = (ViewGroup) getLayoutInflater(null).inflate(R.layout.overskrift_tekst_element, viewgroup, false);

            TextView overskrifttv = (TextView) ote.findViewById(R.id.overskrift);
            teksttv = (TextView) ote.findViewById(R.id.tekst);
            overskrifttv.setText(overskrift);
            teksttv.setText(data);
            viewgroup.addView(ote);
        }
        return teksttv;
    }

    /**
     * Uses getActivity(), so it must be called while the fragment is attached.
     */
    protected ServerDatabaseHelper getServerDbHelper() {
        if (sDbH == null) {
            sDbH = ServerDatabaseHelper.getHelper(getActivity());
        }
        return sDbH;
    }
}
