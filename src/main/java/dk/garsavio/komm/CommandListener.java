package dk.garsavio.komm;

/**
 * Lytter på svar fra serveren for en kommando. Tilmeldes med Commands.X.listeners.add(...)
 * og kaldes på forgrundstråden, når svaret på kommandoen er modtaget.
 */
public interface CommandListener {

	/** Kaldes med elementet, hvor e.responseJson er serverens svar på kommandoen */
	void commandCompleted(CommandQueue.Element e) throws Exception;
}
