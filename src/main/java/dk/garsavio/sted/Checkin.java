package dk.garsavio.sted;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.VirksomhedAkt;
import dk.garsavio.db.Relations;
import dk.garsavio.diverse.MessageUtils;
import dk.garsavio.komm.CommandListener;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in og check-ud. Tilstanden er det seneste svar på GetCheckIn (readable, objecttype,
 * objectid), som App husker i prefs og i senesteKonfkommandosvar. Check-in og check-ud sendes
 * til serveren som kommandoerne CheckIn og CheckOut, hver efterfulgt af et GetCheckIn.
 */
public class Checkin {
	public static final String OBJEKTTYPE_Todo = "Todo";
	public static final String OBJEKTTYPE_Customer = "Customer";
	public static final String KEY_objecttype = "objecttype";
	public static final String KEY_objectid = "objectid";

	/** Handlingen i nærhedsalarmens intent; ProximityAlertBroadcastReceiver lytter på den */
	public static final String HANDLING_NÆRHEDSALARM = "syvetec.Garsavio.PROXIMITY_ALERT";
	/** Prefs-nøgle for de afkrydsede tjekpunkter under den aktuelle check-in */
	private static final String PREF_tjekpunkter = "checkinTjekpunkter";

	/** Registrerer modtageren af nærhedsalarmen og følger GetCheckIn */
	public static void init() {
		App.ctx.registerReceiver(new ProximityAlertBroadcastReceiver(), new IntentFilter(HANDLING_NÆRHEDSALARM));
		Commands.GetCheckIn.listeners.add(new CommandListener() {
			@Override public void commandCompleted(CommandQueue.Element e) {
				// Checket ud (her, fra serveren eller ved nulstilling): alarm og afkrydsninger glemmes
				if (!isCheckedIn()) afslut();
			}
		});
	}

	public static boolean isCheckedIn() {
		return getCheckIn().optString(KEY_objecttype).length() > 0;
	}

	/** Det seneste GetCheckIn-svar; aldrig null */
	public static JSONObject getCheckIn() {
		JSONObject ci = App.senesteKonfkommandosvar.get(Commands.GetCheckIn);
		return ci != null ? ci : new JSONObject();
	}

	/** Giver lytterne besked, som om GetCheckIn havde svaret ci; App.gemSvarIPrefsOgKonf gemmer det */
	public static void setCheckIn(JSONObject ci) {
		Commands.GetCheckIn.notifyCommandCompletedFake(ci);
	}

	/**
	 * Checker ind på objektet: sender CheckIn og GetCheckIn, sætter den lokale check-in med det samme
	 * og opretter en nærhedsalarm på alertradius meter omkring stedet l (når det er kendt).
	 */
	public static void doCheckIn(String objecttype, int objectid, Location l, String titel, int alertradius) throws JSONException {
		Date nu = new Date();
		JSONObject json = new JSONObject()
				.put(KEY_objecttype, objecttype)
				.put(KEY_objectid, objectid)
				.put("latitude", l.getLatitude())
				.put("longitude", l.getLongitude())
				.put("date", MessageUtils.dateFormat.format(nu))
				.put("time", MessageUtils.timeFormat.format(nu));
		Log.d("doCheckIn " + json);
		Commands.queue.enqueue(Commands.CheckIn, json);
		Commands.queue.enqueue(Commands.GetCheckIn);

		afslut();
		setCheckIn(new JSONObject().put("readable", titel).put(KEY_objecttype, objecttype).put(KEY_objectid, objectid));
		if (alertradius > 0 && l.getLatitude() != 0) {
			App.lm.addProximityAlert(l.getLatitude(), l.getLongitude(), alertradius, -1, nærhedsalarmIntent());
		}
		Commands.queue.flush();
	}

	/**
	 * Checker ud: sender CheckOut med tidsregistreringen (hvis den ikke er tom) og de afkrydsede
	 * tjekpunkter, og GetCheckIn; den lokale check-in, alarmen og afkrydsningerne glemmes.
	 */
	public static void doCheckout(JSONObject registrationentry) throws JSONException {
		JSONObject json = new JSONObject();
		if (registrationentry.length() > 0) json.put("registrationentry", registrationentry);
		json.put("checkpoints", new JSONArray(afkrydsede()));
		Log.d("doCheckout " + json);
		Commands.queue.enqueue(Commands.CheckOut, json);
		Commands.queue.enqueue(Commands.GetCheckIn);
		setCheckIn(new JSONObject()); // GetCheckIn-lytteren fra init() glemmer alarm og afkrydsninger
		Commands.queue.flush();
	}

	/** Åbner opgaven eller virksomheden der er checket ind på */
	public static void startSeDetaljerAktivitet(Activity akt) {
		JSONObject ci = getCheckIn();
		int id = ci.optInt(KEY_objectid);
		String type = ci.optString(KEY_objecttype);
		if (OBJEKTTYPE_Todo.equals(type)) {
			akt.startActivity(new Intent(akt, OpgaveAkt.class).putExtra("_id", id));
		} else if (OBJEKTTYPE_Customer.equals(type)) {
			akt.startActivity(new Intent(akt, VirksomhedAkt.class).putExtra("_id", id).putExtra(Relations.customerid.col(), id));
		} else {
			Log.d("startSeDetaljerAktivitet: ikke checket ind " + ci);
		}
	}

	public static boolean erCheckpunktAfkrydset(String checkpointId) {
		return afkrydsede().contains(checkpointId);
	}

	public static void sætCheckpunktAfkrydset(String checkpointId, boolean afkrydset) {
		Set<String> s = afkrydsede();
		if (afkrydset) s.add(checkpointId);
		else s.remove(checkpointId);
		App.prefs.edit().putStringSet(PREF_tjekpunkter, s).commit();
	}

	/** Vibrerer, og spiller standardlyden for notifikationer hvis spilLyd */
	public static void vibrerOgSpilLyd(boolean spilLyd) {
		((Vibrator) App.ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 500, 250, 500 }, -1);
		if (spilLyd) {
			Ringtone r = RingtoneManager.getRingtone(App.ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (r != null) r.play();
		}
	}

	/** En kopi af de afkrydsede tjekpunkter */
	private static Set<String> afkrydsede() {
		return new HashSet<String>(App.prefs.getStringSet(PREF_tjekpunkter, new HashSet<String>()));
	}

	/** Glemmer nærhedsalarmen og afkrydsningerne */
	private static void afslut() {
		App.lm.removeProximityAlert(nærhedsalarmIntent());
		App.prefs.edit().remove(PREF_tjekpunkter).commit();
	}

	/** Pakken sættes, så kun appen modtager den */
	private static PendingIntent nærhedsalarmIntent() {
		Intent i = new Intent(HANDLING_NÆRHEDSALARM).setPackage(App.ctx.getPackageName());
		return PendingIntent.getBroadcast(App.ctx, 0, i, 0);
	}
}
