package dk.garsavio.akt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.db.Kolonne;
import dk.garsavio.db.Productuse;
import dk.garsavio.diverse.Json2Sqlite2;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.TodoProductUse;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class VareforbrugListefrag extends BasisFragment implements AdapterView.OnItemClickListener {
	public static final int	CAMERA_REQUEST	= 0;
	private Cursor cursor;
	private SimpleCursorAdapter dataAdapter;
	private ListView listView;
	private int todoId;
	private Dao<TodoProductUse, Integer> todoProductUseDao = null;
	
	/**
	 * Paired by position with LISTEKOLONNER: each cursor column in KOLONNER fills the view id at
	 * the same index in LISTEKOLONNER.
	 */
	private Kolonne[] KOLONNER = { Productuse.id, Productuse.linetext, Productuse.count, Productuse.note,
			Productuse.productnumber, Productuse.unitprice };
	private int[] LISTEKOLONNER = { 0, R.id.linetext, R.id.count, R.id.note, R.id.productnumber, R.id.unitprice };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setContentView(R.layout.vareforbrugliste_frag, inflater, container);

		todoId = getArguments().getInt("_id", 0);
		try {
			todoProductUseDao = getServerDbHelper().getTodoProductUseDao();
		} catch (SQLException e1) {
			Log.rapporterFejl(e1);
		}

		String sql = "SELECT * FROM productuse WHERE " + Productuse.todoid.col() + "='" + todoId + "' AND isdeleted='0'";
		Log.d("sql=" + sql);
		cursor = App.db.rawQuery(sql, null);
		startManagingCursor(cursor);
		
		dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.vareliste_celle, cursor,
				listeKol(KOLONNER), LISTEKOLONNER) {
			@Override
			public void bindView(final View v, final Context context, final Cursor c) {
				super.bindView(v, context, c);
				final TextView tv = (TextView) v.findViewById(R.id.unitprice);
				// Prices are stored as whole hundredths, so a stored 1250 is shown as 12.5
				// formatted by App.nf; this overrides the raw text the adapter bound to this view.
				tv.setText(App.nf.format(c.getInt(c.getColumnIndex(Productuse.unitprice.col())) / 100d));
				v.findViewById(R.id.group).setVisibility(View.GONE);
				v.findViewById(R.id.subgroup).setVisibility(View.GONE);
				// Hides the whole product number row, label included, when the product number is
				// empty, and shows it again when a recycled row gets one.
				((View)v.findViewById(R.id.productnumberTekst).getParent()).setVisibility(data(c, Productuse.productnumber).length()==0 ? View.GONE : View.VISIBLE);
				// A row with _id 0 is one inserted by redigeringsdialogSlut and not yet replaced
				// by the server's copy, so it gets a spinner.
				final String id = c.getString(c.getColumnIndex("_id"));
				Log.d("Productuse.ID id = '" + id + "' for " + c);
				v.findViewById(R.id.progressBar).setVisibility("0".equals(id) ? View.VISIBLE : View.INVISIBLE);
			}
		};

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(dataAdapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		setHasOptionsMenu(true);
		// Registered here and removed in onDestroyView so commandCompleted only requeries while
		// the view and cursor exist.
		Commands.GetProductUseByLastChange.listeners.add(this);
		return rod;
	}

	@Override
	public void onDestroyView() {
		Commands.GetProductUseByLastChange.listeners.remove(this);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.vareforbrug_menu, menu);
		menu.findItem(R.id.qRCode).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.ny:
			// Both menu items reuse the context-menu handler; options items carry no menu info, so
			// info is null there, and the ny and qRCode branches never read it.
			ret = onContextItemSelected(item);
			break;
		case R.id.qRCode:
			ret = onContextItemSelected(item);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {
		// Converts the adapter position to a child index among the visible rows, e.g. position 12
		// with first visible 10 gives child 2; a plain tap then opens the same context menu as a
		// long press.
		final int start = listView.getFirstVisiblePosition();
		final int index = position - start;
		final View childView = listView.getChildAt(index);
		if (childView != null)
			listView.showContextMenuForChild(childView);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter id is the row's _id, so 0 marks a row not yet synced: the user gets a toast
		// and no menu items are inflated.
		if (info.id == 0) {
			App.kortToast(getActivity().getString(R.string.venter_på_synkronisering_med_serveren));
		} else {
			getActivity().getMenuInflater().inflate(R.menu.contextmenu__ny_rediger_slet, menu);
			try {
				// The DAO is used only to read the lock flag; a locked row keeps its first menu
				// item but has its second and third items hidden.
				final TodoProductUse t = todoProductUseDao.queryForId((int) info.id);
				if (t.isLocked()) {
					menu.getItem(1).setVisible(false);
					menu.getItem(2).setVisible(false);
				}
				else {
					menu.getItem(1).setVisible(true);
					menu.getItem(2).setVisible(true);
				}
			} catch (final SQLException e) {
				App.rapporterOgvisFejl(e);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean ret;
		switch (item.getItemId()) {
		case R.id.slet:
			try {
				// The server delete is sent, then the local row is removed and the list requeried,
				// so the row disappears at once.
				Commands.queue.send(Commands.DeleteProductUseByID, new JSONObject().put("productuseid", info.id));
				App.db.delete("productuse", "_id='" + info.id + "'", null);
				cursor.requery();
			} catch (Exception e) {
				App.rapporterOgvisFejl(e);
			}
			ret = true;
			break;
		case R.id.ny:
		case R.id.rediger:
			Bundle arg = new Bundle();
			arg.putInt(Productuse.todoid.name(), todoId);
			if (item.getItemId() == R.id.rediger)
				arg.putInt("_id", (int) info.id);
			VareforbrugNyRedigerFrag f = new VareforbrugNyRedigerFrag();
			f.setArguments(arg);
			// The request code tells the dialog which row its save replaces: 0 for a new row,
			// otherwise the row's _id, which comes back as erstatDenneId.
			f.setTargetFragment(this, item.getItemId() == R.id.ny ? 0 : (int) info.id);
			f.show(getFragmentManager(), "dialog");
			ret = true;
			break;
		case R.id.qRCode:
			Scan();
			ret = true;
			break;
		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	/**
	 * Kaldet når redigeringsskærmen bliver lukket. Indsætter produktet i
	 * databasen.
	 * 
	 * @param erstatDenneId
	 *            Det _id, der skal erstattes. Hvis 0, er det en nyoprettelse.
	 * @param o
	 *            Vareforbrugets data som JSON.
	 * @throws JSONException
	 */
	public void redigeringsdialogSlut(int erstatDenneId, JSONObject o) throws JSONException {
		// An edit is done as delete plus insert: the old row is deleted locally and on the server,
		// then the new data is inserted locally with id 0 and sent as a new AddProductUse.
		Log.d("redigeringsdialogSlut " + erstatDenneId + " " + (o.toString(2)));
		ContentValues cv = Json2Sqlite2.jsonObjectToContentValues(o, new ContentValues());
		cv.put(Productuse.todoid.col(), "" + todoId);
		Log.d("redigeringsdialogSlut " + erstatDenneId + " " + cv);
		if (erstatDenneId > 0) {
			Commands.queue.enqueue(Commands.DeleteProductUseByID, new JSONObject().put("productuseid", erstatDenneId));
			int antalRækker = App.db.delete("productuse", "_id='" + erstatDenneId + "'", null);
			// Exactly one row should match the old _id; any other count is reported, but the new
			// row is still inserted.
			if (antalRækker != 1)
				Log.rapporterFejl(new IllegalStateException("_id='" + erstatDenneId + "' slettede " + antalRækker));
		}
		// The id column is set to "0" so the list shows the row as pending until the server sends
		// its copy.
		cv.put(Productuse.id.col(), "0");
		cv.put(Productuse.isdeleted.col(), "0");
		long rækkeId = App.db.insert("productuse", null, cv);
		Log.d("indsat rækkeId " + rækkeId + "  for cv=" + cv);
		// Indsæt varen og send kommandoen afsted
		o.put("todoid", todoId);
		Commands.queue.send(Commands.AddProductUse, new JSONObject().put("productuse", o).put("todoid", todoId));
		cursor.requery();
		// Asks MbIntentService to fetch changes from the server, which is how the pending row gets
		// replaced.
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class).putExtra("dk.garsavio.command",
				"EVENT_getCustomersTodosProductsEtcByLastChange"));

	}

	@Override
	public void commandCompleted(CommandQueue.Element e) throws Exception {
		// Called when a command this fragment listens to finishes; requerying picks up rows the
		// server sync changed.
		cursor.requery();
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result other than RESULT_OK, including a cancelled scan, only shows a toast.
		if (resultCode != Activity.RESULT_OK)
			App.kortToast(R.string.ingen_QR_koder_blev_skannet);
		else {
			// successful, get the contents as a string
			switch (requestCode) {
			case CAMERA_REQUEST:
				String contents = intent.getStringExtra("SCAN_RESULT");
				Log.d("2d-kode skannet: " + contents);

				Bundle arg = new Bundle();
				arg.putInt(Productuse.todoid.name(), todoId);
				// VareforbrugNyRedigerFrag reads the scanned code under this same key; request
				// code 0 makes the save create a new row.
				arg.putString(Productuse.productnumber.col(), contents);
				VareforbrugNyRedigerFrag f = new VareforbrugNyRedigerFrag();
				f.setArguments(arg);
				f.setTargetFragment(this, 0);
				f.show(getFragmentManager(), "dialog");

				break;
			}
		}
	}

	/** Starter skanning af en QR- eller stregkode. **/
	private void Scan() {
		// Starts the bundled zxing CaptureActivity explicitly; its result returns to
		// onActivityResult under CAMERA_REQUEST.
		Intent qRIntent = new Intent(ths, CaptureActivity.class);
		qRIntent.setAction("com.google.zxing.client.android.SCAN");
		qRIntent.putExtra("SCAN_MODE", "SCAN_MODE");
		startActivityForResult(qRIntent, CAMERA_REQUEST);
	}
}
