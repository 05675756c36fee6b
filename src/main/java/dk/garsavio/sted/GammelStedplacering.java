package dk.garsavio.sted;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.TekstTilTale;
import dk.garsavio.komm.Commands;

/**
 * Stedplacering direkte gennem Androids LocationManager (GPS og netværk), når NyStedplacering ikke
 * kan bruges. Hver placering går videre til køen.
 */
public class GammelStedplacering implements LocationListener {

	public static final GammelStedplacering instans = new GammelStedplacering();
	/** Antal placeringer der mangler, før opdateringerne stoppes */
	private int mangler;

	/** Indsamler n placeringer og stopper så */
	public void startStedplacering(int n) {
		boolean kører = mangler > 0;
		mangler = Math.max(mangler, n);
		if (kører) return;
		Log.d(getClass().getSimpleName(), "startStedplacering(" + n);
		boolean startet = false;
		for (String udbyder : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!App.lm.isProviderEnabled(udbyder)) continue;
			App.lm.requestLocationUpdates(udbyder, 0, 0, this, Looper.getMainLooper());
			startet = true;
		}
		// Uden en udbyder kommer der ingen placeringer; næste kald prøver igen
		if (!startet) mangler = 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(getClass().getSimpleName(), "onLocationChanged( " + location);
		if (App.prefsIndstillinger.getBoolean("tale", false)) {
			TekstTilTale.tal("gammel placering.");
		}
		if (--mangler <= 0) {
			mangler = 0;
			App.lm.removeUpdates(this);
		}
		Commands.queue.registerRawGPSLocation(location);
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
	@Override public void onProviderEnabled(String provider) { }
	@Override public void onProviderDisabled(String provider) { }
}
