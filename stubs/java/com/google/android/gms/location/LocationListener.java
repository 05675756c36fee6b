/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.location.LocationListener),
 * which can't be had: receives the fixes that the stand-in LocationClient gets from Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
