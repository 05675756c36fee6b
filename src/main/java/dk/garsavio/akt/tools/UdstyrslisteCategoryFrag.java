/*
 * Builds a grid of tool categories from the current tool list. On view creation it reads the mode
 * flags from the arguments, asks for nearby tools if needed, subscribes to the GetMyTools and
 * GetNearbyTools replies, and fills the list once from the stored replies. Each reply goes through
 * commandCompleted, which picks the data source, sorts it by name and, while the class level is
 * showing, rebuilds the class and group entries in init. Tapping a class entry switches the grid
 * to that class's groups. Tapping a group entry opens UdstyrlisteAkt for that class and group. The
 * listeners are added in onCreateView and removed in onDestroyView.
 */
package dk.garsavio.akt.tools;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.db.Tools;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class UdstyrslisteCategoryFrag extends UdstyrslisteBaseCategoryFrag implements
		AdapterView.OnItemClickListener {

	private static int GRUPPEINDEX = 0;
	/**
	 * Each instance takes the next value of the shared counter, so instances made in one process
	 * get distinct numbers.
	 */
	private final int GRUPPE = GRUPPEINDEX++;
	private ArrayList<JSONObject> jsonliste;
	/**
	 * Chooses the stored nearby reply as the data source, and makes group entries open the list in
	 * nearby mode.
	 */
	private boolean visINærheden;
	private boolean visAlle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		Log.d("REZA", "UdstyrslisteCategoryFragMAAAAAN");
		setRetainInstance(true);
		// Only the exact string "1" turns a mode on, so a missing argument leaves it off.
		visINærheden = "1".equals(getArguments().getString(
				UdstyrslisteFrag.P_i_nærneden));
		visAlle = "1".equals(getArguments().getString(UdstyrslisteFrag.P_alle));
		if (visINærheden) {
			// The request is flushed at once, so its reply can arrive and refresh the grid through
			// commandCompleted.
			getNearbyTools();
			Commands.queue.flush();
		}

		Commands.GetMyTools.listeners.add(this);
		Commands.GetNearbyTools.listeners.add(this);
		try {
			// Passing null fills the grid from the replies already stored, without waiting for a
			// new one.
			commandCompleted(null);
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
		gridView.setOnItemClickListener(this);
		registerForContextMenu(gridView);

		String sætNedId = getArguments().getString(UdstyrslisteFrag.P_sætNed);
		// Only on first creation, so a recreated view does not set the tool down a second time.
		if (savedInstanceState == null && sætNedId != null) {
			for (int pos = 0; pos < jsonliste.size(); pos++) {
				if (sætNedId.equals(jsonliste.get(pos).optString("id"))) {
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

	@Override
	public void commandCompleted(final CommandQueue.Element e) throws Exception {
		if (visINærheden) {
			try {
				// If the stored reply is missing, the exception is reported and jsonliste keeps
				// its previous value.
				JSONArray tools = App.senesteKonfkommandosvar.get(
						Commands.GetNearbyTools).optJSONArray("tools");
				if (tools != null) {
					jsonliste = UdstyrslisteFrag.tilArrayList(tools);
				} else {
					jsonliste = new ArrayList<JSONObject>();
				}
			} catch (Exception ex) {
				Log.rapporterFejl(ex);
			}
		} else if (visAlle) {
			jsonliste = UdstyrslisteFrag.alleUdstyr();
		} else {
			jsonliste = UdstyrslisteFrag.tilArrayList(App.senesteKonfkommandosvar
					.get(Commands.GetMyTools).optJSONArray("tools"));
		}
		// Sorts by lower-cased name, and a missing name counts as "". For example, "drill" and
		// "Anchor" become "Anchor", "drill".
		Collections.sort(jsonliste, new Comparator() {
			public int compare(Object a, Object b) {
				JSONObject ja = (JSONObject) a;
				JSONObject jb = (JSONObject) b;
				return ja.optString("name", "").toLowerCase()
						.compareTo(jb.optString("name", "").toLowerCase());
			}
		});

		// Rebuilt only while the class level is showing, so a reply does not replace a group view
		// the user has opened.
		if (isCatagoryClass){
			init();
		}

		enabledFunctionsAdapter.notifyDataSetChanged();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
		try {
			// The position indexes the entries currently shown, not jsonliste.
			UdstyrslisteBaseCategoryFrag.ToolFunctionEntry fe = enabledFunctions.get(position);
			// While the server sync is pending, an entry flagged as blocked only shows a toast.
			if (MbIntentService.venter_på_getCustomersTodosProductsEtcByLastChange
					&& fe.blokeretHvisDBUnderOpdatering) {
				App.kortToast(getString(R.string.venter_på_synkronisering_med_serveren));
			} else {
				fe.run.run();
			}
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
	}

	private void getNearbyTools() {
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

	private void sætNed(int pos) {
		JSONObject o = jsonliste.get(pos);
		if(o != null) {
			// A positive qfonsetdown reports an error, but the set-down still goes ahead.
			int qfonsetdown = o.optInt("qfonsetdown");
			if(qfonsetdown > 0){
				App.rapporterOgvisFejl(new Exception(
						"Der skulle udfyldes et spørgeskema, men det er ikke" +
								" implementeret.\n" + o));
			}
			try {
				Location placering = LocationUtils.getLastBestLocation();
				// Set-down first, then requests for the nearby and carried lists, so one flush
				// sends them in that order.
				Commands.queue.enqueue(Commands.SetDownTool, new JSONObject()
						.put("toolid", o.optInt("id")).put("longitude",
								placering.getLongitude()).put("latitude",
								placering.getLatitude()).put("answer", ""));
				getNearbyTools();
				Commands.queue.enqueue(Commands.GetMyTools);
				Commands.queue.flush();
				App.kortToast(ths.getString(R.string.udstyret___blev_sat_ned,
						o.optString("name")));
				// The tool is dropped locally at once rather than waiting for the GetMyTools
				// reply.
				jsonliste.remove(pos);
				enabledFunctionsAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}


		}
	}


	/**
	 * Collects each distinct class in first-seen order as a class entry, and each distinct class
	 * and group pair as a group entry.
	 */
	private void init() {

		// Entries from older data are cleared first, so a list with no tools shows none.
		classToolContainer.clear();
		classfunktions.clear();
		groupContainer.clear();
		groupfunktions.clear();
		enabledFunctions.clear();
		if (jsonliste != null && !jsonliste.isEmpty()) {

			for (JSONObject jObj : jsonliste) {

				// optString gives "" for a missing key, so tools without a class are collected
				// under an empty class name.
				final String classTemp = jObj.optString("class");
				final String groupTemp = jObj.optString(Tools.group.name());

				if (!classToolContainer.contains(classTemp)) {

					classToolContainer.add(classTemp);

					ToolFunctionEntry fe = new ToolFunctionEntry(resourceId,
							classTemp, null,Tools.classTool.col(), new Runnable() {
						@Override
						public void run() {
							// Leaving the class level stops later replies from rebuilding the
							// class entries over the group view.
							isCatagoryClass = false;
							enabledFunctions.clear();
							enabledFunctionsInit();
							loadGroup(classTemp);

						}
					});
					classfunktions.add(fe);

				}

				// A group is keyed by its class too, so a group name shared by two classes shows
				// under each.
				if (!groupContainer.contains(classTemp + "\t" + groupTemp)) {

					groupContainer.add(classTemp + "\t" + groupTemp);

                    ToolFunctionEntry fe = new ToolFunctionEntry(resourceId,
							groupTemp, classTemp, Tools.group.name(), new Runnable() {
						@Override
						public void run() {
							Intent in = new Intent(ths, UdstyrlisteAkt.class);
							// Tells the opened list which source to load, matching this fragment's
							// mode.
							if(visINærheden) {
                                in.putExtra("TOOL_LOAD",UdstyrlisteAkt.TOOL_NearBy);
                            }else{
                                in.putExtra("TOOL_LOAD",UdstyrlisteAkt.TOOL_CARRIES);
                            }
							in.putExtra(Tools.classTool.name(), classTemp);
							in.putExtra(Tools.group.name(), groupTemp);
							startActivity(in);
						}
					});

                     groupfunktions.add(fe);
				}

			}
			// Shows the class entries that were just built.
			loadClassTool();

		}

	}

}
