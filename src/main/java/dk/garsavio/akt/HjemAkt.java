/*
 * Builds the home screen as a grid of function tiles and keeps it in step with the server
 * configuration, the check-in state and pending QR-code messages. A fixed array of feature tiles,
 * tiles built in onCreate (personal documents and custom app links from the last GetCustomAppLinks
 * reply) and configuration tiles are merged into enabledFunctions by commandCompleted, and
 * FunctionEntryAdapter draws that list. commandCompleted runs once at the end of onCreate and
 * again whenever one of the four commands this activity listens to finishes; onDestroy removes
 * those listeners. Clicking a tile runs its Runnable, and a scan result comes back through
 * onActivityResult, where it is either handled locally or queued for the server.
 */
package dk.garsavio.akt;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.zxing.client.android.CaptureActivity;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.akt.tools.UdstyrlisteAkt;
import dk.garsavio.akt.tools.UdstyrslisteFrag;
import dk.garsavio.diverse.AppTest;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.diverse.OmDialog;
import dk.garsavio.diverse.Settings;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.CustomAppLinks;
import dk.garsavio.model.Icon;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class HjemAkt extends BasisAktivitet implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Marker values for FunctionEntry.feature: ALTID shows a tile always, HVIS_UDVIKLING only
     * while App.udvikling is set, and HVIS_AUTH only when the stored is_authenticated flag is
     * true. commandCompleted compares them with ==, so a tile matches only when it was built with
     * these constants themselves.
     */
    public final static String ALTID = "altid";
    public final static String HVIS_UDVIKLING = "hvis_udv";
    public final static String HVIS_AUTH = "hvis_auth";

    /**
     * Tiles currently shown, in display order. The list is cleared and rebuilt on every
     * commandCompleted, and the adapter and both click handlers index it by grid position, so
     * those positions stay valid only until the next rebuild.
     */
    private final ArrayList<FunctionEntry> enabledFunctions = new ArrayList<>();
    private View containerChecketInd;
    private FunctionEntryAdapter enabledFunctionsAdapter;
    /**
     * Static, so it outlives any one activity instance: once autoLoginforTesting sets it, later
     * calls do nothing for the rest of the process.
     */
    private static boolean isLogin = false;

    /**
     * Filled in onCreate from the GetCustomAppLinks reply; each entry becomes one tile in
     * dynamicfunktions.
     */
    private List<CustomAppLinks> customAppLinksList = new ArrayList<>();

    /**
     * Tiles built in onCreate. commandCompleted adds them all without checking their feature,
     * between the filtered feature tiles and the configuration tiles.
     */
    ArrayList<FunctionEntry> dynamicfunktions = new ArrayList<>();

    /**
     * Feature tiles in display order. A tile shows when its marker condition holds or
     * App.harFeature reports its feature as enabled. The boolean constructor argument marks tiles
     * that are greyed out and blocked while the database sync is still pending.
     */
    final FunctionEntry[] funktioner = new FunctionEntry[]{
            new FunctionEntry(R.drawable.home, R.string.opkaldslog, "CallLogging", new Runnable() {
                @Override
                public void run() {
                }
            }),

            new FunctionEntry(R.drawable.qr_code, R.string.skan_QR_kode, "QRLogging", new Runnable() {
                @Override
                public void run() {
                    // Opens the scanner in QR-only mode. onActivityResult treats every returned
                    // result as a scan and does not check the request code.
                    startActivityForResult(
                            new Intent(ths, CaptureActivity.class)
                                    .setAction("com.google.zxing.client.android.SCAN")
                                    .putExtra("SCAN_MODE", "QR_CODE_MODE")
                            , 0);
                }
            }),

            new FunctionEntry(R.drawable.home, R.string.check_ind, "CheckIn", true,
                    new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(ths, CheckinVirksomhedOpgaveAkt.class));
                        }
                    }),

            new FunctionEntry(android.R.drawable.sym_call_outgoing, R.string.mine_opkald,
                    Settings.FEATURE_Calls, new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(ths, MineOpkaldAkt.class));
                            // Opens the calls screen and at the same time sends a request for the
                            // user's pending calls.
                            Commands.queue.send(Commands.GetMyPendingCalls, new JSONObject());
                        }
                    }),

            new FunctionEntry(R.drawable.gui_prodplan, R.string.produktionsplan, "ProdplanView", new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, ProduktionsplanAkt.class));
                }
            }),

            new FunctionEntry(R.drawable.tidsregistrering, R.string.timeseddel, "Registration", new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, TimeseddelAkt.class));
                }
            }),

            new FunctionEntry(R.drawable.crm, R.string.virksomheder, "CustomersView",
                    true, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, VirksomhedslisteAkt.class));
                }
            }),

            new FunctionEntry(R.drawable.todo, R.string.opgaver, "TodoView",
                    true, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, OpgavelisteAkt.class));
                }
            }),

            new FunctionEntry(R.drawable.sales, R.string.varer,
                    "ProductView", true, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, VisFragmentAkt.class).putExtra("klasse", ProduktlisteFrag.class.getName()));
                }
            }),

            new FunctionEntry(R.drawable.sync, R.string.synkroniser, HVIS_AUTH, true, new Runnable() {
                @Override
                public void run() {
                    // The sync runs in MbIntentService; the extra selects the daily update event.
                    startService(new Intent(App.ctx, MbIntentService.class)
                        .putExtra("dk.garsavio.command", "EVENT_dagligOpdatering"));
                }
            }),

            new FunctionEntry(R.drawable.tools, R.string.udstyr, "Tools", new Runnable() {
                @Override
                public void run() {
                    Intent in = new Intent(ths, UdstyrlisteAkt.class);
                    in.putExtra(UdstyrlisteAkt.TOOL_LOAD, UdstyrlisteAkt.TOOL_AlleFrag);
                    startActivity(in);

                }
            }),

            new FunctionEntry(R.drawable.persons, R.string.personer, HVIS_AUTH, true,
                    new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(ths, VisFragmentAkt.class).putExtra("klasse", PersonlisteFrag.class.getName()));
                        }
                    }),

    };

    /**
     * Configuration tiles, always appended after all other tiles. The two development entries open
     * configuration with a preset code and clear App.udvikling.
     */
    final FunctionEntry[] configFunktioner = new FunctionEntry[]{
            new FunctionEntry(R.drawable.settings, R.string.konfigurer, ALTID, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, KonfigurerAkt.class));
                }
            }),
            new FunctionEntry(R.drawable.settings, "Konf test1@example", HVIS_UDVIKLING, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, KonfigurerAkt.class).putExtra("kode", "<CONFIG_CODE_1>"));
                    // With App.udvikling cleared, these development tiles disappear the next time
                    // commandCompleted rebuilds the list.
                    App.udvikling = false;
                }
            }),
            new FunctionEntry(R.drawable.settings, "Konf test2@example", HVIS_UDVIKLING, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, KonfigurerAkt.class).putExtra("kode", "<CONFIG_CODE_2>"));
                    App.udvikling = false;
                }
            }),
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hjem_akt);

        // Makes the checkud in panel clickable.
        aq.id(R.id.checkInDetaljer).clicked(this);
        // The details panel and the check-out button both go to onClick, which tells them apart by
        // view id.
        aq.id(R.id.checkud).clicked(this);

        // Its first visibility is set directly without animation, so the expand and collapse in
        // commandCompleted only run on a later change of check-in state.
        containerChecketInd = findViewById(R.id.containerChecketInd);


        // Kollaps eller udvid alt efter om der er checked ind.
        containerChecketInd.setVisibility(Checkin.isCheckedIn() ? View.VISIBLE : View.GONE);

        // Find grid.
        GridView gridview = (GridView) findViewById(R.id.gridview);

        // Sæt vores egen adapter på grid.
        enabledFunctionsAdapter = new FunctionEntryAdapter();
        // The adapter reads enabledFunctions directly, and that list stays empty until
        // commandCompleted runs at the end of onCreate.
        gridview.setAdapter(enabledFunctionsAdapter);

        // Denne aktivitet håndterer klik/tryk.
        gridview.setOnItemClickListener(this);
        gridview.setOnItemLongClickListener(this);

        // This is the home screen, so no Up arrow is shown.
        getActionBarSetDisplayHomeAsUpEnabledKompat(this, false);

        //get custom applinks
        JSONArray customAppLinks = App.senesteKonfkommandosvar.get(Commands.GetCustomAppLinks).optJSONArray("links");

        //tilfoejer personal dokumenter til hjemskaermen.
        if (App.harFeature("PersonalDocuments")) {
            // Uses ALTID, so this tile is always shown and also responds to the development
            // long-press toggle.
            FunctionEntry fe = new FunctionEntry(R.drawable.todo, R.string.dokumenter, ALTID, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ths, DocumentlisteAkt.class));
                }
            });
            dynamicfunktions.add(fe);
        }

        // Entries are parsed in order. The first entry that lacks url, title or icon stops the
        // loop: links parsed before it are kept, the rest are dropped, and the error is logged.
        if (customAppLinks != null) {
            try {
                for (int i = 0; i < customAppLinks.length(); i++) {
                    JSONObject jo = customAppLinks.getJSONObject(i);
                    String url = jo.getString("url");
                    String title = jo.getString("title");
                    int iconId = jo.getInt("icon");

                    customAppLinksList.add(new CustomAppLinks(url, title, iconId));
                }
            } catch (JSONException e) {
                Log.e("JSONException", e);
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }
        }

        // Each link gets HVIS_AUTH, but since dynamicfunktions are added unfiltered, the tile
        // shows whether or not the user is authenticated.
        for (final CustomAppLinks appLink : customAppLinksList) {
            FunctionEntry fe = new FunctionEntry(appLink.IconRef(), appLink.getTitle(), HVIS_AUTH, new Runnable() {
                // The URI is parsed once, when the tile is built. A click hands it to whatever app
                // handles ACTION_VIEW for it.
                Uri uri = Uri.parse(appLink.getUrl());

                @Override
                public void run() {
                    HjemAkt.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
            dynamicfunktions.add(fe);
        }

        // Vi vil gerne vide hvornår man klikker ind og ud.
        Commands.GetCheckIn.listeners.add(this);

        // Vi vil gerne vide hvornår indstillingerne bliver opdaterede.
        Commands.GetMobileAppSettings.listeners.add(this);

        Commands.ProcessQRCode.listeners.add(this);

        Commands.GetTodosByLastChange.listeners.add(this);

        // Passing null builds the grid and the check-in panel for the first time; commandCompleted
        // never reads its argument.
        commandCompleted(null);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same four registrations added in onCreate, so later command completions no
        // longer call back into this finished activity.
        Commands.GetCheckIn.listeners.remove(this);
        Commands.GetMobileAppSettings.listeners.remove(this);
        Commands.ProcessQRCode.listeners.remove(this);
        Commands.GetTodosByLastChange.listeners.remove(this);
    }


    // Funktionen kaldes efter at kommandoen er færdig på ny konfiguration.
    @Override
    public void commandCompleted(CommandQueue.Element e) {
        // Clear list of enabled functions.
        enabledFunctions.clear();
        // Er der forbindelse til serveren?
        final boolean is_auth = App.prefs.getBoolean("is_authenticated", false);

        // Run through all the functions and add them as applicable.
        for (FunctionEntry fe : funktioner)
            if (fe.feature == ALTID
                    || (fe.feature == HVIS_UDVIKLING && App.udvikling)
                    || (fe.feature == HVIS_AUTH && is_auth)
                    || App.harFeature(fe.feature))
                enabledFunctions.add(fe);

        //indsætter dynamiske funktioner/links
        for (FunctionEntry fe : dynamicfunktions)
            enabledFunctions.add(fe);



        // Tilføj konfigurationsknapperne.
        for (FunctionEntry fe : configFunktioner)
            if (fe.feature == ALTID
                    || (fe.feature == HVIS_UDVIKLING && App.udvikling)
                    || (fe.feature == HVIS_AUTH && is_auth)
                    || App.harFeature(fe.feature)
                    )
                enabledFunctions.add(fe);

        // Opdater adapteren.
        enabledFunctionsAdapter.notifyDataSetChanged();

        // The panel text is refreshed on every call while the user is checked in. Expand and
        // collapse run only when visibility disagrees with the state, so repeated calls do not
        // animate again.
        if (Checkin.isCheckedIn()) {
            // Only the readable field is shown; if it is missing, optString yields an empty string
            // and the label is cleared.
            JSONObject checkin = Checkin.getCheckIn();
            String readable = checkin.optString("readable");
            aq.id(R.id.textViewChecketIndBeskrivelse).text(readable);

            // Vis den aktuelle check-in hvis den ikke er synlig.
            if (containerChecketInd.getVisibility() != View.VISIBLE) {
                expand(containerChecketInd);
            }
        } else {
            // Skjul den aktuelle check-in hvis den er synlig.
            if (containerChecketInd.getVisibility() == View.VISIBLE) {
                collapse(containerChecketInd);
            }
        }

        // Vis en OK-dialog for hver QR-kode besked der mangler OK.
        for (final String besk : App.qrKodeBeskedderDerManglerOK) {
            // Each pending message gets at most one open dialog per instance:
            // viserLigeNuQrKodeBeskedder records those showing. Example: with two messages
            // pending, the first call opens two dialogs, and a GetCheckIn completion right after
            // skips both. A message stays in the global list until it is confirmed, so a new
            // instance, whose own list starts empty, shows it again.
            Log.d("App.qrKodeBeskedderDerManglerOK=" + App.qrKodeBeskedderDerManglerOK);
            // Vi vil kun starte kun en for hver besked.
            if (viserLigeNuQrKodeBeskedder.contains(besk))
                continue;
            viserLigeNuQrKodeBeskedder.add(besk);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("QR-kode");
            dialog.setMessage(besk);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Cancelling with back or by tapping outside counts as acknowledgement, the
                    // same as OK, and removes the message from both lists.
                    App.qrKodeBeskedderDerManglerOK.remove(besk);
                    viserLigeNuQrKodeBeskedder.remove(besk);
                }
            });
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    App.qrKodeBeskedderDerManglerOK.remove(besk);
                    viserLigeNuQrKodeBeskedder.remove(besk);
                }
            });
            // Every dialog is shown as soon as it is built, so several pending messages stack up
            // on screen at once.
            dialog.show();
        }

        // Vis brugernavn i title i udvikling.
        if (App.udvikling) {
            // In development mode the title shows the stored username, or a fixed placeholder text
            // if none is stored.
            setTitle("Bruger: " + App.prefs.getString("username", "(ikke logget ind)"));
        }
    }

    // Klasse for funktionerne vist på liste hjem.
    public static class FunctionEntry {
        public String description;
        public int icon;
        public String feature;                  // Bruges til filtrering.
        public Runnable run;                    // Kaldes på klik/tryk.
        /**
         * Set only by the Icon constructor; the adapter then decodes iconDb's bytes instead of
         * using the icon resource id.
         */
        boolean iconIsinDb = false;
        public Icon iconDb = null;
        boolean blokeretHvisDBUnderOpdatering;

        /**
         * Takes the text as given, as the custom link tiles do; blokeretHvisDBUnderOpdatering
         * stays false.
         */
        public FunctionEntry(int icon, String description, String feature, Runnable run) {
            this.description = description;
            this.icon = icon;
            this.run = run;
            this.feature = feature;
        }

        /**
         * icon stays 0 here, so the grid image comes only from decoding the Icon's bytes.
         */
        public FunctionEntry(Icon icon, String description, String feature, Runnable run) {
            this.description = description;
            this.iconDb = icon;
            this.run = run;
            this.feature = feature;
            this.iconIsinDb = true;
            this.iconDb = icon;
        }

        /**
         * The text is looked up through App.ctx when the entry is built, which for the arrays
         * happens as the activity's fields are initialised.
         */
        public FunctionEntry(int icon, int description, String feature, boolean blokeretHvisDBUnderOpdatering, Runnable run) {
            this(icon, App.ctx.getString(description), feature, run);
            this.blokeretHvisDBUnderOpdatering = blokeretHvisDBUnderOpdatering;
        }

        public FunctionEntry(int icon, int description, String feature, Runnable run) {
            this(icon, App.ctx.getString(description), feature, run);
        }
    }

    /**
     * Messages with a dialog currently open in this instance. It is an instance field, unlike
     * App.qrKodeBeskedderDerManglerOK, which is shared.
     */
    public ArrayList<String> viserLigeNuQrKodeBeskedder = new ArrayList<>();

    /**
     * Armed by a first long press on an ALTID tile. Any normal click disarms it, so the toggle
     * needs two long presses with no click between them.
     */
    boolean langtTrykUdvikling = false;

    // Klik. Kald handler funktion.
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        langtTrykUdvikling = false;
        try {
            // The grid position indexes the same list the adapter drew, so it matches the tapped
            // tile.
            FunctionEntry fe = enabledFunctions.get(position);
            if (MbIntentService.venter_på_getCustomersTodosProductsEtcByLastChange
                    && fe.blokeretHvisDBUnderOpdatering) {
                // Uses the same condition getView uses to grey the tile, so a greyed tile never
                // runs.
                App.kortToast(getString(R.string.venter_på_synkronisering_med_serveren));
            } else {
                fe.run.run();
            }
        } catch (Exception e) {
            // Any exception thrown by the tile's action is reported and shown to the user instead
            // of ending the activity.
            App.rapporterOgvisFejl(e);
        }
    }

    // Langt tryk på funktion/knap/gridelement. Skift udvikling tilstanden.
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Only ALTID tiles react: configuration and, when enabled, personal documents.
        FunctionEntry fe = enabledFunctions.get(position);

        if (fe.feature == ALTID) {
            if (!langtTrykUdvikling) {
                langtTrykUdvikling = true;
                App.kortToast("Tryk igen for at skifte til udvikling");
            } else {
                // langtTrykUdvikling is not reset afterwards, so every later long press on an
                // ALTID tile toggles at once until a normal click disarms it. The grid is rebuilt
                // so HVIS_UDVIKLING tiles appear or vanish, and the menu is rebuilt so the
                // settings item follows.
                App.udvikling = !App.udvikling;
                App.kortToast("Log.udvikling = " + App.udvikling);
                commandCompleted(null);
                // invalidateOptionsMenu exists only from API level 11; below that, the menu is
                // left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
            }
        }

        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }

    // Klik på check ud knappen eller på check-in panelet.
    @Override
    public void onClick(View v) {
        // Any other clicked view, whether the panel or the details button, opens the check-in
        // details.
        if (v.getId() == R.id.checkud) {
            startActivity(new Intent(ths, CheckudAkt.class));

        } else
            // Ellers hele panelet eller informationsknappen.
            Checkin.startSeDetaljerAktivitet(ths);
    }

    //Klaes når QR scannes
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any result other than RESULT_OK, including leaving the scanner with back, only shows a
        // toast.
        if (resultCode != RESULT_OK) {
            App.kortToast(R.string.ingen_QR_koder_blev_skannet);
        } else {
            try {
                // Can be null; the coordinates are then left out of the message.
                Location l = LocationUtils.getLastBestLocation();
                String contents = intent.getStringExtra("SCAN_RESULT");

                Log.d("2d-kode skannet: " + contents);
                // Checkin-koder for udstyr behandles som pickup-koder.
                contents = contents.replace("code=checkin%3Atools", "code=pickup%3Atools");
                // A check-in code scanned while checked in opens check-out and sends nothing. Tool
                // check-in codes never take this path, because the line above has already
                // rewritten them as pickup codes.
                if (contents.contains("code=checkin") && Checkin.isCheckedIn()) {
                    startActivity(new Intent(ths, CheckudAkt.class));
                } else {
                    if (contents.contains("code=pickup")) {
                        //pickupkode der er scannet
                        String[] dele = contents.split("%3A");
                        // Example: x?code=pickup%3Atools%3A17 splits into three parts, the second
                        // is tools and the id is 17. If 17 is in the tool list from the last
                        // GetMyTools reply, the tool list fragment opens to put it down and
                        // nothing is sent. Otherwise control falls through and the code is
                        // submitted.
                        if (dele.length == 3 && dele[1].equals("tools")) {
                            String id = dele[2];
                            JSONArray jsonliste = App.senesteKonfkommandosvar.get(Commands.GetMyTools).optJSONArray("tools");
                            if (jsonliste != null)
                                for (int i = 0; i < jsonliste.length(); i++) {
                                    if (id.equals(jsonliste.getJSONObject(i).optString("id"))) {
                                        Log.d("Vi har værktøjet, omstiller til sæt ned i udstyrsaktivitet");
                                        startActivity(
                                                new Intent(ths, VisFragmentAkt.class).
                                                        putExtra("klasse", UdstyrslisteFrag.class.getName())
                                                        .putExtra(UdstyrslisteFrag.P_sætNed, id)
                                        );


                                        return;
                                    }
                                }
                        }

                    }

                    //default er at indsende qr koden.
                    Date dateTime = new Date();
                    // Holds the coordinates when known, the date and time formatted by
                    // MessageUtils, and the scanned text after the rewrite above.
                    JSONObject message = new JSONObject();
                    if (l != null) {
                        message.put("longitude", l.getLongitude());
                        message.put("latitude", l.getLatitude());
                    }
                    message.put("date", MessageUtils.dateFormat.format(dateTime));
                    message.put("time", MessageUtils.timeFormat.format(dateTime));
                    message.put("qr", contents);

                    // ProcessQRCode is queued first, so for pickups the GetMyTools queued after it
                    // fetches the tool list after the server has handled the scan.
                    Commands.queue.enqueue(Commands.ProcessQRCode, message);

                    //Vi har scannet qr kode, hvor mit udstyr-listen evt har ændret sig.
                    if (contents.contains("code=pickup"))
                        Commands.queue.enqueue(Commands.GetMyTools);
                    // Sends everything queued, so the QR command, and the tool list request when
                    // there is one, go out now.
                    Commands.queue.flush();
                }
            } catch (Exception e) {
                // Any failure while handling the scan, parsing included, is logged and reported
                // without telling the user.
                Log.rapporterFejl(e);
            }
        }

    }


    public class FunctionEntryAdapter extends MinBaseAdapter {
        @Override
        public int getCount() {
            // Grid size follows enabledFunctions, so notifyDataSetChanged after a rebuild is
            // enough to redraw the tiles.
            return enabledFunctions.size();
        }

        // Show the function text and icon on the home screen.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call, so no image or enabled state carries over
            // from another position.
            View v = getLayoutInflater().inflate(R.layout.hjem_celle, null);
            FunctionEntry fe = enabledFunctions.get(position);
            ((TextView) v.findViewById(R.id.grid_entry_text)).setText(fe.description);
            // The text is disabled under the same sync-pending condition that makes onItemClick
            // refuse the tile.
            v.findViewById(R.id.grid_entry_text).setEnabled(!(MbIntentService.venter_på_getCustomersTodosProductsEtcByLastChange
                    && fe.blokeretHvisDBUnderOpdatering)
            );

            if (fe.iconIsinDb && fe.iconDb != null) {
                // If the bytes do not decode, the image view keeps whatever the layout sets.
                Bitmap ikon = BitmapFactory.decodeByteArray(fe.iconDb.getImageBytes(), 0, fe.iconDb.getImageBytes().length);
                if (ikon != null)
                    ((ImageView) v.findViewById(R.id.grid_entry_image))
                            .setImageBitmap(ikon);
            } else
                ((ImageView) v.findViewById(R.id.grid_entry_image)).setImageResource(fe.icon);
            return v;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 42 is the about entry. Id 45 is added only in development mode, and onItemLongClick
        // rebuilds the menu when that mode changes.
        menu.add(0, 42, 0, getString(R.string.om_denne_app));
        if (App.udvikling)
            menu.add(0, 45, 0, "Indstillinger");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returner = true;
        switch (item.getItemId()) {
            case 42:
                OmDialog about = new OmDialog(HjemAkt.this);
                about.setTitle(getString(R.string.om_denne_app));
                about.show();
                break;
            case 43:
                AppTest.gemAltTilSenereAfprøvning();
                break;

            case 44:
                AppTest.genskabAltTilAfprøvningNu();
                break;
            case 45:
                startActivity(new Intent(HjemAkt.this, IndstillingerAkt.class));
                break;
            // The home button is consumed and does nothing; returner stays true.
            case android.R.id.home:
                break;
            default:

                // Ids not handled here go to the base class, which decides the return value.
                returner = super.onOptionsItemSelected(item);

        }
        return returner;
    }

    //laver en auto login til serveren.. Til test
    private void autoLoginforTesting() {
        // Runs once per process: it stores a preset configuration code and starts the service's
        // reset-and-configure-user event, which is meant to read that code.
        if (!isLogin) {
            App.prefs.edit()
                    .putString("configCode", "<CONFIG_CODE_2>")
                    .commit();
            final Intent serviceIntent = new Intent(App.ctx, MbIntentService.class);
            // This event asks MbIntentService to reset and configure the user.
            serviceIntent.putExtra("dk.garsavio.command", "EVENT_NULSTIL_OG_KONFIGURER_BRUGER");
            startService(serviceIntent);
            isLogin = true;
        }
    }

}
