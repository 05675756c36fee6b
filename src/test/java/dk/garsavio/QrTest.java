package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import dk.garsavio.akt.CheckudAkt;
import dk.garsavio.akt.HjemAkt;
import dk.garsavio.akt.VisFragmentAkt;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;
import syvetec.Garsavio.R;

/** Scanning QR codes from the home screen (HjemAkt.onActivityResult). */
@RunWith(RobolectricTestRunner.class)
public class QrTest {

	@Before
	public void start() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
		CheckinTest.sted(55.6787, 12.5917, 0);
	}

	@After
	public void stop() {
		Telefon.stop();
	}

	/** Scans tekst: the "skan QR kode" tile, the scanner screen, its result back to the home screen. */
	private static void skan(HjemAkt hjem, String tekst) {
		Intent scan = Telefon.trykFlise(hjem, R.string.skan_QR_kode);
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		LinearLayout rod = (LinearLayout) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) rod.getChildAt(0)).setText(tekst);
		rod.getChildAt(1).performClick();
		shadowOf(hjem).receiveResult(scan, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		Telefon.kørBaggrund();
	}

	/** A scanned text reaches the server, and its answer shows as an OK dialog on the home screen. */
	@Test
	public void skannetKodeSendesOgSvaretVises() {
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		skan(hjem, "https://qr.example/?code=maaler%3A4711");
		Map<String, Object> scan = Telefon.server.rows("qrscans").get(0);
		assertEquals("https://qr.example/?code=maaler%3A4711", scan.get("qr"));
		assertEquals(55.6787, scan.get("latitude"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scan.get("response"), shadowOf(d).getMessage().toString());
	}

	/** Codes handled on the phone: a carried tool's pickup code sets it down; a check-in code while checked in opens check-out. */
	@Test
	public void koderDerHåndteresPåTelefonen() throws Exception {
		HjemAkt hjem = Robolectric.buildActivity(HjemAkt.class).setup().get();
		skan(hjem, "https://qr.example/?code=pickup%3Atools%3A1");
		Robolectric.buildActivity(VisFragmentAkt.class, shadowOf(hjem).getNextStartedActivity()).setup();
		Telefon.kørBaggrund();
		assertEquals(0L, Telefon.server.rows("tools").get(0).get("carrier_userid"));

		Checkin.doCheckIn(Checkin.OBJEKTTYPE_Customer, 1, LocationUtils.getLastBestLocation(), "Bageriet \u00d8lby", 100);
		Telefon.kørBaggrund();
		skan(hjem, "https://qr.example/?code=checkin%3Acustomer%3A1");
		assertEquals(CheckudAkt.class.getName(), shadowOf(hjem).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Telefon.server.rows("qrscans").isEmpty());
	}
}
