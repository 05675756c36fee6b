package dk.garsavio.sted;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import dk.garsavio.App;
import dk.garsavio.komm.Commands;

/** Stedbestemmelse: seneste kendte placering og start af stedlogning. */
public class LocationUtils {
	/** En placering der er ældre end dette (ms), er ikke frisk */
	private static final long FRISK_MS = 60 * 1000;

	/**
	 * Den nyeste kendte placering fra LocationManagers udbydere og stedlogningen; inden for et minut
	 * vinder den mest præcise. Aldrig null: er intet kendt, er bredde- og længdegrad 0 og tiden 0.
	 */
	public static Location getLastBestLocation() {
		Location bedst = Commands.queue.sidsteRegisterRawGPSLocation;
		for (String udbyder : App.lm.getProviders(false)) {
			Location l = App.lm.getLastKnownLocation(udbyder);
			if (l != null && erBedre(l, bedst)) bedst = l;
		}
		return bedst != null ? bedst : new Location("ukendt");
	}

	private static boolean erBedre(Location l, Location bedst) {
		if (bedst == null) return true;
		long nyere = l.getTime() - bedst.getTime();
		if (Math.abs(nyere) > FRISK_MS || !l.hasAccuracy() || !bedst.hasAccuracy()) return nyere > 0;
		return l.getAccuracy() < bedst.getAccuracy();
	}

	/**
	 * Starter stedlogningen, hvis den ikke kører (kaldes igen og igen). Med tvingFrisk bedes desuden
	 * om én frisk placering med det samme.
	 */
	public static void startLocationLogning(boolean tvingFrisk) {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.ctx) != ConnectionResult.SUCCESS) {
			GammelStedplacering.instans.startStedplacering(3);
		} else {
			// En ny instans beder selv om placeringer fra start, så den første er allerede frisk
			if (NyStedplacering.instans == null) NyStedplacering.instans = new NyStedplacering();
			else if (tvingFrisk) NyStedplacering.instans.tvingFrisk();
		}
	}

	/** Starter en ny stedbestemmelse, hvis den seneste placering ikke er frisk */
	public static void tjekFriskStedbestemmelse() {
		if (System.currentTimeMillis() - getLastBestLocation().getTime() > FRISK_MS) {
			startLocationLogning(true);
		}
	}
}
