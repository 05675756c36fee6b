/*
 * Hosts the tool list tabs in a ViewPager, choosing the tabs from the TOOL_LOAD extra and the
 * stored "isCategorize" preference. A missing or unknown load value shows the full set: carried,
 * nearby when the feature is on, and all, either flat or by category. The settings menu toggles
 * the category mode, saves it, and restarts the activity so onCreate builds the tabs again.
 */
package dk.garsavio.akt.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.BasisAktivitet;
import dk.garsavio.akt.OpgavelisteAkt;

import syvetec.Garsavio.R;

public class UdstyrlisteAkt extends BasisAktivitet {

	public static final String TOOL_LOAD = "TOOL_LOAD";
	public static final String TOOL_Category = "TOOL_Category";
	/**
	 * Values of the TOOL_LOAD extra read in onCreate.
	 */
	public static final int TOOL_Home = 0, TOOL_CARRIES = 1, TOOL_NearBy = 2
			, TOOL_Alle = 3, TOOL_AlleFrag = 4;
	private OpgavelisteAkt.VariabelFaneAdapter faneAdapter;
	private ViewPager viewPager = null,viewPager0=null;
	/**
	 * isCheck holds the dialog's pending choice, and isCategorize holds the saved mode.
	 */
	private boolean isCategorize=false,isCheck=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opgaveliste_akt);// lidt bimse, men får lige den
													// brugt.
		Log.d("REZA", "UdstyrlisteAkt");
		Bundle args = getIntent().getExtras();
		if (args == null) {
			args = new Bundle();
		}

		isCategorize= App.prefs.getBoolean("isCategorize", false);
		// Starts the pending choice equal to the saved mode, so pressing OK without toggling
		// changes nothing.
		isCheck=isCategorize;
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager0 = (ViewPager) findViewById(R.id.pager0);
		faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		// The default of -1 matches no case, so it falls to default, which does the same as
		// TOOL_AlleFrag.
		int load = args.getInt(TOOL_LOAD, -1);
		switch (load) {
		case TOOL_Home:
			faneAdapter.tilføj(getString(R.string.tools),new UdstyrslisteAllCategoryFrag(),null);
			break;
		case TOOL_CARRIES:
			faneAdapter.tilføj(getString(R.string.bærer_på), new UdstyrslisteFrag(), args);
			break;
		case TOOL_NearBy:
			if (App.harFeature("ToolsManualPickup")) {
				// Without the ToolsManualPickup feature this adds no tab, and the pager gets an
				// empty adapter.
				faneAdapter.tilføj(getString(R.string.i_nærheden),new UdstyrslisteFrag(), putString(args, "i nærheden", "1"));
			}
			break;
		case TOOL_Alle:
			faneAdapter.tilføj(getString(R.string.tools),new UdstyrslisteAlleFrag(), args);
			break;
		case TOOL_AlleFrag:
			if (isCategorize) {
				showAllCategorize(args);
			}else {
				showAll(args);
			}
			break;
		default:
			if (isCategorize) {
				showAllCategorize(args);
			}else {
				showAll(args);
			}
			break;
		}
		// In showAll and showAllCategorize, faneAdapter may have been replaced, so this pager gets
		// only the tabs added after the swap.
		viewPager.setAdapter(faneAdapter);	
	}
	
	/**
	 * When the layout has pager0, the carried tab goes alone into the first adapter on pager0, and
	 * a new adapter gathers the nearby and all tabs for viewPager. Without pager0, all tabs stay
	 * in one adapter.
	 */
	private void showAll(Bundle args) {
		faneAdapter.tilføj(getString(R.string.bærer_på), new UdstyrslisteFrag(),
				args);
		if (viewPager0 != null) {
			viewPager0.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}
		if (App.harFeature("ToolsManualPickup")) {
			faneAdapter.tilføj(getString(R.string.i_nærheden),new UdstyrslisteFrag(), putString(args, "i nærheden", "1"));
		}
		faneAdapter.tilføj(getString(R.string.alle),new UdstyrslisteAlleFrag(), args);
	}
	
	/**
	 * Same split as showAll, but it uses the category fragments.
	 */
	private void showAllCategorize(Bundle args) {
		faneAdapter.tilføj(getString(R.string.bærer_på), new UdstyrslisteCategoryFrag(),
				args);
		if (viewPager0 != null) {
			viewPager0.setAdapter(faneAdapter);
			faneAdapter = new OpgavelisteAkt.VariabelFaneAdapter(getSupportFragmentManager());
		}
		if (App.harFeature("ToolsManualPickup")) {
			faneAdapter.tilføj(getString(R.string.i_nærheden),new UdstyrslisteCategoryFrag(), putString(args, "i nærheden", "1"));
		}
		faneAdapter.tilføj(getString(R.string.alle),new UdstyrslisteAllCategoryFrag(), args);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menupkt__settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.MiSettings) {
			AlertDialogView();
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void AlertDialogView() {
		CharSequence[] items = { "Categorized" };
		// The single checkbox and the pending choice start at the saved mode, so a choice left by a
		// cancelled dialog is not saved. Ticking it only updates isCheck until OK is pressed.
		isCheck=isCategorize;
		boolean[] checkedItems={isCategorize};
		AlertDialog.Builder builder = new AlertDialog.Builder(ths);
		builder.setTitle(getResources().getString(R.string.indstillinger));				
		
		builder.setMultiChoiceItems(items,checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						isCheck=isChecked;
					}
				});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// This reads as (!isCheck) == isCategorize, so it is true only
								// when the pending choice differs from the saved mode.
								if (!isCheck==isCategorize) {
									isCategorize=isCheck;
									App.prefs.edit().putBoolean("isCategorize",isCategorize).commit();
									// Finishing and starting the same intent rebuilds the tabs
									// under the new mode while keeping the original extras.
									finish();
									startActivity(getIntent());
								}
							}
						});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
