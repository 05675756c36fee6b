package dk.garsavio.akt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.db.ImagesDbAdapter;
import dk.garsavio.db.Relations;
import dk.garsavio.db.Todos;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.Utils;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Icon;
import dk.garsavio.model.Relocator;
import dk.garsavio.model.Todo;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Vis opgave.
 * -- Brug xxxonCreateDialog for at få en dialog frem.
 */
public class OpgaveFrag extends BasisFragment implements View.OnClickListener {
    /**
     * Values 0 and 1 are used only as dialog ids for xxxonCreateDialog. LUK_OPGAVE_SPM (4) is both
     * a dialog id and an activity request code. SKIFT_STATUS (5) and TAG_BILLEDE (3) are request
     * codes, and they are all distinct so onActivityResult can tell the results apart.
     */
    private static final int TJEK_IND_LANGT_VÆK = 0;
    private static final int LUK_OPGAVE_DER_ER_UNDEROPGAVER = 1;
    private static final int LUK_OPGAVE_SPM = 4;
    private static final int SKIFT_STATUS = 5;
    /**
     * Cursor on this task's row. It is opened in onCreateView, replaced by updateStatus and closed
     * in onDestroyView, and the data() calls read its columns.
     */
    private Cursor c = null;
    private int todoId;
    private int customerId;
    private boolean isCheckedInHer;
    /**
     * Stays null when the latitude text is one character or shorter; the distance check at
     * check-in is then skipped.
     */
    private Location kundeOpgLocation = null;
    private String opgavetitel;
    /**
     * Non-null only when coordinates exist and URL encoding succeeded. It decides whether the map
     * menu item is shown and whether the address becomes a link.
     */
    private String googleMapsUrl;

    private boolean isclosed;
    private int alertradius;
    /**
     * Comma-separated titles of open subtasks, appended to by opdaterUnderopgaverLl. When it is
     * non-empty, closing first shows a warning that lists them.
     */
    private String lukUnderopgaverAdvarselListe = "";

    /**
     * Maps closing-state id to title. Insertion order is kept so that a row position in the picker
     * dialog can be turned back into its id. It is built lazily, only once.
     */
    private LinkedHashMap<String, String> todoStatesTitelTilId;
    /**
     * Id of the questionnaire to fill in before closing; "0" means none.
     */
    private String qfonclose;
    private Relocator relocator;
    private Button BtSkiftPosition, BtTaskplaning;
    public static final int TAG_BILLEDE = 3;
    /**
     * JSON text of the close-questionnaire answers. It is saved in the instance state so that
     * lukOpgave3 can still attach it if the fragment is recreated while the questionnaire screen
     * is open.
     */
    private String lukOpgaveAnswers = null;
    private LinearLayout positionContainer;
    private TextView positionBeskrivelse;
    /**
     * ORM view of the same row, used only for its icons.
     */
    private Todo todo = null;
    private RuntimeExceptionDao<Todo, Integer> todoDao = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the answers are saved; everything else is rebuilt from the database in
        // onCreateView.
        outState.putString("lukOpgaveAnswers", lukOpgaveAnswers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.opgave_frag, inflater, container);
        todoDao = getServerDbHelper().getTodoRtDao();
        positionContainer = (LinearLayout) findViewById(R.id.containerPosition);
        positionContainer.setVisibility(View.GONE);
        positionBeskrivelse = (TextView) findViewById(R.id.TvPositionBeskrivelse);



        if (savedInstanceState != null) {
            // Restored before anything in the close chain can read it.
            lukOpgaveAnswers = savedInstanceState.getString("lukOpgaveAnswers");
        }

        // A missing argument gives id 0, which normally finds no row and ends the screen below.
        todoId = getArguments().getInt("_id", 0);
        c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + todoId + "'", null);
        if (!c.moveToFirst()) {
            // With no row, the activity is finished and the bare root view is returned, so no
            // listeners or buttons are wired.
            getActivity().finish();
            return rod;
        }

        todo = todoDao.queryForId(todoId);
        // Integer.parseInt throws NumberFormatException if the column is not a plain integer, and
        // that exception leaves onCreateView.
        alertradius = Integer.parseInt(data(c, Todos.alertradius.col()));
        // The title is kept in opgavetitel because the far-away dialog and the check-in call use
        // it.
        aq.id(R.id.titel).text(opgavetitel = data(c, Todos.title.col()));
        overstregHvisLukket(aq.getTextView(), data(c, Todos.isclosed));

        // Only the exact text "1" counts as closed.
        isclosed = "1".equals(data(c, Todos.isclosed.col()));

        qfonclose = data(c, Todos.qfonclose.col());

        vis(c, R.id.beskrivelse, Todos.description);

        String customer_name = data(c, Todos.customertext);
        // Empty customer text hides the name. A name with customerId of 0 or less stays visible as
        // plain, unclickable text.
        if (customer_name.length() == 0) {
            aq.id(R.id.virksomhedsnavn).gone();
        } else {
            customerId = c.getInt(c.getColumnIndex(Todos.customerid.col()));
            if (customerId > 0) {
                // The whole name is underlined, from 0 to its length, and coloured as a link; a
                // click opens VirksomhedAkt through onClick.
                SpannableString content = new SpannableString(customer_name);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                aq.id(R.id.virksomhedsnavn).clicked(this).text(content).textColor(LINKFARVE);
            }
        }

        // Vis adressen
        String adr = data(c, Todos.address);
        TextView tv = aq.id(R.id.address).text(adr).getTextView();
        vis(c, R.id.address2, Todos.address2);
        vis(c, R.id.zip, Todos.zip);
        vis(c, R.id.city, Todos.city);
        vis(c, R.id.country, Todos.country);

        final ViewGroup kol1 = (ViewGroup) findViewById(R.id.kolonne1),
                kol2 = (ViewGroup) findViewById(R.id.kolonne2);
        // kol1 gets the state, work area, temperature, priority, created and changed time. kol2
        // gets the number, user, estimate, time used, start date and deadline. updateStatus relies
        // on the state row being the first one added to kol1.
        tilføjOverskriftOgData(kol1, c, Todos.statetext);

        // Vis markedsområde
        try {
            // The work area id is looked up by a linear search of the cached GetWorkareas reply,
            // and the first match wins. No match still adds the row with an empty value. Any
            // failure, such as a missing reply or bad JSON, is reported and the row is skipped.
            String kolonnenavn = Todos.workareaid.col();
            String overskrift = findKolonneoverskrift(kolonnenavn);
            String dataid = data(c, kolonnenavn);
            String data = "";

            JSONArray workareasjson = App.senesteKonfkommandosvar.get(Commands.GetWorkareas).optJSONArray("workareas");
            if (workareasjson != null) {
                for (int i = 0; i < workareasjson.length(); i++) {
                    JSONObject waj = workareasjson.getJSONObject(i);
                    if (dataid.equals(waj.getString("id"))) {
                        data = waj.getString("title");
                        break;
                    }
                }
            }
            tilføjOverskriftOgData(kol1, overskrift, data);
        } catch (Exception e) {
            Log.rapporterFejl(e);
        }

        tilføjOverskriftOgData(kol1, c, Todos.temperature);
        tilføjOverskriftOgData(kol1, c, Todos.priority);
        tilføjOverskriftOgData(kol1, findKolonneoverskrift(Todos.createtime.col()), brugerdato(data(c, Todos.createdate)) + " " + brugertid(data(c, Todos.createtime)));
        tilføjOverskriftOgData(kol1, findKolonneoverskrift(Todos.changetime.col()), brugerdato(data(c, Todos.changedate)) + " " + brugertid(data(c, Todos.changetime)));

        tilføjOverskriftOgData(kol2, ths.getString(R.string.opg__nr_), data(c, Todos.number));
        tilføjOverskriftOgData(kol2, c, Todos.usertext);
        // Estimate and time used are stored in minutes and turned into milliseconds for the
        // formatter; for example, 90 becomes 90*60*1000 = 5,400,000 ms.
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Todos.estimate.col()), MessageUtils.brugerTidsforskelFormat(Integer.parseInt(data(c, Todos.estimate)) * 60 * 1000));
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Todos.timeusage.col()), MessageUtils.brugerTidsforskelFormat(Integer.parseInt(data(c, Todos.timeusage)) * 60 * 1000));
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Todos.startdate.col()), brugerdato(data(c, Todos.startdate.col())));
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Todos.deadline.col()), brugerdato(data(c, Todos.deadline.col())));

        // Development builds also show the raw subtodos and qfonclose columns.
        if (App.udvikling) tilføjOverskriftOgData(kol1, c, Todos.subtodos);
        if (App.udvikling) tilføjOverskriftOgData(kol1, c, Todos.qfonclose);

        aq.id(R.id.checkInd).clicked(this);
        aq.id(R.id.checkUd).clicked(this);
        aq.id(R.id.udfyldSkema).clicked(this);
        aq.id(R.id.skiftStatus).clicked(this);

        BtSkiftPosition = (Button) findViewById(R.id.BtSkiftPosition);
        BtTaskplaning = (Button) findViewById(R.id.BtTaskPlanning);
        if (App.harFeature("TodoPlan"))
            BtTaskplaning.setVisibility(View.VISIBLE);
        else
            BtTaskplaning.setVisibility(View.GONE);

        // knapper
        aq.id(BtSkiftPosition).clicked(this);
        aq.id(BtTaskplaning).clicked(this);
        aq.id(R.id.lukOpgave).clicked(this);

        // Skjul "Luk opgave" hvis opgaven ikke må lukkes.
        if ("0".equals(data(c, Todos.canclose))) aq.gone();

        String latstr = data(c, Todos.latitude);
        if (latstr.length() > 1) {
            String lonstr = data(c, Todos.longitude);
            kundeOpgLocation = VirksomhedFrag.lavLocation(lonstr, latstr);

            try {
                googleMapsUrl = "http://maps.google.com/maps?q=" + URLEncoder.encode(data(c, Todos.title),"UTF-8") + "@" + latstr + '+' + lonstr + "&mrt=yp";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (googleMapsUrl != null && adr.length() > 0) {
            Log.d("Linkify.addLinks(" + googleMapsUrl);
            tv.setLinkTextColor(LINKFARVE);
            // The pattern ".*" matches the whole address, and Linkify puts the given prefix before
            // the matched text. The resulting link is therefore the maps URL followed by "&xxx="
            // and the address itself.
            Linkify.addLinks(tv, Pattern.compile(".*"), googleMapsUrl + "&xxx=");
        }

        // The fragment registers here and unregisters in onDestroyView. commandCompleted(null)
        // must run before opdaterTjekpunkter and the relocator block, because both read
        // isCheckedInHer.
        Commands.GetCheckIn.listeners.add(this);
        Commands.GetPendingQuestionRequests.listeners.add(this);
        commandCompleted(null);
        opdaterSpørgeskemaer();
        opdaterIkoner();
        opdaterUnderopgaverLl();
        opdaterTjekpunkter();

        LocationUtils.tjekFriskStedbestemmelse();

        // This must follow the setup of googleMapsUrl and isclosed, which onCreateOptionsMenu
        // reads.
        setHasOptionsMenu(true);

        relocator = new Relocator("Todo", todoId, alertradius);

        // The position controls appear only when the user is checked in here and relocation is
        // allowed. There are three cases: no stored position shows "not given", out of range shows
        // "wrong position", and otherwise the description stays hidden.
        if (isCheckedInHer && relocator.canRelocate()) {
            BtSkiftPosition.setVisibility(View.VISIBLE);
            if (!relocator.hasPosition()) {
                positionContainer.setVisibility(View.VISIBLE);
                positionBeskrivelse.setText(R.string.PositionnIkkeAngivet);
            } else if (relocator.isOutOfRange()) {
                positionContainer.setVisibility(View.VISIBLE);
                positionBeskrivelse.setText(R.string.forkertPosition);
            } else {
                positionContainer.setVisibility(View.GONE);
            }
        }

        return rod;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops later command completions from touching views that are gone. The
        // field cursor is closed last.
        Commands.GetCheckIn.listeners.remove(this);
        Commands.GetPendingQuestionRequests.listeners.remove(this);
        c.close();
    }

    @Override
    public void commandCompleted(CommandQueue.Element e) {
        boolean isCheckedIn = Checkin.isCheckedIn();
        JSONObject ci = Checkin.getCheckIn();
        isCheckedIn &= Checkin.OBJEKTTYPE_Todo.equals(ci.optString(Checkin.KEY_objecttype));
        isCheckedInHer = this.todoId == ci.optInt(Checkin.KEY_objectid) & isCheckedIn;

        aq.id(R.id.checkInd).getButton().setVisibility((!isCheckedInHer && !isclosed) ? View.VISIBLE : View.GONE);
        aq.id(R.id.checkUd).getButton().setVisibility(isCheckedInHer ? View.VISIBLE : View.GONE);
        aq.id(R.id.udfyldSkema).getButton().setVisibility(View.VISIBLE);
        aq.id(R.id.skiftStatus).getButton().setVisibility(isTodoChangeState() ? View.VISIBLE : View.GONE);

        // Opdater kun spørgeskemaer hvis det modtagne kommando indikerer at dette er nødvendigt.
        if (e != null && e.cmd == Commands.GetPendingQuestionRequests)
            opdaterSpørgeskemaer();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Any exception is reported rather than thrown back
        // to the view.
        try {
            if (v.getId() == R.id.BtTaskPlanning) {
                if (App.harFeature("TodoPlan")) {
                    Intent intent = new Intent(getActivity(), OpgaveplanningAkt.class);
                    intent.putExtra("_id", todoId);
                    startActivity(intent);
                }
            }
            // skift status
            else if (v.getId() == R.id.skiftStatus) {
                if (isTodoChangeState()) {
                    Intent intent = new Intent(getActivity(), OpgaveStatusListeAkt.class);
                    intent.putExtra("_id", todoId);
                    startActivityForResult(intent, SKIFT_STATUS);
                }
            }
            // udfyld skema
            else if (v.getId() == R.id.udfyldSkema) {
                Intent intent = new Intent(getActivity(), SpoergerskemaAkt.class);
                intent.putExtra("deliveron", "todo");
                intent.putExtra("deliverId", todoId);
                startActivity(intent);
            } else if (v.getId() == R.id.virksomhedsnavn) {
                startActivity(new Intent(getActivity(), VirksomhedAkt.class)
                        .putExtra("_id", customerId)
                        .putExtra(Relations.customerid.col(), customerId));
            } else if (v.getId() == R.id.checkInd) {
                if (Checkin.isCheckedIn()) {
                    // A check-in anywhere else blocks a new one, and the user is asked to check
                    // out first.
                    BasisAktivitet.visDialogDu_er_allerede_tjekket_ind__tjek_ud_nu(getActivity());
                } else {
                    Location l = LocationUtils.getLastBestLocation();
                    // A latitude of exactly 0 is treated as an unknown position. The user only
                    // gets a toast, and check-in still goes on.
                    if (l.getLatitude() == 0)
                        Toast.makeText(getActivity(), R.string.ukendt_placering___, Toast.LENGTH_SHORT).show();
                    if (kundeOpgLocation != null) {
                        // distanceTo gives metres, truncated to int here. Beyond MAX_DISTANCE the
                        // confirm dialog is shown and the method returns, so check-in then happens
                        // only from that dialog's OK.
                        int dist = (int) kundeOpgLocation.distanceTo(l);
                        Log.d("dist " + dist);
                        if (dist > CheckinVirksomhedOpgaveAkt.MAX_DISTANCE) {
                            xxxonCreateDialog(TJEK_IND_LANGT_VÆK).show();
                            return;
                        }
                    }

                    Checkin.doCheckIn(Checkin.OBJEKTTYPE_Todo, todoId, l, opgavetitel, alertradius);
                    // After a check-in, the user is taken up to the home screen.
                    NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HjemAkt.class));
                }
            } else if (v.getId() == R.id.checkUd) {
                startActivity(new Intent(getActivity(), CheckudAkt.class));
                getActivity().finish();
            } else if (v.getId() == R.id.lukOpgave) {
                Log.d("lukUnderopgaverAdvarselListe = " + lukUnderopgaverAdvarselListe);
                // Open subtasks first raise a warning. Its OK button runs the same
                // lukOpgave1spørgeskema as the direct path.
                if (lukUnderopgaverAdvarselListe.length() > 0) {
                    xxxonCreateDialog(LUK_OPGAVE_DER_ER_UNDEROPGAVER).show();
                } else {
                    lukOpgave1spørgeskema();
                }
            } else if (v.getId() == R.id.BtSkiftPosition) {
                // After relocation the warning area is hidden, but the button stays visible.
                relocator.relocate();
                positionContainer.setVisibility(View.GONE);
            } else {
                Log.rapporterFejl("" + v);
            }
        } catch (Exception ex) {
            Log.rapporterFejl(ex);
        }
    }

    /**
     * Opret den øverste menu på grundlag af /res/menu/...
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.opgave_menu, menu);
        menu.findItem(R.id.kort).setVisible(googleMapsUrl != null);
        if (isclosed || !App.harFeature("TodoPhoto")) menu.findItem(R.id.foto).setVisible(false);
        menu.findItem(R.id.rediger).setVisible(App.harFeature("TodoEdit"));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Kaldt når der trykkes på øverste menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else goes to the superclass.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.rediger:
                Intent intent = new Intent(getActivity(), OpgaveNyRedigerAkt.class);
                intent.putExtra("_id", todoId);
                startActivity(intent);
                // This screen finishes so that the edit screen replaces it rather than stacking on
                // top.
                getActivity().finish();
                break;
            case R.id.kort:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUrl)));
                break;
            case R.id.foto:
                startActivityForResult(new Intent(getActivity(), TagBilledeOgTegnAkt.class), TAG_BILLEDE);
                break;
            case R.id.soundRecord:
                startActivity(new Intent(getActivity(), VisFragmentAkt.class).putExtra("klasse", SoundRecorderListeFrag.class.getName()).putExtra("_id", todoId));
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;

        }
        return retval;
    }

    /**
     * Håndterer resultater fra foto, spørgeskema ved lukning og statusskift.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled. A cancelled close questionnaire therefore ends the close
        // chain without showing the state picker.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == TAG_BILLEDE) {
                boolean hasTags = intent.getBooleanExtra("hasTags", false);
                // The picture title comes from preferences, with a fixed default.
                String title = App.prefs.getString("imageTitle", "Uploaded by Garsavio Mobile");
                sendBilledeForOpgave(todoId, title, hasTags);
            } else if (requestCode == LUK_OPGAVE_SPM) {
                // The answers are stored in the field, which is also saved in the instance state,
                // before the state picker opens.
                lukOpgaveAnswers = intent.getExtras().getString("answers");
                lukOpgave2();
            } else if (requestCode == SKIFT_STATUS) {
                updateStatus();
            } else {
                Log.rapporterFejl(new IllegalArgumentException("requestCode var " + requestCode));
            }
        }
    }

    /**
     * The picture is expected in billede.jpg in the app files directory. It is renamed to a
     * second-precision timestamp name, recorded in the images table with the task id, and the
     * background service is then told to send pending commands and images.
     */
    static void sendBilledeForOpgave(int todoId, String titel, boolean hasTag) throws SQLException {
        // rename billede.jpg med dato + tid
        File file = new File(App.ctx.getFilesDir(), "billede.jpg");
        String newfilename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String newFileNameAbsolute = App.ctx.getFilesDir() + "/" + newfilename + ".jpg";
        File newfile = new File(newFileNameAbsolute);
        // If the rename fails, the picture stays in billede.jpg, and no database row or upload is
        // made.
        boolean succes = file.renameTo(newfile);
        if (succes) {
            ImagesDbAdapter ida = new ImagesDbAdapter();
            ida.open();
            ida.add(newFileNameAbsolute, titel, todoId, hasTag);
            ida.close();
            Intent i = new Intent(App.ctx, MbIntentService.class);
            i.putExtra("dk.garsavio.command", "EVENT_sendAlleKommandoerOgBilleder");
            App.ctx.startService(i);
        } else {
            App.kortToast("Picture not saved");
        }
    }

    /**
     * The icon strip is hidden and cleared first, and shown only when the task has icon ids. Each
     * icon's bytes are decoded into a bitmap drawn under its title at 80% size; for example,
     * 100x50 gives bounds 80x40. Bytes that cannot be decoded still add an empty TextView.
     */
    private void opdaterIkoner() {

        try {
            LinearLayout ikonerLl = (LinearLayout) aq.id(R.id.ikonerLl).getView();
            ikonerLl.setVisibility(View.GONE);
            ikonerLl.removeAllViews();

            if (todo.getIconsIds() != null && !todo.getIconsIds().isEmpty()) {
                ikonerLl.setVisibility(View.VISIBLE);

                for (Icon icon : todo.getIcons()) {
                    Bitmap ikon = BitmapFactory.decodeByteArray(icon.getImageBytes(), 0, icon.getImageBytes().length);
                    String titel = icon.getTitle();

                    TextView tv = new TextView(getActivity());
                    if (ikon != null) {
                        Drawable d = new BitmapDrawable(getResources(), ikon);
                        d.setBounds(0, 0, (int) (ikon.getWidth() * .8), (int) (ikon.getHeight() * .8));
                        tv.setCompoundDrawables(null, null, null, d);
                        tv.setText(titel);
                    }
                    ikonerLl.addView(tv);
                    // Layout params are read only after addView, because a view gets its
                    // LinearLayout params when it is added.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    int dp = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                    params.setMargins(0, 0, dp, 0);
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setLayoutParams(params);


                }
            }
        } catch (Exception ex) {
            Log.rapporterFejl(ex);
        }
    }

    /**
     * Checkpoints appear only while checked in on this task. The checkpoints column holds
     * comma-separated ids, each matched against the cached GetCheckpoints list.
     */
    private void opdaterTjekpunkter() {
        final LinearLayout ll = (LinearLayout) aq.id(R.id.checkpunkterLl).getView();
        ll.setVisibility(View.GONE);

        if (!isCheckedInHer) return;

        try {
            String[] tjekpunkter = data(c, Todos.checkpoints).split(",");
            // "".split(",") yields one empty string, so the second test catches an empty column.
            if (tjekpunkter.length == 0 || tjekpunkter[0].length() == 0) return;

            ll.setVisibility(View.VISIBLE);
            // The first child is the heading. It is kept aside, the list is cleared, and the
            // heading is added back before the boxes are rebuilt.
            final View overskrift = ll.getChildAt(0);
            ll.removeAllViews();
            ll.addView(overskrift);
            final JSONArray jsonarray = App.senesteKonfkommandosvar.get(Commands.GetCheckpoints).getJSONArray("checkpoints");
            for (final String tpId : tjekpunkter) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject o = jsonarray.getJSONObject(i);
                    // Ids with no match in the config are skipped. Each box's state is read from
                    // Checkin and written back on every click.
                    if (tpId.equals(o.getString("id"))) {
                        final CheckBox cb = new CheckBox(getActivity());
                        cb.setText(o.getString("title"));
                        cb.setChecked(Checkin.erCheckpunktAfkrydset(tpId));
                        cb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Checkin.sætCheckpunktAfkrydset(tpId, cb.isChecked());
                            }
                        });

                        ll.addView(cb);
                        final ViewGroup.LayoutParams params = cb.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        cb.setLayoutParams(params);
                    }
                }
            }
        } catch (Exception ex) {
            Log.rapporterFejl(ex);
        }
    }

    /**
     * Lists the pending questionnaires linked to this task. It runs at creation and whenever
     * GetPendingQuestionRequests completes.
     */
    private void opdaterSpørgeskemaer() {
        try {
            LinearLayout ll = (LinearLayout) aq.id(R.id.spørgeskemaerLl).getView();
            ll.setVisibility(View.GONE);
            // The heading is saved before removeAllViews and added back only when there is at
            // least one questionnaire.
            final View overskrift = ll.getChildAt(0);
            ll.removeAllViews();
            ArrayList<JSONObject> questionrequests = CheckudAkt.findUdeståendeTilknyttedeSpørgeskemaer(String.valueOf(todoId), Checkin.OBJEKTTYPE_Todo);
            if (questionrequests.size() > 0) {
                ll.setVisibility(View.VISIBLE);
                ll.addView(overskrift);
                for (final JSONObject questionrequest : questionrequests) {
                    try {
                        if (App.udvikling) Log.d("questionrequest=" + questionrequest);
                        JSONObject ss = SpoergerskemaFrag.findSpørgeskemaSomHTML(questionrequest);
                        if (App.udvikling) Log.d("  => at ss=" + ss);
                        Button b = (Button) getLayoutInflater(null).inflate(R.layout.spoergeskema_knap, null);
                        b.setText(ss.getString("title"));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(getActivity(), VisFragmentAkt.class)
                                        .putExtra("klasse", SpoergerskemaFrag.class.getName())
                                        .putExtra("questionrequest", questionrequest.toString())
                                );
                            }
                        });
                        ll.addView(b);
                        b.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } catch (Exception ex) {
                        Log.rapporterFejl(ex);
                    }
                }
                // Closing is hidden while any questionnaire is pending. Otherwise it is shown
                // again, unless canclose is "0".
                aq.id(R.id.lukOpgave).gone();
            } else {
                aq.id(R.id.lukOpgave).visible();
                // Skjul "Luk opgave" hvis opgaven ikke må lukkes.
                if ("0".equals(data(c, Todos.canclose))) aq.gone();
            }
        } catch (Exception ex) {
            Log.rapporterFejl(ex);
        }
    }

    /**
     * Husk lukkede statetitler
     */
    private void opretTodoStatesTitelTilId() {
        // Once built, the map is reused. A missing states array leaves it empty, so the picker
        // then lists nothing.
        if (todoStatesTitelTilId != null) return;
        todoStatesTitelTilId = new LinkedHashMap<String, String>();
        JSONArray statesjson = App.senesteKonfkommandosvar.get(Commands.GetTodoStates).optJSONArray("states");
        if (statesjson == null) return;
        try {
            for (int i = 0; i < statesjson.length(); i++) {
                JSONObject st = statesjson.getJSONObject(i);
                // Only states whose isclosestate is "1" are kept, with the id as key and the title
                // as value. An exception part way through keeps the entries added so far.
                if (st.getString("isclosestate").equals("1"))
                    todoStatesTitelTilId.put(st.getString("id"), st.getString("title"));
            }
        } catch (Exception e) {
            Log.rapporterFejl(e);
        }
    }


    private void lukOpgave1spørgeskema() {
        // Any value other than "0" opens that questionnaire for a result, and the chain continues
        // in onActivityResult under LUK_OPGAVE_SPM. "0" goes straight to the state picker.
        if (!"0".equals(qfonclose))
            startActivityForResult(new Intent(getActivity(), VisFragmentAkt.class)
                            .putExtra("klasse", SpoergerskemaFrag.class.getName())
                            .putExtra("qfid", qfonclose),
                    LUK_OPGAVE_SPM
            );
        else lukOpgave2();
    }

    private void lukOpgave2() {
        xxxonCreateDialog(LUK_OPGAVE_SPM).show();
    }

    private void lukOpgave3(String valgtLukkeId) {
        try {
            JSONObject o = new JSONObject()
                    .put("todoid", todoId)
                    .put("stateid", valgtLukkeId);
            if (lukOpgaveAnswers != null) {
                JSONObject answer = new JSONObject();
                answer.put("answers", new JSONObject(lukOpgaveAnswers));
                answer.put("qfid", qfonclose);

                o.put("answer", answer);
            }

            // After the command is queued, the screen finishes and the local row is marked closed.
            Commands.queue.send(Commands.CloseTodoByID, o);
            getActivity().finish();
            App.db.execSQL("UPDATE todos SET isclosed='1' WHERE todos._id = '" + todoId + "'");
            isclosed = true;
        } catch (JSONException ex) {
            App.rapporterOgvisFejl(ex);
        }
    }


    /**
     * Builds the dialog for one of three ids; any other id gives an empty dialog.
     */
    public Dialog xxxonCreateDialog(int id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (id == TJEK_IND_LANGT_VÆK) {
            Location l = LocationUtils.getLastBestLocation();
            int dist = (int) kundeOpgLocation.distanceTo(l);
            // Metres are divided by 1000.0 before formatting; for example, 12345 m becomes 12.345
            // before App.nf formats it and " km" is appended.
            String distanceString = App.nf.format(dist / 1000.0) + " km";
            dialog.setMessage(getString(R.string.du_er__fra___er_du_sikker_, distanceString, opgavetitel));
            dialog.setNegativeButton(R.string.annullér, null);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        // hent positionen igen, da den kan være blevet opdateret mens dialogen var åben
                        Location l = LocationUtils.getLastBestLocation();
                        Checkin.doCheckIn(Checkin.OBJEKTTYPE_Todo, todoId, l, opgavetitel, alertradius);

                        NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HjemAkt.class));
                    } catch (JSONException ex) {
                        Log.rapporterFejl(ex);
                    }
                }
            });
        } else if (id == LUK_OPGAVE_SPM) {
            try {
                opretTodoStatesTitelTilId();
                ArrayAdapter adapter =
                        new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1,
                                android.R.id.text1,
                                new ArrayList<String>(todoStatesTitelTilId.values()));
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

                dialog.setTitle(R.string.luk_opgave);
                dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Keys and values of a LinkedHashMap iterate in the same order, so picker
                        // row i maps to key i. For example, {7:"Done", 9:"Cancelled"} with the
                        // second row tapped gives "9".
                        String valgtLukkeId = new ArrayList<String>(todoStatesTitelTilId.keySet()).get(i);
                        lukOpgave3(valgtLukkeId);
                    }
                });
                return dialog.create();
            } catch (Exception ex) {
                // After the error is shown, control falls through to return a dialog built without
                // an adapter.
                App.rapporterOgvisFejl(ex);
            }
        } else if (id == LUK_OPGAVE_DER_ER_UNDEROPGAVER) {
            dialog.setMessage(getString(R.string.ved_at_lukke_denne_opgave_lukker_du_også_underopgaver, lukUnderopgaverAdvarselListe));
            dialog.setNegativeButton(R.string.annullér, null);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    lukOpgave1spørgeskema();
                }
            });
        }
        return dialog.create();
    }

    /**
     * The subtodos column holds comma-separated task ids; empty text or "[]" means no subtasks.
     * Each id gets a button that opens that task.
     */
    private void opdaterUnderopgaverLl() {
        try {
            LinearLayout underopgaverLl = (LinearLayout) aq.id(R.id.underopgaverLl).getView();
            underopgaverLl.removeAllViews();
            String subtodos = data(c, Todos.subtodos.col());
            if (subtodos.length() == 0 || subtodos.equals("[]")) {
                underopgaverLl.setVisibility(View.GONE);
                return;
            }
            underopgaverLl.setVisibility(View.VISIBLE);

            TextView ovs = new TextView(getActivity());
            ovs.setText(getResources().getString(R.string.underopgaver));
            underopgaverLl.addView(ovs);

            for (final String uoid : subtodos.split(",")) {
                Log.d("uoid='" + uoid + "'");
                Button b = (Button) getLayoutInflater(null).inflate(R.layout.spoergeskema_knap, null);
                b.setText(uoid);

                if (uoid.length() > 0) {
                    // find ud af om underopgaven er lukket
                    Cursor c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = ?", new String[]{uoid});
                    if (!c.moveToFirst()) {
                        Log.rapporterFejl(uoid + " for subtodos=" + subtodos + " fandtes ikke");
                        c.close();
                        continue;
                    }

                    String opgavetitel = data(c, Todos.title.col());
                    b.setText(opgavetitel);
                    String lukket = data(c, Todos.isclosed);
                    overstregHvisLukket(b, lukket);
                    // Only open subtasks join the warning. For example, an open "Paint" and a
                    // closed "Wash" give "Paint"; two open ones give "Paint, Wash".
                    if (!"1".equals(lukket)) {
                        if (lukUnderopgaverAdvarselListe.length() > 0)
                            lukUnderopgaverAdvarselListe += ", ";
                        lukUnderopgaverAdvarselListe += opgavetitel;
                    }

                    c.close();
                }

                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), OpgaveAkt.class).putExtra("_id", Integer.parseInt(uoid)));
                    }
                });
                underopgaverLl.addView(b);
                b.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } catch (Exception ex) {
            Log.rapporterFejl(ex);
        }
    }


    /**
     * Reloads the row after a status change and updates only the state text.
     */
    private void updateStatus() {
        // The old cursor is closed and replaced; onDestroyView closes the last one.
        c.close();
        c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + todoId + "'", null);
        if (c.moveToFirst()) {
            // findViewById returns the first "tekst" view inside kol1, which is the state row
            // added first in onCreateView.
            TextView teksttv = (TextView) findViewById(R.id.kolonne1).findViewById(R.id.tekst);
            teksttv.setText(data(c, Todos.statetext.col()));

        }
    }

    private boolean isTodoChangeState() {
        try {
            if (Utils.jsonArrayTilHashSet(App.senesteKonfkommandosvar.get(Commands.GetMobileAppSettings).getJSONArray("functions")).contains("TodoChangeState")) {
                return true;
            }
        } catch (JSONException e) {
            Log.rapporterFejl(e);
        }
        return false;
    }
}
