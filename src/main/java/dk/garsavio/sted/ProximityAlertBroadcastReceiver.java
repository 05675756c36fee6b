/*
 * Handles the proximity broadcast: when the alert reports leaving the area, it posts a
 * notification asking whether the user has left the checked-in place, opening the check-out
 * screen, and triggers vibration and sound.
 */
package dk.garsavio.sted;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.CheckudAkt;

import syvetec.Garsavio.R;

/**
 * checkud
 */

class ProximityAlertBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent modtaget) {
		
		// An intent without this extra counts as leaving, so it still raises the notification.
		boolean entering = modtaget.getBooleanExtra("entering", false);
		
		if(App.udvikling) App.kortToast("ProximityAlertBroadcastReceiver " + modtaget + entering );
		
    	if( !entering ) {
			Intent intent = new Intent(App.ctx, CheckudAkt.class);
			PendingIntent pi = PendingIntent.getActivity(App.ctx, 0, intent, 0);
			 
			Notification notification = new Notification( R.drawable.garsavio,
					 "Manglende checkud",
					 System.currentTimeMillis());
			String tekst = "Har du forladt " + Checkin.getCheckIn().optString("readable") + "?";
			Log.d( tekst );
			notification.setLatestEventInfo( App.ctx,
			 "Mangler checkud", 
			 tekst,
			 pi);
			 // Auto-cancel removes the notification once tapped.
			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
			 
			 // The fixed id 42 makes each new alert replace the previous notification instead of
			 // stacking.
			 App.nm.notify(42, notification);

			 Checkin.vibrerOgSpilLyd( true );
    	}

	}
}
