/*
 * Shows tool categories as a grid of entries, each with a label, an icon taken from a resource or
 * from stored image bytes, and a Runnable. enabledFunctions is the list the grid displays:
 * loadClassTool and loadGroup copy entries from classfunktions or groupfunktions into it and
 * refresh the adapter. enabledFunctionsInit adds a ".." back entry while group level is shown;
 * that entry's Runnable switches to class level, clears the list, re-adds the init entries and
 * reloads the classes. onCreateView sets up the grid and the three DAOs.
 */
package dk.garsavio.akt.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.akt.BasisFragment;
import dk.garsavio.diverse.MinBaseAdapter;
import dk.garsavio.model.Icon;
import dk.garsavio.model.Tool;
import dk.garsavio.model.ToolClassTool;
import dk.garsavio.model.ToolGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import syvetec.Garsavio.R;

public class UdstyrslisteBaseCategoryFrag extends BasisFragment {

	public static final String ALL_FT = "ALL";
	/**
	 * Feature tag given to the ".." back entry.
	 */
	public static final String BACK_FT = "BACK";
	public static final String CARRIES = "CARRIES";

	protected Dao<Tool, Integer> toolDao = null;
	protected Dao<ToolClassTool, Integer> toolClassTooleDao = null; 
	protected Dao<ToolGroup, Integer> toolGroupDao = null; 
	
	/**
	 * Backs the grid; the adapter reads size and entries straight from this list.
	 */
	protected final ArrayList<ToolFunctionEntry> enabledFunctions = new ArrayList<ToolFunctionEntry>();
	protected FunctionEntryAdapter enabledFunctionsAdapter = null;
	
	protected int resourceId = R.drawable.tools;
	
	protected final HashSet<String> classToolContainer = new HashSet<String>();
	protected final HashSet<String> groupContainer = new HashSet<String>();

	// Entries are shown in the order they were added.
	protected HashSet<ToolFunctionEntry> classfunktions = new LinkedHashSet<ToolFunctionEntry>(); 
	protected HashSet<ToolFunctionEntry> groupfunktions = new LinkedHashSet<ToolFunctionEntry>(); 
	
	/**
	 * True while class entries are shown; the back entry is added only when false.
	 */
	protected boolean isCatagoryClass = true; 

	protected GridView gridView=null; 

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.udstyrsliste_category_frag, inflater, container);

        Log.d("REZA", "UdstyrslisteBaseCategoryFrag");
		
		gridView = (GridView) findViewById(R.id.GvClassTools);
		enabledFunctionsAdapter = new FunctionEntryAdapter();
		gridView.setAdapter(enabledFunctionsAdapter);

		try {
			toolDao = getServerDbHelper().getToolDao();
			toolClassTooleDao = getServerDbHelper().getToolUniqueDao(); 
			toolGroupDao  = getServerDbHelper().getToolGroupDao(); 			
		} catch (SQLException e){
			Log.rapporterFejl(e);
		}

		return rod;
	}


	protected void enabledFunctionsInit () {
		// Used only to supply the ".." label for the back entry.
		Tool tooltemp = new Tool(415645,"Temp");

			if (!isCatagoryClass) {
				tooltemp.setGroup("..");
				tooltemp.setClassTool("..");

					ToolFunctionEntry back = new ToolFunctionEntry(resourceId, tooltemp.getGroup(), null, BACK_FT, 
							new Runnable() {
								@Override
								public void run() {
									isCatagoryClass = true; 
									enabledFunctions.clear();
									enabledFunctionsInit();
									loadClassTool(); 
									
								}
							});
					enabledFunctions.add(back);
				
			}	
	}


	protected void loadClassTool() {
		// Appends without clearing, so callers clear enabledFunctions first to avoid duplicates.
		for (final ToolFunctionEntry fe : classfunktions) {
			enabledFunctions.add(fe);
		}
		enabledFunctionsAdapter.notifyDataSetChanged();
	}

	protected void loadGroup() {
		for (final ToolFunctionEntry fe : groupfunktions) {
			enabledFunctions.add(fe);
		}
		enabledFunctionsAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps only groups whose parents equals the given class name.
	 */
	protected void loadGroup(String classToolStr) {
		for (final ToolFunctionEntry fe : groupfunktions) {
			if (fe.parents.equals(classToolStr))
				enabledFunctions.add(fe);
		}
		enabledFunctionsAdapter.notifyDataSetChanged();
	}

	/**
	 * One grid cell. The Icon constructor sets iconIsinDb so the adapter decodes stored bytes; the
	 * others use a drawable resource id.
	 */
	public static class ToolFunctionEntry {
		public String description;
		public int icon;
		public Icon iconDb = null;
		public Runnable run;
		boolean blokeretHvisDBUnderOpdatering;
		public String parents;
		private String feature;
		boolean iconIsinDb = false;

		public ToolFunctionEntry(int icon, String description, String parents, String feature, Runnable run) {
			this.description = description;
			this.icon = icon;
			this.run = run;
			this.parents = parents; 
			this.feature = feature;
		}

		public ToolFunctionEntry(Icon icon, String description, String parents, String feature, Runnable run) {
			this.description = description;
			this.iconDb = icon;
			this.run = run;
			this.iconIsinDb = true;
			this.iconDb = icon;
			this.parents = parents;
			this.feature = feature;
		}

		/**
		 * Resolves the label through App.ctx and marks whether the entry is greyed out during a
		 * database update.
		 */
		public ToolFunctionEntry(int icon, int descriptionId, boolean blokeretHvisDBUnderOpdatering, String parents,
				String feature, Runnable run) {
			this(icon, App.ctx.getString(descriptionId), parents, feature, run);
			this.blokeretHvisDBUnderOpdatering = blokeretHvisDBUnderOpdatering;
		}

		public ToolFunctionEntry(int icon, int descriptionId, String parents, String feature, Runnable run) {
			this(icon, App.ctx.getString(descriptionId), parents, feature, run);
		}

		public String getFeature() {
			return this.feature;
		}

	}

	protected class FunctionEntryAdapter extends MinBaseAdapter {

		@Override
		public int getCount() {
			return enabledFunctions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.hjem_celle, null);
			ToolFunctionEntry fe = enabledFunctions.get(position);
			((TextView) v.findViewById(R.id.grid_entry_text)).setText(fe.description);
			// The label is enabled unless an update is pending and the entry blocks during
			// updates: pending with the flag set disables it, every other case enables it.
			v.findViewById(R.id.grid_entry_text).setEnabled(
					!MbIntentService.venter_på_getCustomersTodosProductsEtcByLastChange
							|| !fe.blokeretHvisDBUnderOpdatering);
			if (fe.iconIsinDb && fe.iconDb != null) {
				Bitmap ikon = BitmapFactory.decodeByteArray(fe.iconDb.getImageBytes(), 0, fe.iconDb.getImageBytes().length);
				// decodeByteArray returns null for bytes it cannot decode; the image view then
				// keeps its layout default.
				if (ikon != null) {
					((ImageView) v.findViewById(R.id.grid_entry_image)).setImageBitmap(ikon);
				}
			} else
				((ImageView) v.findViewById(R.id.grid_entry_image)).setImageResource(fe.icon);
			return v;
		}
	}

}
