/*
 * Shows one tool's stored details and lets the user pick it up, set it down, use it or install it.
 * The activity loads the Tool row from the launch extras, fills the text views and then shows the
 * buttons that fit whether the tool is being carried. Each action sends a command with the tool id
 * and the last best location through Commands.queue, then closes the screen. Pick-up and set-down
 * also queue refreshes of nearby and own tools and flush the queue.
 */
package dk.garsavio.akt.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.BasisAktivitet;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Tool;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.sql.SQLException;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class UdstyrInfoAkt  extends BasisAktivitet implements View.OnClickListener{
	
	/**
	 * Tool id from the "toolid" extra, or -1 when the extra is absent; the command JSON is built
	 * from this field, except in sætNed.
	 */
	private int toolId;
	/**
	 * Chooses which buttons Btvisibility shows; false when the launch extras leave it out.
	 */
	private boolean isCarrying=false;
	private Dao<Tool, Integer> toolDao=null;
	private Tool tool=null;
	private TextView titleTv=null,codeTv=null,makeTv=null,modelTv=null,carrierTv=null,usertextTv=null
			,nextServiceTv=null,nummerTv=null,serialNumberTv=null,containedinTv=null,installedTv=null,classToolTv=null,groupTv=null;
	
	private Button saml_opBt=null;
	private Button sæt_nedBt=null;
	private Button useBt=null;
	private Button installToolBt=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udstyr_info_akt);
		Log.d("REZA", "UdstyrInfoAkt");
		Bundle b = getIntent().getExtras();

		// With no extras nothing is loaded or bound, so the layout stays as inflated.
		if (b != null) {
			toolId=b.getInt("toolid", -1);
			isCarrying=b.getBoolean("isCarrying");
			// If the lookup throws, tool stays null and the null branch below closes the screen.
			try {
				toolDao=getServerDbHelper().getToolDao();
				tool= toolDao.queryForId(toolId);
			} catch (SQLException e) {
				App.rapporterOgvisFejl(e);
			}
			
			// This covers a missing row and the -1 default id, so every later method can read tool
			// without a null check.
			if (tool==null) {
				Log.rapporterFejl("Can not Find:"+ toolId+ " tool in DB");
				getResources().getString(R.string.ErrorDisp);
				App.kortToast( getResources().getString(R.string.ErrorDisp));
				finish();
				return;
			}
			// Must run before the setText calls, because the view fields stay null until
			// findViewById fills them.
			allComponentInit();
			titleTv.setText(tool.getName());
			codeTv.setText(tool.getCode());
			makeTv.setText(tool.getMake());
			modelTv.setText(tool.getModel());
			carrierTv.setText(tool.getCarrier_usertext());
			usertextTv.setText(tool.getUsertext());
			nextServiceTv.setText(tool.getNextservice());
			nummerTv.setText(tool.getNumber());
			serialNumberTv.setText(tool.getSerialnumber());
			containedinTv.setText(tool.getContainedintext());
			installedTv.setText(tool.getInstalled_placetext());
			classToolTv.setText(tool.getClassTool());
			groupTv.setText(tool.getGroup());
			Btvisibility();
		}
	}

	/**
	 * Binds every view and button once and makes this activity the listener for all four buttons,
	 * so onClick tells them apart by view id.
	 */
	private void allComponentInit() {
		titleTv=(TextView) findViewById(R.id.TvTitle);
		codeTv=(TextView) findViewById(R.id.TvCode);
		makeTv=(TextView) findViewById(R.id.TvMake);
		modelTv=(TextView) findViewById(R.id.TvModel);
		carrierTv=(TextView) findViewById(R.id.TvCarrier);
		usertextTv=(TextView) findViewById(R.id.TvUsertext);
		nextServiceTv=(TextView) findViewById(R.id.TvNextService);
		nummerTv=(TextView) findViewById(R.id.TvNummer);
		serialNumberTv=(TextView) findViewById(R.id.TvSerialNumber);
		containedinTv=(TextView) findViewById(R.id.TvContainin);
		installedTv=(TextView) findViewById(R.id.TvInstalledBy);
		classToolTv=(TextView) findViewById(R.id.TvClassTool);
		groupTv=(TextView) findViewById(R.id.TvGroup);
		saml_opBt=(Button) findViewById(R.id.BtSaml_op);
		sæt_nedBt=(Button) findViewById(R.id.BtSæt_ned);
		useBt=(Button) findViewById(R.id.BtUse);
		installToolBt=(Button) findViewById(R.id.BtInstallTool);
		
		saml_opBt.setOnClickListener(this);
		sæt_nedBt.setOnClickListener(this);
		useBt.setOnClickListener(this);
		installToolBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BtSaml_op:
			// A contained or installed tool needs confirmation first. For a tool that is only
			// installed, the message is the install alert plus its place text, then the pick-up
			// question. "No" does nothing, and the screen stays open.
			if (tool.isContainedin() || tool.isIs_installed()) {
				String msg="";
				// This assigns rather than appends, so the contained line always comes first and
				// the install line is added after it.
				if (tool.isContainedin()) {
					msg= getResources().getString(R.string.containAlert)+" "
							+tool.getContainedintext()+".\n";
				}if (tool.isIs_installed()) {
					msg+=getResources().getString(R.string.installAlert)+" "
							+tool.getInstalled_placetext()+".\n";
				}
				msg+=getResources().getString(R.string.pickupAlert);
				new AlertDialog.Builder(ths)
				.setTitle(getResources().getString(R.string.saml_op)+"!")
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	pickUp();
			        }
			    })
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .show();
			}else {
				pickUp();
			}
			break;

		case R.id.BtSæt_ned:
			// Disabling the button before the work blocks a second tap while the screen is
			// closing.
			sæt_nedBt.setEnabled(false);
			sætNed();
			finish();
			break;
		case R.id.BtUse:
			useBt.setEnabled(false);
			// Any exception here, from reading the location, building the JSON or sending, is only
			// logged, and the screen still closes below.
			try {
				Location placering=LocationUtils.getLastBestLocation();
				Commands.queue.send(Commands.UseTool, new JSONObject().put("toolid",toolId).put("longitude",placering.getLongitude()).put("latitude",placering.getLatitude()));
				App.kortToast(ths.getString(R.string.udstyret___Anvendest,tool.getName()));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
			finish();
			break;
		case R.id.BtInstallTool:
			installToolBt.setEnabled(false);
			try {
				Location placering=LocationUtils.getLastBestLocation();
				Commands.queue.send(Commands.InstallTool, new JSONObject().put("toolid",toolId).put("longitude",placering.getLongitude()).put("latitude",placering.getLatitude()));
				App.kortToast(ths.getString(R.string.udstyret___Er_Installeret,tool.getName()));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}		
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * When carrying, pick-up is hidden and set-down is shown, while use and install appear only
	 * when Checkin reports a check-in. When not carrying, only pick-up is shown.
	 */
	private void Btvisibility() {
		if (isCarrying) {
			saml_opBt.setVisibility(View.GONE);
			sæt_nedBt.setVisibility(View.VISIBLE);
			if (Checkin.isCheckedIn()) {
				useBt.setVisibility(View.VISIBLE);
				installToolBt.setVisibility(View.VISIBLE);
			}else {
				useBt.setVisibility(View.GONE);
				installToolBt.setVisibility(View.GONE);
			}
		}else{
			saml_opBt.setVisibility(View.VISIBLE);
			sæt_nedBt.setVisibility(View.GONE);
			useBt.setVisibility(View.GONE);
			installToolBt.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Does nothing unless the ToolsManualPickup feature is on. Otherwise it queues a nearby-tools
	 * request for the current location and does not flush.
	 */
	private void getNearbyTools() {
		if (App.harFeature("ToolsManualPickup")) {
			try {
				Location placering = LocationUtils.getLastBestLocation();
				Commands.queue.enqueue(Commands.GetNearbyTools, new JSONObject().put("longitude", placering.getLongitude()).put("latitude", placering.getLatitude()));
			} catch (Exception e) {
				Log.rapporterFejl(e);
			}
		}
	}
	
	/**
	 * Queues the set-down command with an empty answer, a toast, and refresh requests, then
	 * flushes them together. The set-down runs even after the error report for a positive
	 * getQfonsetdown value.
	 */
	private void sætNed() {
		if (tool.getQfonsetdown() > 0) {
			App.rapporterOgvisFejl(new Exception("Der skulle udfyldes et spørgeskema, men det er ikke implementeret.\n" + tool.getId()));
		}
		try {
			Location placering = LocationUtils.getLastBestLocation();
			Commands.queue.enqueue(Commands.SetDownTool, new JSONObject().put("toolid", tool.getId()) .put("longitude", placering.getLongitude()).put("latitude", placering.getLatitude()).put("answer", ""));
			App.kortToast(ths.getString(R.string.udstyret___blev_sat_ned,tool.getName()));
			getNearbyTools();
			Commands.queue.enqueue(Commands.GetMyTools);
			Commands.queue.flush();
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
	}
	
	/**
	 * Runs both from the direct path and from the dialog's "yes", so it disables the button
	 * itself. It queues pick-up plus the refresh requests, flushes, and closes whether or not the
	 * send failed.
	 */
	private void pickUp() {
		saml_opBt.setEnabled(false);
		try {
			Location placering = LocationUtils.getLastBestLocation();
			Commands.queue.enqueue(Commands.PickupTool, new JSONObject().put("toolid", toolId).put("longitude", placering.getLongitude()).put("latitude", placering.getLatitude()));
			getNearbyTools();
			Commands.queue.enqueue(Commands.GetMyTools);
			Commands.queue.flush();
		} catch (Exception e) {
			Log.rapporterFejl(e);
		}
		finish();
	}
}
