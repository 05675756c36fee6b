/*
 * Lists tools and acts on them through a context menu. The arguments choose one of three sources:
 * the stored nearby reply, the stored carried reply, or the local tools table. They may also set a
 * class and a group to filter by. commandCompleted reloads jsonliste from the chosen source,
 * filters it, sorts it by name and refreshes the adapter. A row tap opens the context menu, whose
 * items are chosen by mode and by whether the tool is carried. Pick-up and set-down queue a
 * GetNearbyTools request and a GetMyTools request after the action, and the replies come back
 * through commandCompleted while the fragment stays registered, until onDestroyView. tilArrayList
 * and alleUdstyr are static and also serve the category grid.
 */
package dk.garsavio.akt.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.BasisFragment;
import dk.garsavio.db.Tools;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Lists tools as JSON objects: nearby tools or the ones being carried from the stored command
 * replies, all tools from the local tools table. Each row's context menu offers pick up, set down,
 * use or install.
 */
public class UdstyrslisteFrag extends BasisFragment implements
        AdapterView.OnItemClickListener {

    private static int GRUPPEINDEX = 0;
    /**
     * Each instance takes the next value of the shared counter, and onContextItemSelected uses
     * that number to recognise its own menu items.
     */
    private final int GRUPPE = GRUPPEINDEX++;

    /**
     * These are argument keys. The value "1" turns on the nearby mode or the all-tools mode.
     */
    public static final String P_i_nærneden = "i nærheden";
    public static final String P_alle = "alle";
    /**
     * This argument holds the id of a tool to set down as soon as the list is first shown.
     */
    public static final String P_sætNed = "sætNed";

    private ArrayList<JSONObject> jsonliste;
    private ListView listView;
    private boolean visINærheden;
    private boolean visAlle;
    String sætNedId = null;
    /**
     * Set while the context menu is built, and passed to the info activity when More info is
     * chosen.
     */
    private boolean isCarrying = false;

    /**
     * These are read from the arguments under the same keys that the category grid puts into its
     * group entries' Intent. filter only applies them when both are non-empty.
     */
    private String searchClassTool = null;
    private String searchGroup = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setContentView(R.layout.vareforbrugliste_frag, inflater, container);
        setRetainInstance(true);

        Log.d("REZA", "UdstyrslisteFrags");

        final Bundle extras = getArguments();

        // With no arguments every flag stays false, so the carried tools are shown unfiltered.
        if (extras != null) {
            searchClassTool = extras.getString(Tools.classTool.name());
            searchGroup = extras.getString(Tools.group.name());
            visINærheden = "1".equals(getArguments().getString(P_i_nærneden));
            visAlle = "1".equals(getArguments().getString(P_alle));
            sætNedId = getArguments().getString(P_sætNed);
        }

        if (visINærheden) {
            getNearbyTools();
            Commands.queue.flush();
        }

        Commands.GetMyTools.listeners.add(this);
        Commands.GetNearbyTools.listeners.add(this);

        // Fills the list from the replies already stored, before the list view is set up.
        commandCompleted(null);

        listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);
        // The empty view is shown whenever the adapter count is 0.
        listView.setEmptyView(aq.id(R.id.tom).getView());
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        // Only on first creation, so a recreated view does not send the set-down again.
        if (savedInstanceState == null && sætNedId != null) {
            for (int pos = 0; pos < jsonliste.size(); pos++) {
                JSONObject o = jsonliste.get(pos);
                if (sætNedId.equals(o.optString("id"))) {
                    sætNed(pos);
                }
            }
        }

        return rod;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Commands.GetMyTools.listeners.remove(this);
        Commands.GetNearbyTools.listeners.remove(this);
    }

    /**
     * A null array is reported and yields an empty list. Otherwise the elements are added in array
     * order, as returned by opt.
     */
    public static ArrayList<JSONObject> tilArrayList(JSONArray array) {
        ArrayList a;
        if (array == null) {
            Log.rapporterFejl("array==null");
            a = new ArrayList<JSONObject>();
        } else {
            a = new ArrayList<JSONObject>(array.length());
            for (int i = 0; i < array.length(); i++) {
                a.add(array.opt(i));
            }
        }
        return a;
    }

    /**
     * Every tool in the local tools table, with the keys of the tools in the server's replies.
     */
    public static ArrayList<JSONObject> alleUdstyr() {
        ArrayList<JSONObject> a = new ArrayList<JSONObject>();
        // _id is aliased to id and classTool to class, so rows from the table carry the same keys
        // as tools in the server replies.
        Cursor c = App.db.rawQuery("select _id as id, classTool as class, * from tools", null);
        while (c.moveToNext()) {
            HashMap<String, String> række = new HashMap<String, String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Null columns are left out, so optString returns "" for them. Values are kept as
                // strings, which optInt still parses, so "7" gives 7.
                if (!c.isNull(i)) række.put(c.getColumnName(i), c.getString(i));
            }
            a.add(new JSONObject(række));
        }
        c.close();
        return a;
    }

    private BaseAdapter adapter = new MinBaseAdapter() {
        @Override
        public int getCount() {
            // Before the first load jsonliste may be null, and the list then counts as empty.
            return jsonliste == null ? 0 : jsonliste.size();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // A recycled row is reused, and only the four text fields are rewritten.
            if (v == null) {
                v = LayoutInflater.from(ths).inflate(R.layout.udstyrsliste_celle,
                        null);
            }

            AQuery a = new AQuery(v);

            final JSONObject d = jsonliste.get(position);

            a.id(R.id.TvToolModel).text(d.optString(Tools.model.col()));
            a.id(R.id.TvToolMake).text(d.optString(Tools.make.col()));
            a.id(R.id.TvToolName).text(d.optString(Tools.name.col()));
            a.id(R.id.TvSecondary_text).text(d.optString(Tools.secondary_text.col()));

            return v;

        }
    };

    @Override
    public void commandCompleted(final CommandQueue.Element e) {
        // Called with the finished command, or with null for the first fill. It ignores which
        // command finished and always reloads from the current mode's source.
        if (visINærheden) {
            try {
                JSONArray tools = App.senesteKonfkommandosvar.get(
                        Commands.GetNearbyTools).optJSONArray("tools");
                if (tools != null) {
                    tilArrayList(tools);
                    jsonliste = tilArrayList(tools);
                } else {
                    jsonliste = new ArrayList<JSONObject>();
                }
            } catch (Exception ex) {
                // On failure jsonliste keeps its previous contents.
                Log.rapporterFejl(ex);
            }
        } else if (visAlle) {
            jsonliste = alleUdstyr();
        } else {
            jsonliste = tilArrayList(App.senesteKonfkommandosvar
                    .get(Commands.GetMyTools).optJSONArray("tools"));
        }
        // Filtered before sorting, so the sort only handles the rows that will be shown.
        filter();
        // Sorts by lower-cased name, and a missing name counts as "". For example, "saw" and
        // "Drill" become "Drill", "saw".
        Collections.sort(jsonliste, new Comparator() {
            public int compare(Object a, Object b) {
                JSONObject ja = (JSONObject) a;
                JSONObject jb = (JSONObject) b;
                return ja.optString("name", "").toLowerCase()
                        .compareTo(jb.optString("name", "").toLowerCase());
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
                            long id) {
        // Take the path through "host view":
        final int firstVisPos = listView.getFirstVisiblePosition();
        // A ListView holds child views only for visible rows, so the child index is the position
        // minus the first visible position. For example, position 12 with 10 first visible gives
        // child 2. An off-screen row gives null and no menu.
        final int wantedChild = position - firstVisPos;
        final View childView = listView.getChildAt(wantedChild);
        if (childView != null) {
            listView.showContextMenuForChild(childView);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // More info is always offered. The items that follow depend on the mode.
        menu.add(GRUPPE, R.string.moreInfo, 0, R.string.moreInfo);
        isCarrying = false;

        // Nearby tools can only be picked up. Carried tools can be set down, and used or installed
        // while checked in.
        if (visINærheden) {
            menu.add(GRUPPE, R.string.saml_op, 0, R.string.saml_op);
            isCarrying = false;
        } else if (!visAlle) {

            menu.add(GRUPPE, R.string.sæt_ned, 0, R.string.sæt_ned);
            if (Checkin.isCheckedIn()) {
                menu.add(GRUPPE, R.string.use, 0, R.string.use);
                menu.add(GRUPPE, R.string.installAtCurrentLocation, 0,
                        R.string.installAtCurrentLocation);
            }
            isCarrying = true;

        } else {
            // In the all-tools mode, the tool's id is looked up in the carried reply to choose
            // between the carried items and pick up.
            try {
                String id = jsonliste.get(info.position).optString("id");
                JSONArray bærerPå = App.senesteKonfkommandosvar.get(
                        Commands.GetMyTools).optJSONArray("tools");
                for (int i = 0; i < bærerPå.length(); i++) {
                    if (id.equals(bærerPå.getJSONObject(i).optString("id"))) {
                        menu.add(GRUPPE, R.string.sæt_ned, 0, R.string.sæt_ned);
                        if (Checkin.isCheckedIn()) {
                            menu.add(GRUPPE, R.string.use, 0, R.string.use);
                            menu.add(GRUPPE, R.string.installAtCurrentLocation,
                                    0, R.string.installAtCurrentLocation);
                        }
                        isCarrying = true;
                        // Returning here keeps the pick-up item out of the menu for a carried
                        // tool.
                        return;
                    }
                }
                menu.add(GRUPPE, R.string.saml_op, 0, R.string.saml_op);
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups are passed on, so another fragment's context menu is not handled
        // here.
        if (item.getGroupId() != GRUPPE)
            return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        if (item.getItemId() == R.string.moreInfo) {
            JSONObject o = jsonliste.get(info.position);
            Intent in = new Intent(getActivity(), UdstyrInfoAkt.class);
            in.putExtra("toolid", o.optInt("id"));
            in.putExtra("isCarrying", isCarrying);
            startActivity(in);
        } else if (item.getItemId() == R.string.saml_op) {
            final JSONObject o = jsonliste.get(info.position);
            // A tool counts as contained or installed when the column holds a number above 0.
            boolean containIn = (o.optInt(Tools.containedin.col()) > 0) ? true
                    : false;
            boolean installIn = (o.optInt(Tools.is_installed.col()) > 0) ? true
                    : false;
            if (containIn || installIn) {
                String msg = "";
                if (containIn) {
                    msg = getResources()
                            .getString(R.string.containAlert)
                            + " "
                            + o.optString(Tools.containedintext.col())
                            + ".\n";

                }
                if (installIn) {
                    msg = msg
                            + getResources()
                            .getString(R.string.installAlert)
                            + " "
                            + o.optString(Tools.installed_placetext.col())
                            + ".\n";
                }
                // The message lists the contained line, then the installed line, each only if it
                // applies, and ends with the pick-up prompt.
                msg = msg
                        + getResources().getString(R.string.pickupAlert);
                new AlertDialog.Builder(ths)
                        .setTitle(
                                getResources().getString(R.string.saml_op)
                                        + "!")
                        .setMessage(msg)
                        .setPositiveButton(
                                android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Picking up happens only after confirmation. "No" just
                                        // closes the dialog.
                                        pickUp(o);
                                    }

                                }
                        )
                        .setNegativeButton(
                                android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                pickUp(o);
            }

        } else if (item.getItemId() == R.string.use) {
            JSONObject o = jsonliste.get(info.position);
            Location placering = LocationUtils.getLastBestLocation();
            try {
                // Use and install call queue.send rather than enqueue and flush, and queue no
                // refresh requests, so the list stays as it is.
                Commands.queue.send(Commands.UseTool,
                        new JSONObject().put("toolid", o.optInt("id"))
                                .put("longitude", placering.getLongitude())
                                .put("latitude", placering.getLatitude()));
                App.kortToast(ths.getString(
                        R.string.udstyret___Anvendest,
                        o.optString("name")));
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }
        } else if (item.getItemId() == R.string.installAtCurrentLocation) {
            JSONObject o = jsonliste.get(info.position);
            try {
                Location placering = LocationUtils.getLastBestLocation();
                Commands.queue.send(Commands.InstallTool,
                        new JSONObject().put("toolid", o.optInt("id"))
                                .put("longitude", placering.getLongitude())
                                .put("latitude", placering.getLatitude()));
                App.kortToast(ths.getString(
                        R.string.udstyret___Er_Installeret,
                        o.optString("name")));
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }
        } else {
            // The only other item this group adds is set-down.
            sætNed(info.position);
        }
        return true;

    }

    /**
     * Copies the array into a list, sorts it with the comparator, and returns a new array, leaving
     * the input unchanged.
     */
    public static JSONArray sort__UBRUGT(JSONArray array, Comparator c) {
        List a;
        a = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++) {
            a.add(array.opt(i));
        }
        Collections.sort(a, c);
        JSONArray res = new JSONArray();
        for (Object o : a)
            res.put(o);
        return res;
    }

    private void getNearbyTools() {
        // The nearby request is sent only when the ToolsManualPickup feature is on, using the last
        // best location.
        if (App.harFeature("ToolsManualPickup")) {
            try {
                Location placering = LocationUtils.getLastBestLocation();
                Commands.queue.enqueue(Commands.GetNearbyTools, new JSONObject()
                        .put("longitude", placering.getLongitude()).put(
                                "latitude", placering.getLatitude()));
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }
        }
    }

    /**
     * The location is read when this runs. The request is queued together with the two refresh
     * requests, and the row is dropped locally so it disappears at once.
     */
    private void sætNed(int pos) {
        JSONObject o = jsonliste.get(pos);
        if (o != null) {
            int qfonsetdown = o.optInt("qfonsetdown");

            // A positive qfonsetdown reports an error, but the set-down still goes ahead.
            if (qfonsetdown > 0) {
                App.rapporterOgvisFejl(new Exception(
                        "Der skulle udfyldes et spørgeskema, men det er ikke" +
                                " implementeret.\n" + o));

            }

            try {
                Location placering = LocationUtils.getLastBestLocation();
                Commands.queue.enqueue(Commands.SetDownTool, new JSONObject()
                        .put("toolid", o.optInt("id")).put("longitude",
                                placering.getLongitude()).put("latitude",
                                placering.getLatitude()).put("answer", ""));
                getNearbyTools();
                Commands.queue.enqueue(Commands.GetMyTools);
                Commands.queue.flush();
                App.kortToast(ths.getString(
                        R.string.udstyret___blev_sat_ned, o.optString("name")));
                // Removal shifts later rows down, so the positions held by the context menu refer
                // to the new order afterwards.
                jsonliste.remove(pos);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.rapporterFejl(e);
            }

        }
    }

    /**
     * Queues the pick-up, then requests for the nearby and carried lists. One flush sends all
     * three, and the list changes only when their replies arrive.
     */
    private void pickUp(JSONObject jsonObject) {
        try {
            Location placering = LocationUtils.getLastBestLocation();
            Commands.queue.enqueue(Commands.PickupTool, new JSONObject().put(
                    "toolid", jsonObject.optInt("id")).put("longitude",
                    placering.getLongitude()).put("latitude",
                    placering.getLatitude()));

            getNearbyTools();
            Commands.queue.enqueue(Commands.GetMyTools);
            Commands.queue.flush();

        } catch (Exception e) {
            Log.rapporterFejl(e);
        }
    }

    // Keeps only the tools of the searched class and group.
    private void filter() {
        // Filtering needs both a class and a group. If either is missing or empty, the list is
        // left whole.
        if (searchClassTool == null || searchClassTool.isEmpty() ||
                searchGroup == null || searchGroup.isEmpty()) {
            return;
        }

        if (jsonliste == null || jsonliste.isEmpty()) {
            return;
        }

        for (int i = 0; i < jsonliste.size(); i++) {
            // Tools whose class differs are removed first. The group check only runs on tools of
            // the right class.
            if (!searchClassTool.equals(jsonliste.get(i).optString("class"))) {
                jsonliste.remove(jsonliste.get(i));
                // Stepping back after a removal makes the loop check the element that shifted into
                // slot i. For example, with [a, a, b] and class b, index 0 is removed twice and b
                // is kept.
                i--;
                continue;
            }

            if (!searchGroup
                    .equals(jsonliste.get(i).optString(Tools.group.name()))) {
                jsonliste.remove(jsonliste.get(i));
                i--;
                continue;
            }
        }
    }
}
