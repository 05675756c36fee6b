/*
 * Shows rows of the local "tools" table in a list, narrowed by an optional class and group from
 * the fragment arguments and by the text typed in the filter box, and offers per-row actions
 * through a context menu. onCreateView runs the first query through udførSøgning and binds it to a
 * ListingCursorAdapter; each later filter edit goes back through udførSøgning via the
 * FilterQueryProvider. onCreateContextMenu moves the shared cursor to the pressed row and checks
 * the latest GetMyTools reply to choose between pick-up and set-down items, and
 * onContextItemSelected then reads that same cursor and queues commands on Commands.queue. The
 * cursor field and isCarrying are set while the menu is built and read when an item is chosen, so
 * the menu must be created before a choice is handled.
 */
package dk.garsavio.akt.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.BasisFragment;
import dk.garsavio.db.Tools;
import dk.garsavio.diverse.ListingCursorAdapter;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Tool;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class UdstyrslisteAlleFrag extends BasisFragment implements AdapterView.OnItemClickListener {

	/**
	 * Columns fetched for each row. The order must match TLVKOL index by index; columns past
	 * TLVKOL's end are fetched but not shown.
	 */
	public static final String[] TDBKOL = new String[] { "_id", Tools.model.col(), Tools.make.col(), Tools.name.col(),
			Tools.secondary_text.col(), Tools.serialnumber.col(), Tools.createdate.col(), Tools.createtime.col(),
			Tools.number.col(), Tools.changedate.col(), Tools.changetime.col(), Tools.containedintext.col(),
			Tools.installed_placetext.col(), Tools.usertext.col() ,Tools.containedin.col() ,Tools.is_installed.col(), Tools.qfonsetdown.col() };

	/**
	 * Only positions 1 to 4 name a view (model, make, name, secondary text); every other entry is
	 * 0.
	 */
	public static final int[] TLVKOL = new int[] { 0, R.id.TvToolModel, R.id.TvToolMake, R.id.TvToolName,
			R.id.TvSecondary_text, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static int GRUPPEINDEX = 1000;
	/**
	 * Each instance takes the next group id, counted from 1000 so it does not coincide with
	 * UdstyrslisteFrag's. onContextItemSelected uses it to tell its own menu
	 * items from those of other fragments' menus.
	 */
	private final int GRUPPE = GRUPPEINDEX++;

	private ListView listView;
	private ListingCursorAdapter adapter;

	/**
	 * Holds the cursor from the first query; onCreateContextMenu replaces it with the adapter's
	 * current cursor when it is null or closed, and onDestroy closes it.
	 */
	private Cursor cursor = null;
	/**
	 * Set by onCreateContextMenu and passed to the info screen when "more info" is chosen.
	 */
	private boolean isCarrying = false;
	protected Dao<Tool, Integer> toolDao = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.opgaveliste_frag, inflater, container);
		// Keeps this fragment instance across configuration changes, so its fields, the cursor
		// among them, outlive the view.
		setRetainInstance(true);

        Log.d("REZA", "UdstyrslisteAlleFrag");

		// Hidden at first; udførSøgning shows it through updateUI when a query reaches the
		// 5000-row limit.
		limitTv = (TextView) findViewById(R.id.TvLimit);
		if (limitTv != null) {
			limitTv.setVisibility(View.GONE);
		}

		filter = (EditText) findViewById(R.id.filter);

		Bundle extras = getArguments();
		if (extras != null) {
			searchClassTool = extras.getString(Tools.classTool.name());
			searchGroup = extras.getString(Tools.group.name());
			// Only when both class and group arrive is the box cleared, so the first query filters
			// on those two alone; the TextWatcher is attached later, so this triggers no filter
			// run.
			if (searchClassTool != null && searchGroup != null)
				filter.setText("");
		}

		try {
			toolDao = getServerDbHelper().getToolDao();
			// Passing true makes the search also match name and secondary text, not only serial
			// number.
			cursor = udførSøgning(filter.getText().toString(), true);
		} catch (SQLException e) {
			Log.rapporterFejl(e);
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}

		// The name column index is passed from the cursor. If the query above threw, cursor is
		// still null here, and the adapter starts empty with no index.
		adapter = new ListingCursorAdapter(getActivity(), R.layout.udstyrsliste_celle, cursor, TDBKOL, TLVKOL,
                cursor == null ? -1 : cursor.getColumnIndex(Tools.name.col())) {
			@Override
			public void bindView(View v, Context context, Cursor c) {
				super.bindView(v, context, c);
			}
		};

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		filter.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Each edit reruns the query through the provider set below; an Android Filter
				// calls runQuery on a worker thread, which is why updateUI posts its change
				// instead of touching the view directly.
				adapter.getFilter().filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor temp = null;

				try {
					// Errors are logged and null is returned for this filter run.
					temp = udførSøgning(constraint.toString(), true);
				} catch (Exception e) {
					Log.rapporterFejl(e);
				}

				return temp;
			}

		});

		return rod;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set to null after closing so no later code reuses the closed cursor.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// "More info" is added for every row, before the carry check.
		menu.add(GRUPPE, R.string.moreInfo, 0, R.string.moreInfo);
		String id;
		try {
			// The field is null if the first query failed, and may be closed after filtering; the
			// adapter's current cursor is used in both cases.
			if (cursor == null || cursor.isClosed()) {
				cursor = adapter.getCursor();
			}
			cursor.moveToPosition(info.position);
			id = data(cursor, Tools.id.col());
			// The last GetMyTools reply lists the tools the user carries; the row id is compared
			// as a string with each entry's "id".
			JSONArray bærerPå = App.senesteKonfkommandosvar.get(Commands.GetMyTools).optJSONArray("tools");

			isCarrying = false;
			// Example: if the row id is "42" and an entry has id "42", set-down is added, plus use
			// and install when checked in, and the method returns so pick-up is not offered.
			for (int i = 0; i < bærerPå.length(); i++) {
				if (id.equals(bærerPå.getJSONObject(i).optString("id"))) {
					menu.add(GRUPPE, R.string.sæt_ned, 0, R.string.sæt_ned);
					if (Checkin.isCheckedIn()) {
						menu.add(GRUPPE, R.string.use, 0, R.string.use);
						menu.add(GRUPPE, R.string.installAtCurrentLocation, 0, R.string.installAtCurrentLocation);
					}
					isCarrying = true;
					return;
				}
			}
			// Reached only when no carried tool matched the row.
			menu.add(GRUPPE, R.string.saml_op, 0, R.string.saml_op);
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other fragments' menus carry another group id and are passed on untouched.
		if (item.getGroupId() != GRUPPE) {
			return super.onContextItemSelected(item);
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.string.moreInfo) {
			// No move here: the cursor still sits on the row chosen in onCreateContextMenu.
			int colId = cursor.getColumnIndex(Tools.id.col());
			Intent in = new Intent(getActivity(), UdstyrInfoAkt.class);
			in.putExtra("toolid", cursor.getInt(colId));
			in.putExtra("isCarrying", isCarrying);
			startActivity(in);
		} else if (item.getItemId() == R.string.saml_op) {
			cursor.moveToPosition(info.position);
			int containInCol = cursor.getColumnIndex(Tools.containedin.col());
			int installInCol = cursor.getColumnIndex(Tools.is_installed.col());
			// Any value above zero counts as contained in another inventory or installed.
			boolean containIn = cursor.getInt(containInCol) > 0 ? true : false;
			boolean installIn = cursor.getInt(installInCol) > 0 ? true : false;
			// Example: containedin 0 and is_installed 0 pick up at once; containedin 3 shows a
			// dialog naming the containing inventory and asks first.
			if (!containIn && !installIn) {
				pickUp();
			} else {
				// if the tool is contained in another inventory or installed,
				// we want to get confirmation
				String msg = "";
				if (containIn) {
					msg = getResources().getString(R.string.containAlert) + " "
                            + data(cursor, Tools.containedintext.col()) + ".\n";
				}
				if (installIn) {
					msg += getResources().getString(R.string.installAlert) + " "
                            + data(cursor, Tools.installed_placetext.col()) + ".\n";
				}
				msg += getResources().getString(R.string.pickupAlert);
				new AlertDialog.Builder(ths).setTitle(getResources().getString(R.string.saml_op) + "!").setMessage(
						msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// pickUp reads the cursor's position at the time the button is pressed.
						pickUp();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		} else if (item.getItemId() == R.string.use) {
			cursor.moveToPosition(info.position);
			Location placering = LocationUtils.getLastBestLocation();
			try {
				// Coordinates come from LocationUtils.getLastBestLocation; a null location throws
				// here and is only logged, so no command goes out.
				Commands.queue.send(Commands.UseTool, new JSONObject().put("toolid",
                        data(cursor, Tools.id.col())).put("longitude", placering.getLongitude()).put("latitude",
                        placering.getLatitude()));
				App.kortToast(ths.getString(R.string.udstyret___Anvendest, data(cursor, Tools.name.col())));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		} else if (item.getItemId() == R.string.installAtCurrentLocation) {
			cursor.moveToPosition(info.position);
			try {
				Location placering = LocationUtils.getLastBestLocation();
				Commands.queue.send(Commands.InstallTool, new JSONObject().put("toolid",
                        data(cursor, Tools.id.col())).put("longitude", placering.getLongitude()).put("latitude",
                        placering.getLatitude()));
				App.kortToast(ths.getString(R.string.udstyret___Er_Installeret, data(cursor, Tools.name.col())));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		} else {
			// Every other item in this group is handled above, so only set-down reaches here.
			sætNed(info.position);
		}
		// Returning true marks the item as handled.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts from the first adapter row, but child views exist only for visible
		// rows. Example: position 12 with row 10 first visible gives child 2. The tap then opens
		// the same context menu as a long press.
		int start = listView.getFirstVisiblePosition();
		int index = position - start;
		View childView = listView.getChildAt(index);

		if (childView != null) {
			listView.showContextMenuForChild(childView);
		}
	}

	/**
	 * Runs only when the feature "ToolsManualPickup" is on, asking for tools near the last known
	 * position.
	 */
	private void getNearbyTools() {
		if (App.harFeature("ToolsManualPickup")) {
			try {
				Location placering = LocationUtils.getLastBestLocation();
				Commands.queue.enqueue(Commands.GetNearbyTools, new JSONObject().put("longitude",
                        placering.getLongitude()).put("latitude", placering.getLatitude()));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		}
	}

	private void sætNed(int pos) {
		cursor.moveToPosition(pos);
		if (cursor != null) {
			// Positive values lead to an error report through App, and then the set-down still
			// goes ahead with an empty "answer".
			int qfonsetdown = Integer.parseInt(data(cursor, Tools.qfonsetdown.col()));
			if (qfonsetdown > 0) {
				App.rapporterOgvisFejl(new Exception(
						"Der skulle udfyldes et spørgeskema, men det er ikke implementeret.\n"
								+ data(cursor, Tools.id.col())));
			}
			try {
				Location placering = LocationUtils.getLastBestLocation();
				Commands.queue.enqueue(Commands.SetDownTool, new JSONObject().put("toolid",
                        data(cursor, Tools.id.col())).put("longitude", placering.getLongitude()).put("latitude",
                        placering.getLatitude()).put("answer", ""));
				App.kortToast(ths.getString(R.string.udstyret___blev_sat_ned, data(cursor, Tools.name.col())));
				getNearbyTools();
				// GetMyTools is queued after the set-down so the carried list read by
				// onCreateContextMenu is refreshed; flush comes after all commands are queued.
				Commands.queue.enqueue(Commands.GetMyTools);
				Commands.queue.flush();

				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		}
	}

	/**
	 * Uses the row the cursor sits on; onContextItemSelected moves it there before calling.
	 */
	private void pickUp() {
		try {
			Location placering = LocationUtils.getLastBestLocation();
			Commands.queue.enqueue(Commands.PickupTool, new JSONObject().put("toolid",
                    data(cursor, Tools.id.col())).put("longitude", placering.getLongitude()).put("latitude",
                    placering.getLatitude()));
			getNearbyTools();
			Commands.queue.enqueue(Commands.GetMyTools);
			Commands.queue.flush();
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
	}

	private String searchClassTool = null;
	private String searchGroup = null;
	private EditText filter = null;
	private TextView limitTv = null;

	/**
	 * Builds the WHERE clause. Class and group are joined with AND, and with AND to the search
	 * terms, which are joined with OR in parentheses.
	 */
	private Cursor udførSøgning(String inputText, boolean ogsåEfterTitel) throws SQLException {
		String where = "";
		String andOR = " AND ";
		ArrayList<String> args = new ArrayList<String>();
		// Both values are needed; if either is null, no class or group condition is added.
		if (searchClassTool != null && searchGroup != null) {
			where += Tools.classTool + " like ?";
			args.add("%" + searchClassTool + "%");
			where += andOR + Tools.group.col() + " like ?";
			args.add("%" + searchGroup + "%");
		} else {
			where = null;
		}
		// Empty or null input adds no search terms; with no class and group either, where stays
		// null and every row is returned, up to the limit.
		if (inputText != null && inputText.length() > 0) {
			if (where == null)
				where = "(" + Tools.serialnumber + " like ?";
			else
				where += andOR + "(" + Tools.serialnumber.col() + " like ?";
			args.add("%" + inputText + "%");

			if (ogsåEfterTitel) {
				// Prøv med forskellige store/små bogstaver for æ, ø og å
				ArrayList<String> al = new ArrayList<String>();
				// Builds each upper/lower-case mix of æ, ø and å in the lowered input. Each
				// variant adds a secondary_text clause with the unchanged input and a name clause
				// with the variant. Example: "bør" gives "bØr" and "bør", so four clauses are
				// added after the serial number one.
				stortSmåtÆØÅ(al, inputText.toLowerCase(), inputText.length() - 1);
				for (String tekst : al) {
					where += " OR " + Tools.secondary_text.col() + " like ?";
					args.add("%" + inputText + "%");
					where += " OR " + Tools.name + " like ?";
					args.add("%" + tekst + "%");
				}
				System.out.println(where);
			}
			where += ")";
		}
		// At most 5000 rows, sorted by name regardless of case.
		Cursor res = App.db.query("tools", TDBKOL, where, args.isEmpty() ? null : args.toArray(new String[0]), null,
				null, "name COLLATE NOCASE", "5000");

		// Hitting the limit means more rows may exist, so the limit notice is shown.
		if (islimitReached(res)) {
			res.moveToNext();
			updateUI(View.VISIBLE);
		} else {
			updateUI(View.GONE);
		}

		return res;

	}

	/**
	 * Walks from the last character to the first; each æ, ø or å splits into an upper-case branch
	 * then a lower-case one, so n such letters give 2^n strings. Example: "åø" gives "ÅØ", "åØ",
	 * "Åø", "åø".
	 */
	private static void stortSmåtÆØÅ(ArrayList<String> al, String tekst, int pos) {
		if (pos < 0) {
			al.add(tekst);
		} else {
			char c = tekst.charAt(pos);
			if ("æøå".indexOf(c) > -1) {
				stortSmåtÆØÅ(al, tekst.substring(0, pos) + Character.toUpperCase(c)
						+ tekst.substring(pos + 1), pos - 1);
				stortSmåtÆØÅ(al, tekst.substring(0, pos) + Character.toLowerCase(c)
						+ tekst.substring(pos + 1), pos - 1);
			} else
				stortSmåtÆØÅ(al, tekst, pos - 1);
		}
	}

	/**
	 * 5000 matches the limit string passed to the query.
	 */
	private boolean islimitReached(Cursor cursor) {
		return (cursor.getCount() >= 5000);
	}

	private void updateUI(final int visibility) {
		// Posts only when the visibility actually changes and a foreground handler exists, so the
		// view is changed on that handler's thread even when the query ran on a worker thread.
		if (limitTv != null && limitTv.getVisibility() != visibility && App.forgrundstråd != null) {
			App.forgrundstråd.post(new Runnable() {
				@Override
				public void run() {
					limitTv.setVisibility(visibility);
				}
			});
		}
	}

}
