/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.location.LocationRequest),
 * which can't be had: what the stand-in LocationClient asks Android's LocationManager for.
 */
package com.google.android.gms.location;

public class LocationRequest {
	/** GPS first; other priorities use the network provider */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval = 60 * 60 * 1000;
	long fastestInterval = 0;
	long expirationDuration = Long.MAX_VALUE;
	int numUpdates = Integer.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/** The wanted time between fixes (ms) */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** Fixes closer together than this (ms) are not passed on */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/** The request ends this long (ms) after it is made */
	public LocationRequest setExpirationDuration(long millis) {
		expirationDuration = millis;
		return this;
	}

	/** The request ends after this many fixes */
	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	@Override
	public String toString() {
		return "LocationRequest{priority=" + priority + ", interval=" + interval + ", fastest=" + fastestInterval
				+ ", expiration=" + expirationDuration + ", numUpdates=" + numUpdates + "}";
	}
}
