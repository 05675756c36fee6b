package dk.garsavio.diverse;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Destination;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Henter plandestinationerne fra serveren og gemmer dem i databasen. */
public class PlanDestinations {

	/**
	 * Henter destinationerne med GetPlanDestinations og erstatter indholdet af Destination-tabellen,
	 * som opgaveplanlægningen vælger fra. Blokerer; kaldes i baggrunden. Fejler hentningen, beholdes
	 * de gamle destinationer.
	 */
	public static void getGetPlanDestinations() {
		ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
		try {
			CommandQueue.Element e = new CommandQueue.Element(Commands.GetPlanDestinations);
			App.nw.sendKommandoerOgNotificér(Collections.singletonList(e));
			JSONArray destinationer = e.responseJson.getJSONArray("destinations");

			final Dao<Destination, Integer> destinationDao = sDbH.getDestinationDao();
			TableUtils.clearTable(sDbH.getConnectionSource(), Destination.class);
			for (int i = 0; i < destinationer.length(); i++) {
				JSONObject d = destinationer.getJSONObject(i);
				destinationDao.createOrUpdate(new Destination(d.getInt("id"), d.getString("destination")));
			}
			Log.d("Hentede " + destinationer.length() + " plandestinationer");
		} catch (final IOException e) {
			Log.e("netfejl", e);
		} catch (final Throwable e) {
			Log.rapporterFejl(e);
		}
		sDbH.close();
	}
}
