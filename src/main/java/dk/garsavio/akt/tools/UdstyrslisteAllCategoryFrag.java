/*
 * Grid of tool categories with two levels: tool classes, then the groups inside a chosen class.
 * init builds one entry per class and one per group from the DAOs. Tapping a class switches to
 * group mode and loads that class's groups. Tapping a group opens UdstyrlisteAkt with TOOL_Alle
 * and the class and group as extras. Taps are looked up by position in enabledFunctions, which the
 * loader methods fill.
 */
package dk.garsavio.akt.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.db.Tools;
import dk.garsavio.model.ToolClassTool;
import dk.garsavio.model.ToolGroup;

import java.sql.SQLException;
import java.util.List;

import syvetec.Garsavio.R;

public class UdstyrslisteAllCategoryFrag extends UdstyrslisteBaseCategoryFrag
		implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d("REZA", "UdstyrslisteAllCategoryFrag");
		setRetainInstance(true);
		gridView.setOnItemClickListener(this);
		// init runs only at the class level. After a class was chosen, the group state is left as
		// it is.
		if (isCatagoryClass) {
			init();
		}
		return rod;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			ToolFunctionEntry fe = enabledFunctions.get(position);
			// Entries marked as blocked during a DB update are refused with a toast while the
			// service is waiting for its sync. Any exception from an action is reported and shown.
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

	/**
	 * All three lists are cleared first, so repeated calls never duplicate entries. If either DAO
	 * is null, nothing is loaded and the lists stay empty.
	 */
	private void init() {
		classfunktions.clear();
		groupfunktions.clear();
		enabledFunctions.clear();
		if (toolClassTooleDao != null && toolGroupDao != null) {
			try {
				final List<ToolClassTool> tempClasstool = toolClassTooleDao.queryForAll();
				final List<ToolGroup> tempGroup = toolGroupDao.queryForAll();
				for (final ToolClassTool toolClassTool : tempClasstool) {
					ToolFunctionEntry fe = new ToolFunctionEntry(resourceId,
							toolClassTool.getClassTool(), null,
							Tools.classTool.col(), new Runnable() {

								@Override
								public void run() {
									isCatagoryClass=false;
									enabledFunctions.clear();
									enabledFunctionsInit();
									// Loads only the groups of the tapped class into the grid.
									loadGroup(toolClassTool.getClassTool());
								}
							});
					classfunktions.add(fe);
				}
				for (final ToolGroup toolGroup : tempGroup) {
					ToolFunctionEntry fe = new ToolFunctionEntry(resourceId,
							toolGroup.getGroup(), toolGroup.getClassTool(),
							Tools.group.name(), new Runnable() {
								
								@Override
								public void run() {
									Intent in = new Intent(
											getActivity(),
											UdstyrlisteAkt.class);
									in.putExtra(UdstyrlisteAkt.TOOL_LOAD, UdstyrlisteAkt.TOOL_Alle);
									in.putExtra(Tools.classTool.name(),toolGroup.getClassTool());
									in.putExtra(Tools.group.name(),toolGroup.getGroup());
									startActivity(in);
								}
							});
					groupfunktions.add(fe);
				}
				// Runs only after both lists are built. If a query throws, it is skipped and the
				// error is just logged.
				loadClassTool();
			} catch (SQLException e) {
				Log.rapporterFejl(e);
			}
		}
	}
}
