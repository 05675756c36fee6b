package dk.garsavio;

import com.bugsense.trace.BugSenseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Programmets logning. Alt skrives til android.util.Log og gemmes også som tekst (de seneste
 * MAKS_TEGN tegn), så det kan vises i udviklermenuen og sendes til serveren.
 */
public class Log {
	private static final String TAG = "Garsavio";
	/** Så mange tegn af loggen gemmes; ældre tekst smides væk */
	private static final int MAKS_TEGN = 100000;
	private static final StringBuilder log = new StringBuilder();
	private static final SimpleDateFormat tidsformat = new SimpleDateFormat("HH:mm:ss.SSS");

	private static synchronized void gem(String niveau, String tag, Object msg) {
		log.append(tidsformat.format(new Date())).append(' ').append(niveau).append(' ');
		if (!TAG.equals(tag)) log.append(tag).append(": ");
		log.append(msg).append('\n');
		if (log.length() > MAKS_TEGN) log.delete(0, log.length() - MAKS_TEGN);
	}

	public static void d(Object msg) {
		d(TAG, msg);
	}

	public static void d(String tag, Object msg) {
		android.util.Log.d(tag, String.valueOf(msg));
		gem("D", tag, msg);
	}

	public static void i(Object msg) {
		i(TAG, msg);
	}

	public static void i(String tag, Object msg) {
		android.util.Log.i(tag, String.valueOf(msg));
		gem("I", tag, msg);
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
		gem("E", TAG, msg + " " + android.util.Log.getStackTraceString(t));
	}

	/** Logger fejlen og rapporterer den, når App.RAPPORTER_FEJL er sat */
	public static void rapporterFejl(Throwable t) {
		e("rapporterFejl", t);
		if (App.RAPPORTER_FEJL) {
			BugSenseHandler.sendException(t instanceof Exception ? (Exception) t : new Exception(t));
		}
	}

	public static void rapporterFejl(String msg) {
		rapporterFejl(new Exception(msg));
	}

	public static synchronized String getLog() {
		return log.toString();
	}

	public static synchronized String getAndClearLog() {
		String s = log.toString();
		log.setLength(0);
		return s;
	}
}
