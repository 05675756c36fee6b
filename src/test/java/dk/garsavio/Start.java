package dk.garsavio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import dk.garsavio.akt.HjemAkt;

/**
 * The start: runs the app under Robolectric as a phone would (the Application from the manifest,
 * then the launcher HjemAkt) against the server replacement, and saves a screenshot.
 * Run with: mvn -B -ntp test -Dtest=Start [-Dkode=configuration code]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Telefon.start();
		System.out.println("Server replacement: " + Telefon.server.autoconfigUrl());
		String kode = System.getProperty("kode", "");
		if (kode.length() > 0) Telefon.logInd(kode);
		ActivityController<HjemAkt> c = Robolectric.buildActivity(HjemAkt.class).setup();
		Telefon.kørBaggrund();
		shadowOf(Looper.getMainLooper()).idle();
		View v = c.get().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/start/hjem.png").getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the start screen: " + f);
		Telefon.stop();
	}
}
