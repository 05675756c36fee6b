package dk.garsavio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.ProduktionsplanFrag;
import dk.garsavio.db.ImagesDbAdapter;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.diverse.Json2Sqlite2;
import dk.garsavio.diverse.Konfiguration;
import dk.garsavio.diverse.NetworkUtils;
import dk.garsavio.diverse.OpgaveIkoner;
import dk.garsavio.diverse.PlanDestinations;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.Checkin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

/** Kører intents i baggrunden, fx når der hentes nye data fra serveren og når lokale ændringer skal sendes tilbage. */
public class MbIntentService extends IntentService {

	/**
	 * Not used by the Log calls in this class.
	 */
	public final String TAG = "MBIZZ " + this.getClass().getSimpleName();
	/** Sand mens getCustomersTodosProductsEtcByLastChange venter på svar */
	public static boolean venter_på_getCustomersTodosProductsEtcByLastChange = false;

	public static final String EVENT_sendAlleKommandoerOgBilleder = "EVENT_sendAlleKommandoerOgBilleder";
	public static final String EVENT_dagligOpdatering = "EVENT_dagligOpdatering";
	public static final String EVENT_getCustomersTodosProductsEtcByLastChange = "EVENT_getCustomersTodosProductsEtcByLastChange";
	public static final String EVENT_NULSTIL_OG_KONFIGURER_BRUGER = "EVENT_NULSTIL_OG_KONFIGURER_BRUGER";
	/** Extra-nøglen for hændelsen, se EVENT_... */
	public static final String KOMMANDO = "dk.garsavio.command";
	/** det seneste tidsstempel på sendAlleKommandoerOgBilleder */
	public static long sendAlleKommandoerOgBilleder_tidsstempel;

	public MbIntentService() {
		super("MbIntentService");
	}

	/**
	 * IntentService runs each intent in turn on one worker thread, so the events below never
	 * overlap with each other.
	 */
	@Override
	/** kaldes i baggrunden */
	protected void onHandleIntent(Intent intent) { if (intent != null && intent.hasExtra(KOMMANDO)) {
		if (!App.erOnline()) { App.langToast(R.string.ingen_forbindelse__forsøger_igen_senere);
			// der er ikke online, forsøg igen om et kvarter
			Log.d("App er offline, sætter intent til at køre igen om et kvarter");
			// Offline: the same intent is rescheduled 15 minutes later (15*60*1000 = 900000 ms) as
			// a one-shot RTC alarm that does not wake the device.
			App.am.set(AlarmManager.RTC, System.currentTimeMillis() + 15*60*1000L, PendingIntent.getService(this, intent.getStringExtra(KOMMANDO).hashCode(), intent, 0));
		} else {
		String c = (String) intent.getExtras().get(KOMMANDO);
		Log.d("onHandleIntent received: " + c); 
		// Every path from here reaches the finally that calls sætErIGang(false), which keeps the
		// counter balanced.
		try { App.sætErIGang(true);
			Log.d("onStart"); 
			if (c.equals(EVENT_NULSTIL_OG_KONFIGURER_BRUGER)) {
				// opdatér login-data; lykkes det, nulstilles alle gemte data
				if (Konfiguration.updateAuthenticationData()) {
					Intent ni = new Intent(Intent.ACTION_VIEW, Konfiguration.getGarsavioUserPageUri());
					App.lavNotifikation(getString(R.string.bruger_opdateret), ni);
					for (Commands k : App.diverseKommandoerDerSkalHuskes) { 
						App.prefs.edit().putString(k.toString(), "{}").commit();
						App.senesteKonfkommandosvar.put(k, new JSONObject());
					}
					Checkin.setCheckIn(new JSONObject());
					// Fake completion tells listeners that settings changed, and after the reset
					// they see the empty object.
					Commands.GetMobileAppSettings.notifyCommandCompletedFake(new JSONObject());
					nulstilAlleTabeller();
					// Set before the tables are emptied so that listeners treat the empty data as
					// still loading.
					venter_på_getCustomersTodosProductsEtcByLastChange = true;
					ImagesDbAdapter ida = new ImagesDbAdapter(); ida.open(); ida.deleteAll(); ida.close();
					Commands.queue.deleteAll();
					ProduktionsplanFrag.sletCache();
					// kald daglig opdatering efter dette
					startService(new Intent(App.ctx, MbIntentService.class).putExtra(KOMMANDO, MbIntentService.EVENT_dagligOpdatering));
				} else {
					Uri uri = Konfiguration.getGarsavioUserPageUri();
					App.lavNotifikation(getString(R.string.bruger_ikke_opdateret), uri == null? new Intent(this, HjemAkt.class) : new Intent(Intent.ACTION_VIEW, uri));
				}
			}
			// ignorér kommandoer når brugeren ikke er logget ind
			if (!App.prefs.getBoolean("is_authenticated", false)) { Log.i("Ikke logget ind, ignorerer kommando " + c); return;}
			if (c.equals(EVENT_sendAlleKommandoerOgBilleder)) { 
				try {
					// On the first run the timestamp is 0, so diff is the full epoch time and the
					// 60000 ms branch below is taken.
					long diff = System.currentTimeMillis() - sendAlleKommandoerOgBilleder_tidsstempel;
					Log.i("sendAlleKommandoerOgBilleder  - sidste serversynkronisering er " + (diff/1000) + " sek gammel");
					sendAlleKommandoerOgBilleder_tidsstempel = System.currentTimeMillis();
					// send alle pending kommandoer
					Log.i("Time: "+Calendar.getInstance().getTime());
					ArrayList<CommandQueue.Element> cmdsInclDubletter = Commands.queue.getAllPending(); 
					// Nothing happens unless something is already pending. The extra refreshes are
					// added only when the last sync is older than one minute.
					if (cmdsInclDubletter.size() > 0) {
						if (diff > 60000) {
							// Added elements have no id, so the delete loop below skips them.
							cmdsInclDubletter.add(new CommandQueue.Element(Commands.GetCheckIn));
							if (App.harFeature("Tools"))
								cmdsInclDubletter.add(new CommandQueue.Element(Commands.GetMyTools));
							if (App.harFeature("ProdplanView")) {
								// hent produktionsplanen for nu
								Date d = new Date();
								JSONObject argsNu = ProduktionsplanFrag.getJsonArgsTilProduktionsplan(d);
								Commands.queue.enqueue(Commands.GetProductionByUserAndDate,  argsNu);
								// prefetch lidt
								d.setTime(d.getTime() + 7L * 24 * 3600 * 1000);
								JSONObject argsOmEnUge = ProduktionsplanFrag.getJsonArgsTilProduktionsplan(d);
								if (!argsOmEnUge.equals(argsNu)) Commands.queue.enqueue(Commands.GetProductionByUserAndDate, argsOmEnUge);
							}
							// hent ændrede data fra serveren
							startService(new Intent(App.ctx, MbIntentService.class).putExtra(KOMMANDO, EVENT_getCustomersTodosProductsEtcByLastChange));
						}
						// kommandoerne sendes i den oprindelige rækkefølge, uden dubletter
						LinkedHashMap<String, CommandQueue.Element> cmdsUdenDubletter = new LinkedHashMap();
						ArrayList<CommandQueue.Element> kommandoerDerSkalSendesEnkeltvis = new ArrayList();
						ArrayList<CommandQueue.Element> cmds = new ArrayList();
						for (CommandQueue.Element ke : cmdsInclDubletter) {
							// spørgeskemakommandoer sendes enkeltvis
							if (ke.cmd == Commands.GetQuestionFormsAsHTML || ke.cmd == Commands.GetPendingQuestionRequests) {
								kommandoerDerSkalSendesEnkeltvis.add(ke);
							} else {
								// The key is command name plus JSON text, so identical requests
								// are sent once and the first occurrence keeps its position.
								cmdsUdenDubletter.put(ke.cmd.name() + ke.json, ke);
							}
						}
						cmds.addAll(cmdsUdenDubletter.values());
						// send de normale kommandoer
						App.nw.sendKommandoerOgNotificér(cmds);

						// Every pending element with an id is deleted after the batch send,
						// including the duplicates; the questionnaire commands are deleted one by
						// one as they are sent below.
						for (CommandQueue.Element e: cmdsInclDubletter) 
							if (e.id != null && !kommandoerDerSkalSendesEnkeltvis.contains(e)) Commands.queue.delete(e);
						// send de enkeltvise kommandoer
						while (kommandoerDerSkalSendesEnkeltvis.size() > 0) {
							try { 
								cmds.clear();
								cmds.add(kommandoerDerSkalSendesEnkeltvis.remove(0));
								Log.i("kommandoerDerSkalSendesEnkeltvis " + cmds);
								App.nw.sendKommandoerOgNotificér(cmds);
								Commands.queue.delete(cmds.get(0));
							} catch (OutOfMemoryError e) {
								System.gc();
								SystemClock.sleep(100);
								App.rapporterOgvisFejl(e);
							}
						}
					}
					// send billeder og lyd
					NetworkUtils.udførAddPhotoToTodo();
					NetworkUtils.udførAddAudioToTodo();
					if (App.prefsIndstillinger.getBoolean("sendLog", false)) NetworkUtils.sendLogTilServer();
					Log.i("sendAlleKommandoerOgBilleder slut");
				} catch (JSONException ex) {
					App.langToast(R.string.intern_fejl);
					Log.rapporterFejl(ex);
					// A JSON error empties the entire pending queue, so a bad element cannot block
					// every later send.
					Commands.queue.deleteAll();
				}
			}
			if (c.equals(EVENT_dagligOpdatering)) {
				for (Commands k : App.diverseKommandoerDerSkalKøresEnGangIDøgnet) Commands.queue.enqueue(k);
				// send kommandoerne nu
				Commands.queue.flush();
				// hent ændrede data fra serveren
				startService(new Intent(App.ctx, MbIntentService.class).putExtra(KOMMANDO, EVENT_getCustomersTodosProductsEtcByLastChange));
				// gentag daglig opdatering hver halve dag
				intent = new Intent(this, MbIntentService.class).putExtra(KOMMANDO, EVENT_dagligOpdatering);
				// Each event has its own request code, so rescheduling replaces this event's earlier
				// alarm instead of adding another, and leaves the other events' alarms alone.
				PendingIntent pi = PendingIntent.getService(this, EVENT_dagligOpdatering.hashCode(), intent, 0);
				// ELAPSED_REALTIME does not wake the device. The first run is half a day from now
				// because this run has just happened.
				App.am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, pi);
				Log.d("am.setInexactRepeating for daglig opdatering hver halve dag");
				App.lavNotifikation(getString(R.string.vælg_for_at_åbne_garsavio));
				// hent nye opgaveikoner
				OpgaveIkoner.hentNyeIkoner();
				// og hent plandestinationer
				PlanDestinations.getGetPlanDestinations();
			}
			if (c.equals(EVENT_getCustomersTodosProductsEtcByLastChange)) { 
				try {
					// gentag hvert kvarter
					Intent i = new Intent(App.ctx, MbIntentService.class).putExtra(KOMMANDO, MbIntentService.EVENT_getCustomersTodosProductsEtcByLastChange);
					// Re-registered on every run; because the PendingIntent is equal, the
					// repeating 15-minute alarm (900000 ms) is replaced instead of duplicated.
					App.am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, PendingIntent.getService(this, EVENT_getCustomersTodosProductsEtcByLastChange.hashCode(), i, 0));
					// tidspunkt for seneste hentede ændringer
					Date changeDateTime = new java.util.Date(App.prefs.getLong("changeDateTime", 0));
					// A value of 0 means no earlier fetch, which happens after the first install
					// or nulstilAlleTabeller. Listeners are told a full load is in progress.
					if (changeDateTime.getTime() == 0) {
						venter_på_getCustomersTodosProductsEtcByLastChange = true;
						Commands.GetTodosByLastChange.notifyCommandCompletedFake(new JSONObject());
					}
					// Send the "get CustomersTodosProductsEtc by last change" command
					changeDateTime = Json2Sqlite2.getCustomersTodosProductsEtcByLastChange(App.prefs.getString("url", ""), changeDateTime);
					// operation successful; store result
					App.prefs.edit().putLong("changeDateTime", changeDateTime.getTime()).commit();
				} finally {
					// Cleared and announced even on failure, so waiting screens always stop
					// waiting.
					venter_på_getCustomersTodosProductsEtcByLastChange = false;
					// giv lyttere besked om at hentningen er færdig
					Commands.GetTodosByLastChange.notifyCommandCompletedFake(new JSONObject());
					Commands.GetCustomersByLastChange.notifyCommandCompletedFake(new JSONObject());
					Commands.GetProductsByLastChange.notifyCommandCompletedFake(new JSONObject());
					Commands.GetProductUseByLastChange.notifyCommandCompletedFake(new JSONObject());
					Commands.GetToolsByLastChange.notifyCommandCompletedFake(new JSONObject());
				}
			}
		} catch (IOException e) { App.langToast(R.string.ingen_forbindelse);
			Log.e("", e);
		} catch (Exception e) { 
			Log.rapporterFejl(e);
		} finally { App.sætErIGang(false); }}
	} else {
		Log.rapporterFejl("No command received");
	}}
	/**
	 * Removing changeDateTime makes the next fetch a full download. Every table in tabelMapping is
	 * emptied.
	 */
	public static void nulstilAlleTabeller() {
		// slet alle lokale data, så alt hentes forfra
		App.prefs.edit().remove("changeDateTime").commit();
		for (String tabel: ServerDatabaseHelper.tabelMapping.keySet()) {
			Log.d("Sletter tabel: " + tabel);
			App.db.delete(tabel, null, null);
		}
	}
}
