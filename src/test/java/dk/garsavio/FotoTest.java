/*
 * Follows a photo for a task from the menu to the server: OpgaveAkt starts TagBilledeOgTegnAkt,
 * which starts the camera; the test plays the camera by writing a JPEG to
 * KamerabilledeProvider.URI and returning OK. It then draws a red stroke, turns the screen, picks
 * a tag from ImageTagListeAkt and confirms, handing each result back by hand with receiveResult.
 * GraphicsMode NATIVE makes Bitmap drawing and getPixel work on real pixels, so the uploaded JPEG
 * can be decoded and inspected. The other tests check the images queue in ImagesDbAdapter and how
 * the upload service handles an empty file.
 */
package dk.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import dk.garsavio.akt.ImageTagListeAkt;
import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.TagBilledeOgTegnAkt;
import dk.garsavio.akt.TegneImageView;
import dk.garsavio.db.ImagesDbAdapter;
import dk.garsavio.db.KamerabilledeProvider;
import syvetec.Garsavio.R;

/** A photo for a task: camera, drawing, title and tags, and the upload to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** The controller of the activity that the screen started for a result, built and shown */
	private static <T extends Activity> ActivityController<T> byg(Class<T> klasse, ShadowActivity.IntentForResult i) {
		// Fails if the screen started a different activity than expected, before building it.
		assertEquals(klasse.getName(), i.intent.getComponent().getClassName());
		return Robolectric.buildActivity(klasse, i.intent).setup();
	}

	private static List<Map<String, Object>> dokumenter(long todoId) {
		// The object id is compared through Number.longValue, so it matches whether the row holds
		// an Integer or a Long.
		return Telefon.server.rows("documents").stream()
				.filter(d -> "todo".equals(d.get("objecttype")) && ((Number) d.get("objectid")).longValue() == todoId).toList();
	}

	@Test
	public void fotoMedStregOgTagNårServerenSomOpgavensDokument() throws Exception {
		OpgaveAkt opgave = Robolectric.buildActivity(OpgaveAkt.class, new Intent().putExtra("_id", 1)).setup().get();
		// The count before the photo, so the test checks for exactly one new document.
		int før = dokumenter(1).size();
		shadowOf(opgave).clickMenuItem(R.id.foto);
		ShadowActivity.IntentForResult fotoIntent = shadowOf(opgave).getNextStartedActivityForResult();
		ActivityController<TagBilledeOgTegnAkt> k = byg(TagBilledeOgTegnAkt.class, fotoIntent);
		TagBilledeOgTegnAkt tegn = k.get();

		// the camera writes a white picture where the provider points, and answers OK
		ShadowActivity.IntentForResult kamera = shadowOf(tegn).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.intent.getAction());
		// The camera is told to write to the provider's URI, which is why the test writes its
		// picture there.
		assertEquals(KamerabilledeProvider.URI, kamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap hvid = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		hvid.eraseColor(Color.WHITE);
		// Closing the stream (try-with-resources) finishes the file before the OK result is
		// delivered.
		try (OutputStream os = tegn.getContentResolver().openOutputStream(KamerabilledeProvider.URI)) {
			hvid.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(tegn).receiveResult(kamera.intent, Activity.RESULT_OK, null);
		// Idling the main looper runs the work posted when the result arrives, such as loading the
		// picture.
		shadowOf(Looper.getMainLooper()).idle();

		// a red line across the middle
		tegn.findViewById(R.id.rød).performClick();
		TegneImageView tegning = (TegneImageView) tegn.findViewById(R.id.tegning);
		// A horizontal stroke at half the view's height, from 20 % to 80 % of its width.
		float y = tegning.getHeight() / 2f, x0 = tegning.getWidth() * 0.2f, x1 = tegning.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		// DOWN, MOVE and UP with rising event times make one continuous stroke.
		tegning.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		tegning.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
		tegning.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));

		// the screen turns while drawing: the drawing stays, and the camera is not started again
		RuntimeEnvironment.setQualifiers("+land");
		k.configurationChange();
		// assertSame requires the activity to keep its instance across the turn rather than be
		// recreated, which keeps the drawing.
		assertSame(tegn, k.get());
		// null means no new camera request was made after the turn.
		assertNull(shadowOf(tegn).getNextStartedActivityForResult());

		// the tag "Skade" (id 3) from the server's list
		tegn.findViewById(R.id.tag).performClick();
		ShadowActivity.IntentForResult tagIntent = shadowOf(tegn).getNextStartedActivityForResult();
		ImageTagListeAkt tags = byg(ImageTagListeAkt.class, tagIntent).get();
		Telefon.kørBaggrund();
		ListView lv = (ListView) tags.findViewById(R.id.LvImageTags);
		// The tag list holds four tags once the background run has loaded them.
		assertEquals(4, lv.getAdapter().getCount());
		// Position 2 is the tag with id 3, which comes back as "[3]" on the document.
		lv.performItemClick(null, 2, 2);
		tags.findViewById(R.id.BtOk).performClick();
		// Robolectric does not route results on its own, so the tag screen's result is handed to
		// the drawing screen here.
		shadowOf(tegn).receiveResult(tagIntent.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

		((EditText) tegn.findViewById(R.id.EtImagTag)).setText("Skade på ovnlågen");
		tegn.findViewById(R.id.ok).performClick();
		assertTrue(tegn.isFinishing());
		shadowOf(opgave).receiveResult(fotoIntent.intent, shadowOf(tegn).getResultCode(), shadowOf(tegn).getResultIntent());
		Telefon.kørBaggrund();

		List<Map<String, Object>> dok = dokumenter(1);
		assertEquals(før + 1, dok.size());
		Map<String, Object> d = dok.get(dok.size() - 1);
		assertEquals("Skade på ovnlågen", d.get("title"));
		assertEquals("[3]", d.get("tags").toString());
		// The MIME decoder accepts line breaks inside the Base64 text.
		byte[] jpeg = Base64.getMimeDecoder().decode((String) d.get("data"));
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The upload keeps the picture's width of 400.
		assertEquals(400, b.getWidth());
		// (200, 150) is the middle of the 400×300 picture, on the stroke; (10, 10) is a corner it
		// never reaches.
		int midt = b.getPixel(200, 150), hjørne = b.getPixel(10, 10);
		// JPEG is lossy, so the colours are checked against thresholds, not exact values.
		assertTrue(Color.red(midt) > 200 && Color.green(midt) < 80 && Color.blue(midt) < 80);
		assertTrue(Color.red(hjørne) > 240 && Color.green(hjørne) > 240);
		// the queue row and the file are gone after the upload
		ImagesDbAdapter ida = new ImagesDbAdapter().open();
		// After a successful upload the queue row is deleted.
		assertEquals(0, ida.fetchAll().getCount());
		ida.close();
		// No .jpg file is left in the app's files directory.
		assertEquals(0, opgave.getFilesDir().list((dir, n) -> n.endsWith(".jpg")).length);
	}

	/** A photo kept with tags while no tag is selected gets an empty tag list. */
	@Test
	public void fotoUdenValgtTagFårTomTagliste() {
		ImagesDbAdapter ida = new ImagesDbAdapter().open();
		// add returns the new row's id; with the last argument true and no tag chosen, the Tags
		// column holds "[]".
		Cursor c = ida.fetchId((int) ida.add("billede.jpg", "uden tag", 1, true));
		assertEquals("[]", c.getString(c.getColumnIndex(ImagesDbAdapter.KEY_Tags)));
		c.close();
		ida.close();
	}

	/** A zero-length photo file is not sent: its row and file are dropped. */
	@Test
	public void tomFotofilSendesIkkeMenFjernes() throws Exception {
		// A file of length zero; createNewFile returns true only if the file did not exist yet.
		File tom = new File(App.ctx.getFilesDir(), "20240101_120000.jpg");
		assertTrue(tom.createNewFile());
		ImagesDbAdapter ida = new ImagesDbAdapter().open();
		ida.add(tom.getAbsolutePath(), "tom", 1, false);
		ida.close();
		int modtaget = Telefon.server.received().size(), før = dokumenter(1).size();
		// The service is started directly with the event that sends all queued commands and
		// pictures.
		App.ctx.startService(new Intent(App.ctx, MbIntentService.class).putExtra(MbIntentService.KOMMANDO, MbIntentService.EVENT_sendAlleKommandoerOgBilleder));
		Telefon.kørBaggrund();

		assertEquals(før, dokumenter(1).size());
		// Nothing at all reaches the server for the empty file.
		assertEquals(modtaget, Telefon.server.received().size());
		// The empty file is deleted along with its queue row.
		assertFalse(tom.exists());
		ida = new ImagesDbAdapter().open();
		assertEquals(0, ida.fetchAll().getCount());
		ida.close();
	}
}
