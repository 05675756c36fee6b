/*
 * Shows a side drawer listing the entries of funktioner and carries out the one chosen. Each entry
 * holds an icon, a description, a further string and a Runnable. FunctionEntryAdapter draws row i
 * from funktioner[i], and onItemClick runs the Runnable at the tapped position, which either swaps
 * a fragment into content_frame through visFragment or starts another activity or the service.
 * After the entry runs, the title becomes its description. The drawer toggle switches between that
 * title and the activity's own title as the drawer opens and closes. On first creation, position 0
 * is selected automatically.
 */
package dk.garsavio.skrald;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import dk.garsavio.App;
import dk.garsavio.MbIntentService;
import dk.garsavio.akt.BasisAktivitet;
import dk.garsavio.akt.CheckinVirksomhedOpgaveAkt;
import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.KonfigurerAkt;
import dk.garsavio.akt.OpgaveNyRedigerAkt;
import dk.garsavio.akt.OpgavelisteAkt;
import dk.garsavio.akt.ProduktlisteFrag;
import dk.garsavio.akt.SpoergerskemaFrag;
import dk.garsavio.akt.VirksomhedslisteFrag;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.komm.Commands;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class NavigationDrawerAkt extends BasisAktivitet implements AdapterView.OnItemClickListener {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	
	
	/** Bruges inde i anoym klasse */
	private NavigationDrawerAkt ths;	

	/**
	 * Arguments are attached before the transaction so the new fragment has them when it is
	 * created; replace removes the fragment currently in content_frame, so each choice swaps out
	 * the previous one.
	 */
	private void visFragment(Fragment frag, Bundle b) {
		frag.setArguments(b);

		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, frag).commit();

	}	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skrald_navdrv_akt);

		// The Runnables in funktioner are created by the field initializer but read ths only when
		// they run, which is after this assignment, including the run triggered at the end of
		// onCreate.
		ths = this;

		// mDrawerTitle keeps the activity title from creation and is shown while the drawer is
		// open; mTitle is replaced by each chosen entry's description and restored when the drawer
		// closes.
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The adapter and the click handler both index funktioner by list position, so reordering
		// the array changes both what a row shows and what tapping it does.
		mDrawerList.setAdapter(new FunctionEntryAdapter());
		mDrawerList.setOnItemClickListener(this);

		// enable ActionBar app icon to behave as action to toggle nav drawer
		if (App.v11()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /*
							 * "open drawer" description for accessibility
							 */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (App.v11()) getActionBar().setTitle(mDrawerTitle);
				
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Position 0, the Forside entry, is selected only on a fresh start; after recreation the
		// fragment manager restores the fragment that was shown, and selecting again would replace
		// it.
		if (savedInstanceState == null) {
			onItemClick(null, null, 0, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Built for each activity instance, in declaration order. Position 0 must stay the Forside
	 * entry because onCreate selects it. The third constructor argument is not read in this class;
	 * only icon, description and run are used here.
	 */
	final HjemAkt.FunctionEntry[] funktioner= {
		
		/*
		 * ROD
		 */
		
		new HjemAkt.FunctionEntry(R.drawable.home,		"Forside", 				"altid", new Runnable() {public void run() {
			visFragment(new ForsideFrag(), new Bundle());
		}}),
		
		/*
		 * Portal/offentlig
		 */
		
		new HjemAkt.FunctionEntry(R.drawable.qr_code,   R.string.skan_QR_kode,	"QRLogging", new Runnable() {public void run() {
			// Launches the scanner in QR_CODE_MODE with request code 0 instead of changing the
			// content fragment.
			ths.startActivityForResult(new Intent(ths, CaptureActivity.class).setAction("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"),0);
		}}),
		
		new HjemAkt.FunctionEntry(R.drawable.home,		R.string.check_ind,		"CheckIn", new Runnable() {public void run() {
			ths.startActivity(new Intent(ths, CheckinVirksomhedOpgaveAkt.class));
	}}),

		new HjemAkt.FunctionEntry(R.drawable.crm,		R.string.virksomheder,   		"CustomersView",		new Runnable() {public void run() {ths.startActivity(new Intent(ths, VirksomhedslisteFrag.class));
		}}),
		
		new HjemAkt.FunctionEntry(R.drawable.todo,		R.string.opgaver,				"TodoView",				new Runnable() {public void run() {ths.startActivity(new Intent(ths, OpgavelisteAkt.class));
			
		}}),
		
		new HjemAkt.FunctionEntry(R.drawable.todo,		R.string.ny_opgave_her,			"TodoView",				new Runnable() {public void run() {
			
			ths.startActivity(new Intent(ths, OpgaveNyRedigerAkt.class));
		}}),
		
		
		new HjemAkt.FunctionEntry(R.drawable.sales,		R.string.varer,					"ProductView",			new Runnable() {public void run() {
			
			ths.startActivity(new Intent(ths, ProduktlisteFrag.class));
		}}),
		
		new HjemAkt.FunctionEntry(R.drawable.sync,		R.string.synkroniser,				"hvis_auth",		new Runnable() {public void run() {

			/**
			 * Kør kommandoer der skal køres en gang i døgnet
			 */
			for (Commands k : App.diverseKommandoerDerSkalKøresEnGangIDøgnet) try {Commands.queue.enqueue(k, new JSONObject());} catch (java.lang.Exception e) {App.rapporterOgvisFejl(e);}

			// Each daily command is enqueued with an empty JSON object, and a failure on one is
			// reported while the loop goes on. flush is called once, after the loop, so every
			// enqueued command is already queued. Then the service is started with the command
			// name in the "dk.garsavio.command" extra.
			Commands.queue.flush();
			
			ths.startService(new Intent(App.ctx, MbIntentService.class).putExtra("dk.garsavio.command", "EVENT_getCustomersTodosProductsEtcByLastChange"));
			
		}}),

		new HjemAkt.FunctionEntry(R.drawable.home,		R.string.web_app,				"hvis_auth",		new Runnable() {public void run() {
			ths.startActivity(new Intent(Intent.ACTION_VIEW, Konfiguration.getGarsavioUserPageUri()));
		}}),		
		
		new HjemAkt.FunctionEntry(R.drawable.settings,		R.string.konfigurer,			"altid",			new Runnable() {public void run() {
			ths.startActivity(new Intent(ths, KonfigurerAkt.class));
		}}),
		
		
		/*
		 * Private funktioner
		 */
		
		new HjemAkt.FunctionEntry(R.drawable.garsavio,		"Test Spørgeskema",				"hvis_udv",			new Runnable() {public void run() {		
	        Bundle b = new Bundle();
	        // The two questionnaire entries differ only in the "url" argument passed to
	        // SpoergerskemaFrag.
	        b.putString("url", "x2");
			visFragment(new SpoergerskemaFrag(), b);
		}}),

		new HjemAkt.FunctionEntry(R.drawable.garsavio,		"Spørgeskema ekstern URL",				"hvis_udv",			new Runnable() {public void run() {		
	        Bundle b = new Bundle();
	        b.putString("url", "x3");
			visFragment(new SpoergerskemaFrag(), b);
		}}),
		
		new HjemAkt.FunctionEntry(R.drawable.settings,		"Konf demoløsning",				"hvis_udv",			new Runnable() {public void run() {
			// These two entries open the configuration screen with different "kode" extras.
			ths.startActivity(new Intent(ths, KonfigurerAkt.class).putExtra("kode", "T2345-123"));
		}}),

		new HjemAkt.FunctionEntry(R.drawable.settings,		"Konf rigtige data",				"hvis_udv",			new Runnable() {public void run() {
			ths.startActivity(new Intent(ths, KonfigurerAkt.class).putExtra("kode", "T2355-123"));
		}}),

	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
		
		try {
			// An exception from the entry is reported and shown, not rethrown, so the title below
			// is still updated. When called from onCreate with null views, only position is read.
			HjemAkt.FunctionEntry fe = funktioner[position];
			fe.run.run();
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
		
		setTitle(funktioner[position].description);
	}

	@Override
	public void setTitle(CharSequence title) {
		// mTitle is stored on every call so that onDrawerClosed can restore it; the action bar is
		// touched only when App.v11() is true, matching the guard in onCreate.
		mTitle = title;
		if (App.v11()) {
			invalidateOptionsMenu(); // creates call to
										// onPrepareOptionsMenu()
			getActionBar().setTitle(mTitle);
		}
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public class FunctionEntryAdapter extends MinBaseAdapter {

		@Override
		public int getCount() {
			return funktioner.length;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			// Each row is inflated from the list item layout and filled with the icon and
			// description of the entry at the same position.
			v = getLayoutInflater().inflate(R.layout.skrald_navdrv_drawer_list_item, null);

			TextView tv = (TextView)v.findViewById(R.id.grid_entry_text);
			ImageView iv = (ImageView)v.findViewById(R.id.grid_entry_image);

			HjemAkt.FunctionEntry fe = funktioner[position];
			iv.setImageResource(fe.icon);
			tv.setText(fe.description);
			return v;
		}

	}	
	
}
