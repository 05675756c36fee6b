package dk.garsavio.diverse;

import android.speech.tts.TextToSpeech;

import dk.garsavio.App;
import dk.garsavio.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Siger tekst højt på dansk med Androids TextToSpeech. Kalderne tjekker selv indstillingen "tale".
 * Tekst der kommer før talemotoren er klar, siges når den er det.
 */
public class TekstTilTale {

	private static TextToSpeech tts;
	private static boolean klar, fejlet;
	private static final ArrayList<String> venter = new ArrayList<String>();

	public static synchronized void tal(String tekst) {
		if (fejlet) return;
		if (klar) {
			tts.speak(tekst, TextToSpeech.QUEUE_ADD, null);
			return;
		}
		venter.add(tekst);
		if (tts == null) tts = new TextToSpeech(App.ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				synchronized (TekstTilTale.class) {
					if (status != TextToSpeech.SUCCESS) {
						// Fx ingen talemotor på enheden; så siges intet
						Log.rapporterFejl("TextToSpeech kunne ikke startes: " + status);
						fejlet = true;
						venter.clear();
						return;
					}
					tts.setLanguage(new Locale("da", "DK"));
					klar = true;
					for (String t : venter) tts.speak(t, TextToSpeech.QUEUE_ADD, null);
					venter.clear();
				}
			}
		});
	}
}
