/*
 * Shows a status screen with the user name, the current time, the last best device location, the
 * last location reported to the server and the number of pending queue elements. The screen is
 * rebuilt in two ways: when any of three commands completes, and about once a second by a
 * repeating callback on App.forgrundstråd that runs while the fragment is resumed.
 */
package dk.garsavio.skrald;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.BasisFragment;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import java.text.DateFormat;
import java.util.Date;

import syvetec.Garsavio.R;

public class ForsideFrag extends BasisFragment implements Runnable {

	private TextView overskrift;
	private TextView tekst;
	
	DateFormat df=DateFormat.getDateTimeInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each listener added here is removed in onDestroy, so the three command lists stop
		// holding this fragment once it is destroyed.
		Commands.GetCheckIn.listeners.add(this);
		Commands.GetMobileAppSettings.listeners.add(this);
		Commands.RegisterRawGPSLocation.listeners.add(this);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Commands.GetCheckIn.listeners.remove(this);
		Commands.GetMobileAppSettings.listeners.remove(this);	
		Commands.RegisterRawGPSLocation.listeners.remove(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.skrald_forside_frag, inflater, container);

		
		overskrift = aq.id(R.id.overskrift).getTextView();
		tekst = aq.id(R.id.tekst).getTextView();
		
		return rod;
	}


	@Override
	public void commandCompleted(CommandQueue.Element e) throws Exception {
		
		// The element argument is never read, because the whole text is rebuilt from preferences,
		// location and queue state; this is why run can pass null.
		overskrift.setText(App.prefs.getString("username", "(ikke logget ind)"));
		
		String txt=
				df.format(new Date()) + "\n\n" +
				"sidste position:\n" + txt(LocationUtils.getLastBestLocation()) + "\n\n" +
				"sidste rapporterede position:\n" + txt(Commands.queue.sidsteRegisterRawGPSLocation) + "\n\n" +
				"Kø: " + Commands.queue.getAllPending().size() +
				" elem \n" +
				"";
		tekst.setText(txt);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Removing any pending callback first keeps only one scheduled, so repeated resumes don't
		// start parallel refresh loops; the first refresh after resume waits 5 s.
		App.forgrundstråd.removeCallbacks(this);
		App.forgrundstråd.postDelayed(this, 5*1000);
	}
	
	@Override
	public void run() {
		try {
			commandCompleted(null);
			// Rescheduling only while resumed ends the one-second loop when the fragment pauses;
			// onResume starts it again.
			if (isResumed()) App.forgrundstråd.postDelayed(this, 1*1000);
		} catch (Exception ex) {
			Log.rapporterFejl(ex);
		}

	}


	private String txt(Location l) {
		return l==null? "(null)" : 
			df.format(new Date(l.getTime())) + " " + l.getLatitude() + " " + l.getLongitude() + " " + l.getAccuracy() + "m";
	}

	
}
