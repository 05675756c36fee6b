/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.common.GooglePlayServicesUtil),
 * which can't be had. "Available" here means that Android's LocationManager, which the stand-in
 * LocationClient hands on to, is there.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	/** A plain dialog naming the error */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Stedbestemmelse er ikke tilgængelig (fejl " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
