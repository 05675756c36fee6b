/*
 * Stand-in for the BugSense crash-reporting client (com.bugsense.trace.BugSenseHandler): the
 * service is gone and its library is not served by any Maven registry. It only writes to logcat.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context ctx, String apiKey) {
		Log.i(TAG, "session started for " + ctx.getPackageName());
	}

	public static void sendException(Exception e) {
		Log.e(TAG, "exception reported", e);
	}
}
