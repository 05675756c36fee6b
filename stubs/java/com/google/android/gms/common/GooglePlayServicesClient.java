/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.common.GooglePlayServicesClient),
 * which can't be had: the callbacks of a client's connection. The stand-in LocationClient implements it
 * and hands on to Android's LocationManager.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
