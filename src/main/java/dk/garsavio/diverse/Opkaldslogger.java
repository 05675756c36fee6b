package dk.garsavio.diverse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tager tid på et opkald fra Mine opkald: det starter når afslutningsskærmen åbnes (lige før der
 * ringes op), og det slutter når opkaldet registreres som gennemført (EndCall).
 */
public class Opkaldslogger {

	private static boolean næsteOpkaldSkalRapporteres = true;
	private static long opkaldStartet;

	/** false mens afslutningsskærmen for et opkald er åben; opkaldet tages der tid på fra da. */
	public static void setNæsteOpkaldSkalRapporteres(boolean b) {
		næsteOpkaldSkalRapporteres = b;
		if (!b) opkaldStartet = System.currentTimeMillis();
	}

	/** Registreringen af opkaldet, med "duration" i hele sekunder ("0" når intet opkald er i gang). */
	public static JSONObject lavRegistreringsobjekt() throws JSONException {
		long sekunder = næsteOpkaldSkalRapporteres ? 0 : (System.currentTimeMillis() - opkaldStartet) / 1000;
		return new JSONObject().put("duration", "" + sekunder);
	}
}
