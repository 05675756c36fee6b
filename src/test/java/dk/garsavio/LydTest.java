package dk.garsavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.SoundRecorderListeFrag;
import dk.garsavio.akt.VisFragmentAkt;
import dk.garsavio.db.MediaDatabaseHelper;
import dk.garsavio.model.Recording;
import syvetec.Garsavio.R;

/** Sound clips for a task: record from the task's menu, send, and the upload to the server. */
@RunWith(RobolectricTestRunner.class)
public class LydTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() throws Exception {
		Telefon.stop();
		// the recordings' database outlives the test while a sound screen holds it
		MediaDatabaseHelper h = MediaDatabaseHelper.getHelper();
		h.getRecordingDao().deleteBuilder().delete();
		h.close();
	}

	/** The sound screen of task 1, opened from the task's menu */
	static ActivityController<VisFragmentAkt> lydskærm() {
		OpgaveAkt opgave = Robolectric.buildActivity(OpgaveAkt.class, new Intent().putExtra("_id", 1)).setup().get();
		shadowOf(opgave).clickMenuItem(R.id.soundRecord);
		Intent i = shadowOf(opgave).getNextStartedActivity();
		assertEquals(SoundRecorderListeFrag.class.getName(), i.getStringExtra("klasse"));
		return Robolectric.buildActivity(VisFragmentAkt.class, i).setup();
	}

	@Test
	public void optagelseSendtForOpgaveNårServerenOgFjernesLokalt() throws Exception {
		ActivityController<VisFragmentAkt> k = lydskærm();
		VisFragmentAkt akt = k.get();

		// record with a title; the microphone's sound lands in the recorder's file
		((EditText) akt.findViewById(R.id.EtFileName)).setText("Ovnen larmer");
		akt.findViewById(R.id.IbRecord).performClick();
		akt.findViewById(R.id.IbRecord).performClick();
		ListView lv = (ListView) akt.findViewById(R.id.LvRecordings);
		assertEquals(1, lv.getAdapter().getCount());
		MediaDatabaseHelper h = MediaDatabaseHelper.getHelper();
		Recording rec = h.getRecordingDao().queryForAll().get(0);
		byte[] lyd = "#!AMR\n lyd fra mikrofonen".getBytes();
		Files.write(rec.getFile().toPath(), lyd);

		// tap the clip and choose "send" in its context menu
		shadowOf(Looper.getMainLooper()).idle();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 1, 0);
		assertEquals(0, lv.getAdapter().getCount());
		Telefon.kørBaggrund();

		List<Map<String, Object>> dok = Telefon.server.rows("documents");
		Map<String, Object> d = dok.get(dok.size() - 1);
		assertEquals(1L, ((Number) d.get("objectid")).longValue());
		assertEquals("Ovnen larmer", d.get("title"));
		assertEquals("3gpp", d.get("type"));
		assertArrayEquals(lyd, Base64.getMimeDecoder().decode((String) d.get("data")));
		assertEquals(0, h.getRecordingDao().countOf());
		assertFalse(rec.getFile().exists());

		// a recording still running when the screen is left is kept and listed too
		akt.findViewById(R.id.IbRecord).performClick();
		k.pause().stop();
		assertEquals(1, h.getRecordingDao().countOf());
		assertEquals(1, lv.getAdapter().getCount());
		h.close();
	}

	/** A recorder stopped before it got any sound throws, as a phone's does */
	@Implements(MediaRecorder.class)
	public static class TomOptager extends ShadowMediaRecorder {
		@Override @Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	/** Stopped at once, the recording ends all the same: the next tap starts a new one */
	@Test
	@Config(shadows = TomOptager.class)
	public void optagelseStoppetStraksSlutter() {
		VisFragmentAkt akt = lydskærm().get();
		for (int i = 0; i < 3; i++) akt.findViewById(R.id.IbRecord).performClick();
		assertEquals(1, ((ListView) akt.findViewById(R.id.LvRecordings)).getAdapter().getCount());
	}
}
