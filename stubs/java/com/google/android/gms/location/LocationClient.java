/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.location.LocationClient),
 * which can't be had. It hands on to Android's LocationManager: connecting looks the service up,
 * and each request becomes a LocationManager request on the main looper that ends after its
 * number of fixes or its expiration.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private LocationManager lm;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	/** Calls onConnected, or onConnectionFailed when there is no LocationManager */
	public void connect() {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
		else connectionCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return lm != null;
	}

	/** Each call is a request of its own; it ends after numUpdates fixes or expirationDuration ms */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER
				: lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
		final android.location.LocationListener forwarder = new android.location.LocationListener() {
			int count;
			long last;

			@Override public void onLocationChanged(Location location) {
				if (count > 0 && location.getTime() - last < request.fastestInterval) return;
				last = location.getTime();
				if (++count >= request.numUpdates) lm.removeUpdates(this);
				listener.onLocationChanged(location);
			}
			@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
			@Override public void onProviderEnabled(String provider) { }
			@Override public void onProviderDisabled(String provider) { }
		};
		lm.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
		if (request.expirationDuration < Long.MAX_VALUE) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override public void run() { lm.removeUpdates(forwarder); }
			}, request.expirationDuration);
		}
	}
}
