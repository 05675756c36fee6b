/*
 * Lists pending calls for one tab, either those whose call date has passed or those still to come,
 * and lets the user dial a number or close a call through a context menu. The list comes from the
 * latest cached GetMyPendingCalls reply in App.senesteKonfkommandosvar. onCreateView renders that
 * cache at once and then requests a fresh reply, and commandCompleted rebuilds the list whenever a
 * reply arrives. The fragment is a GetMyPendingCalls listener from onCreateView until
 * onDestroyView.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.net.Uri;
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
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class MineOpkaldFrag extends BasisFragment implements AdapterView.OnItemClickListener {

	private boolean visFremtidige;
	
    public static final String
	    P_fremtidige = "fremtidige";

    /**
     * Each instance takes the next value of this counter as its menu group, so
     * onContextItemSelected can ignore items from another tab's menu, since every fragment in the
     * activity receives context item callbacks.
     */
    private static int GRUPPEINDEX = 0;
    private final int GRUPPE = GRUPPEINDEX++;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.vareforbrugliste_frag, inflater, container);
    	setRetainInstance(true);
    	visFremtidige = "1".equals(getArguments().getString(P_fremtidige));
    	
    	Commands.GetMyPendingCalls.listeners.add(this);
    	// Passing null renders the cached reply before the list view is set up; the adapter is a
    	// field set at construction, so it can already be notified.
    	commandCompleted(null);
    	
    	listView = (ListView) findViewById(R.id.listView);
    	listView.setAdapter(adapter);
    	listView.setEmptyView(aq.id(R.id.tom).getView());
    	listView.setOnItemClickListener(this);
    	registerForContextMenu(listView); 
    	// The fresh reply arrives later through commandCompleted.
    	Commands.queue.send(Commands.GetMyPendingCalls, new JSONObject());
    	return rod;
	}
	
	private ListView listView;
    private ArrayList<JSONObject> liste = new ArrayList<JSONObject>();
    
    /**
     * Ignores e and always reads the cached reply, which is why it can also be called directly.
     */
    public void commandCompleted(CommandQueue.Element e) {
    	JSONObject json = App.senesteKonfkommandosvar.get(Commands.GetMyPendingCalls);
    	// A new list is assigned rather than the old one cleared; the adapter reads the field on
    	// every call, so it picks up the new one.
    	liste = new ArrayList<JSONObject>();
    	JSONArray jliste = json.optJSONArray("calls");
    	try {
	    	Log.d(jliste.toString(2));
	    	for (int n = 0; n < jliste.length(); n++) {
	    	    JSONObject o = jliste.getJSONObject(n);
	    	    Date date = MessageUtils.dateFormat.parse(o.getString("calldate"));
	    	    // XOR picks the tab: with visFremtidige false only calls dated before now are
	    	    // kept, and with it true only those at or after now. E.g. a call dated yesterday
	    	    // shows only in the current tab.
	    	    if ((date.getTime() < System.currentTimeMillis()) ^ visFremtidige) {
	    	    	liste.add(o);
	    	    }
	    	}
    	} catch (Exception e1) {
    		// A bad entry ends the loop; entries added before it stay in the list.
    		App.rapporterOgvisFejl(e1);
    	}

    	adapter.notifyDataSetChanged();
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
    	Commands.GetMyPendingCalls.listeners.remove(this);
	}

    private BaseAdapter adapter = new MinBaseAdapter() {
		public int getCount() {
			return liste.size();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater(null).inflate(R.layout.vareliste_celle, parent, false);
			}

			AQuery cell = new AQuery(v);
			JSONObject call = liste.get(position);
			cell.id(R.id.productnumberTekst).text(call.optString("calldate"));
	        cell.id(R.id.productnumber).text(call.optString("calltime"));
	        cell.id(R.id.linetext).text(call.optString("calltext"));
	        cell.id(R.id.group).text(call.optString("mainnumber"));
	        // Unused fields of the cell are blanked each time, so a recycled row shows no text
	        // left from an earlier call.
	        cell.id(R.id.subgroup).text("");
	        cell.id(R.id.countTekst).text(tekstMedPræfix(R.string.direkte, call.optString("directnumber")));
	        cell.id(R.id.count).text(tekstMedPræfix(R.string.mobil, call.optString("mobilenumber")));
	        cell.id(R.id.unitpriceTekst).text("");
	        cell.id(R.id.unitprice).text("");
	        cell.id(R.id.note).text(call.optString("note"));

			return v;
		}
		
		private String tekstMedPræfix(int strengRes, String tekst) {
			// Example: direkte with 12345678 gives the direkte label, a colon and the number; an
			// empty number stays empty.
			return (tekst.length() > 0 && strengRes > 0) ? (getString(strengRes) + ": " + tekst) : tekst;
		}
    };

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// Converts the adapter position to an index among the visible rows, so a plain tap opens
		// the same context menu as a long press.
		int start = listView.getFirstVisiblePosition();
		int index = position - start;
		View childView = listView.getChildAt(index);
		if (childView != null) {
			listView.showContextMenuForChild(childView);
		}
	}
	
	private void tilføjMenupkt(ContextMenu menu, String nummer, int strengRes) {
		// Empty numbers get no item; the string resource id doubles as the item id that
		// onContextItemSelected tests.
		if (nummer.length() != 0) {
			menu.add(GRUPPE, strengRes, 0, (strengRes > 0 ? getString(strengRes) + " " : "") + nummer);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		JSONObject o = liste.get(info.position);
		
		menu.setHeaderTitle(R.string.ring_op);

		tilføjMenupkt(menu, o.optString("mainnumber"), R.string.ring_op);
		tilføjMenupkt(menu, o.optString("directnumber"), R.string.direkte);
		tilføjMenupkt(menu, o.optString("mobilenumber"), R.string.mobil);

		menu.add(GRUPPE, R.string.marker_som_gennemført, 0, R.string.marker_som_gennemført);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from another instance's menu are passed on unhandled.
		if (item.getGroupId() != GRUPPE) return super.onContextItemSelected(item);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		JSONObject o = liste.get(info.position);

		// The closing screen is started for every item, including the dial items, which open the
		// dialer on top of it.
		startActivity(new Intent(getActivity(), VisFragmentAkt.class)
			.putExtra("klasse", MineOpkaldAfslutningFrag.class.getName())
			.putExtra("json", o.toString()));
		
		try {
			if (item.getItemId() == R.string.ring_op) {
				// ACTION_DIAL only fills in the number; the user still has to place the call.
				startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + o.getString("mainnumber"))));
			} else if (item.getItemId() == R.string.direkte) {
				startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + o.getString("directnumber"))));
			} else if (item.getItemId() == R.string.mobil) {
				startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + o.getString("mobilenumber"))));
			} else if (item.getItemId() == R.string.virksomhed) {
				startActivity(new Intent(getActivity(), VirksomhedAkt.class).putExtra("_id", o.getInt("customerid")));
			} else if (item.getItemId() == R.string.personer) {
				startActivity(new Intent(getActivity(), VisFragmentAkt.class)
					.putExtra("klasse", PersonFrag.class.getName())
					.putExtra("_id", o.getInt("personid")));
			}
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
		// Returning true stops the callback from reaching other fragments.
		return true;
	}
}
