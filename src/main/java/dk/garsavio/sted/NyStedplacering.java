package dk.garsavio.sted;

import android.app.Dialog;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.TekstTilTale;
import dk.garsavio.komm.Commands;

import java.util.ArrayList;

/**
 * Location updates through the Play services LocationClient; every fix is handed to
 * Commands.queue. Creating an instance starts the connection at once.
 */
public class NyStedplacering implements
	LocationListener,
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener
	 {

	public static NyStedplacering instans;
	public static ArrayList<Location> stedplaceringslog = new ArrayList<Location>();
	public LocationClient locationClient;
	

	public NyStedplacering() {
		// The same object serves as connection and failure callback, so onConnected or
		// onConnectionFailed follows the connect call below.
		locationClient = new LocationClient(App.ctx, this, this);
		
		Log.d(getClass().getSimpleName(), " KONSTRUKTØR kalder locationClient.connect()");
		locationClient.connect();
	}

	@Override
	public void onConnected(Bundle values) {
		Log.d(getClass().getSimpleName(), "onConnected( " + values);
		if(App.udvikling) App.langToast("ny stedplacering onConnected()");
		
		LocationRequest locationRequest; 
		locationRequest = LocationRequest.create();
		// Ask for a fix every 6 minutes (6 * 60 * 1000 = 360000 ms), but accept fixes other apps
		// trigger as often as once a minute.
		locationRequest.setInterval(6*60 * 1000); // 360 sekunder
		// højst én opdatering i minuttet
		locationRequest.setFastestInterval(60 * 1000);
		
		locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );

		// Register for location updates using this listener
		locationClient.requestLocationUpdates(
		        locationRequest, 
		        this
		    );
		Log.d(getClass().getSimpleName(), "Venter på onLocationChanged 1 ...." + locationRequest );
	}

	/**
	 * Asks for one fresh high-accuracy fix. When not connected it only reconnects; onConnected
	 * then registers the regular 6-minute request, not a single fix.
	 */
	public void tvingFrisk() {
		if ( !locationClient.isConnected() ) {
			locationClient.connect();
		} else {
			LocationRequest locationRequest; 
			locationRequest = LocationRequest.create();
			locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
			// forespørgslen udløber efter 10 sekunder
			locationRequest.setExpirationDuration(10 * 1000);
			// A single update, and the request ends after 10 seconds even with no fix, so repeated
			// calls do not leave lasting requests behind. It goes to a listener of its own, as a
			// request on this listener would replace the regular 6-minute one.
			locationRequest.setNumUpdates(1);
			locationClient.requestLocationUpdates(
			        locationRequest, 
			        new LocationListener() {
			        	@Override
			        	public void onLocationChanged(Location location) {
			        		NyStedplacering.this.onLocationChanged(location);
			        	}
			        }
			    );
	
			Log.d(getClass().getSimpleName(), "Venter på onLocationChanged fra TvingFrisk ...." + locationRequest );
		}
	}
	
	@Override
	public void onDisconnected() {
		Log.d(getClass().getSimpleName(), "onDisconnected()");
		if(App.udvikling) App.langToast("ny stedplacering onDisconnected()");		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(getClass().getSimpleName(), "onConnectionFailed( " + connectionResult);
		if(App.udvikling) App.langToast("ny stedplacering onConnectionFailed( " + connectionResult);

        /*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
        if( App.senesteAktivitetIForgrunden == null )
        {
        	Log.d( "onConnectionFailed(): Vi har ikke en aktivitet at vise, opgiver løsning af problem med ny stedplacering" );
        	GammelStedplacering.instans.startStedplacering(3);
        }
        else if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                		App.senesteAktivitetIForgrunden,
                        9000);
                /*
                * Thrown if Google Play services canceled the original
                * PendingIntent
                */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.rapporterFejl(e);
            }
        } else {
            /*
			 * If no resolution is available, display a dialog to the
			 * user with the error.
			 */
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
            		connectionResult.getErrorCode(), App.senesteAktivitetIForgrunden, 9000);
            // getErrorDialog may give no dialog for the error code, so show only when one exists.
            if (errorDialog != null) {
                errorDialog.show();
            }
		}
        
	}

	/**
	 * Each fix goes on to the command queue; it is not added to stedplaceringslog here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(getClass().getSimpleName(), "onLocationChanged( " + location);
		
		if ( App.prefsIndstillinger.getBoolean("tale", false) ) {
			TekstTilTale.tal( "ny placering." );
		}
		
		// sender den nye stedplacering videre til køen
		Commands.queue.registerRawGPSLocation(location);
	}
	

}
