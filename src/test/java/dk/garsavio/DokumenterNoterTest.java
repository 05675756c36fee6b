/*
 * Exercises the documents, notes and questionnaire tabs of a task and a customer through the
 * helpers in VirksomhederTest (fane, rækker, tryk, åbnKunde), and checks the fake server's
 * "documents", "notes" and "answers" rows. Questionnaires are shown as HTML in a WebView, and
 * indsend submits one as the page would: the form's GET action becomes a URL handed to the
 * WebViewClient's shouldOverrideUrlLoading. The answers travel in that URL's query, and each test
 * reads the server rows only after the background run.
 */
package dk.garsavio;

import static dk.garsavio.VirksomhederTest.fane;
import static dk.garsavio.VirksomhederTest.rækker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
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

import dk.garsavio.akt.OpgaveAkt;
import dk.garsavio.akt.SpoergerskemaAkt;
import dk.garsavio.akt.VirksomhedAkt;
import dk.garsavio.akt.VisFragmentAkt;
import syvetec.Garsavio.R;

/** Documents, notes and questionnaires (A.14-A.16) on a task's and a customer's tabs. */
@RunWith(RobolectricTestRunner.class)
public class DokumenterNoterTest {

	@Before
	public void før() throws Exception {
		Telefon.start();
		Telefon.logInd("1234-5678");
	}

	@After
	public void efter() {
		Telefon.stop();
	}

	/** Submits the form in the screen's WebView as the browser does: a GET navigation to the form's action */
	private static void indsend(VisFragmentAkt akt, String svar) {
		// The WebView is looked up inside the activity's content view.
		WebView wv = Telefon.webView(akt.findViewById(android.R.id.content));
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// The form must submit by GET to the action POSTDATA; otherwise the answers would not end
		// up in a URL query that the client sees.
		assertTrue(html, html.contains("method=\"get\" action=\"POSTDATA\""));
		// The query is URL-encoded: with "qf%5B1%5D=ja&qf%5B2%5D=Fint+arbejde", %5B and %5D are
		// the brackets of qf[1] and qf[2], and + is a space, which gives {1=ja, 2=Fint arbejde} on
		// the server.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://system.garsavio.dk/m/qf/POSTDATA?" + svar);
		// Submitting closes the form screen at once, before anything is sent.
		assertTrue(akt.isFinishing());
		Telefon.kørBaggrund();
	}

	@Test
	public void opgavensDokumenterVisesOgÅbnes() throws Exception {
		OpgaveAkt opgave = VirksomhederTest.tryk(VirksomhederTest.mineOpgaver(), R.id.TvTodoTitle, "Årligt eftersyn af ovn", OpgaveAkt.class);
		// Tab index 1 of the task screen holds its document list.
		ListView lv = (ListView) fane(opgave, 1).getView().findViewById(R.id.listView);
		assertEquals("[Tegning af ovn]", rækker(lv, R.id.titel).toString());
		lv.performItemClick(null, 0, 0);
		Telefon.kørBaggrund();

		Intent vis = shadowOf(opgave).getNextStartedActivity();
		// Opening a document starts an ACTION_VIEW intent that points at a local file with the
		// document's MIME type.
		assertEquals(Intent.ACTION_VIEW, vis.getAction());
		assertEquals("image/png", vis.getType());
		File fil = new File(vis.getData().getPath());
		assertEquals("tegning.png", fil.getName());
		// The server keeps the file as Base64 in "data"; get() throws if no document named
		// tegning.png exists.
		String data = (String) Telefon.server.rows("documents").stream().filter(d -> "tegning.png".equals(d.get("filename"))).findFirst().get().get("data");
		// The saved file must match the server's decoded bytes exactly.
		assertArrayEquals(Base64.getDecoder().decode(data), Files.readAllBytes(fil.toPath()));
	}

	@Test
	public void noteVisesIListenOgPåServeren() {
		VirksomhedAkt kunde = VirksomhederTest.åbnKunde("Bageriet Ølby");
		View noter = fane(kunde, 3).getView();
		// The list is read only after the background run, once the server's note has come in.
		Telefon.kørBaggrund();
		ListView lv = (ListView) noter.findViewById(R.id.LvNotes);
		assertEquals(1, lv.getAdapter().getCount());
		((EditText) noter.findViewById(R.id.EtNote)).setText("Ring før besøget");
		noter.findViewById(R.id.IbCreateNote).performClick();
		Telefon.kørBaggrund();

		// The new note joins the list without leaving the screen: 1 row becomes 2.
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(rækker(lv, R.id.TvBeskrivelse).contains("Ring før besøget"));
		List<Map<String, Object>> påServeren = Telefon.server.rows("notes");
		Map<String, Object> ny = påServeren.get(påServeren.size() - 1);
		assertEquals("Ring før besøget", ny.get("text"));
		assertEquals("Customer", ny.get("objecttype"));
		assertEquals(1L, ny.get("objectid"));
	}

	@Test
	public void besvaretAnmodningForsvinderFraVenteliste() {
		LinearLayout skemaer = (LinearLayout) fane(VirksomhederTest.åbnKunde("Bageriet Ølby"), 0).getView().findViewById(R.id.spørgeskemaerLl);
		// One heading plus one button per pending questionnaire request.
		assertEquals(2, skemaer.getChildCount()); // overskrift og én knap: "Kundetilfredshed"
		skemaer.getChildAt(1).performClick();
		// The layout's context is the customer activity, which started the form screen.
		VisFragmentAkt skema = Robolectric.buildActivity(VisFragmentAkt.class, shadowOf((android.app.Activity) skemaer.getContext()).getNextStartedActivity()).setup().get();
		indsend(skema, "qf%5B1%5D=ja&qf%5B2%5D=Fint+arbejde");

		Map<String, Object> svar = Telefon.server.rows("answers").get(0);
		assertEquals("AnswerQuestionRequest", svar.get("command"));
		assertEquals("{1=ja, 2=Fint arbejde}", svar.get("answers").toString());
		skemaer = (LinearLayout) fane(VirksomhederTest.åbnKunde("Bageriet Ølby"), 0).getView().findViewById(R.id.spørgeskemaerLl);
		// The customer is opened again, and the answered request no longer appears.
		assertEquals(0, skemaer.getChildCount());
	}

	/** "udfyld skema" lists only the forms with openanswer 1, and sends a free answer for the customer */
	@Test
	public void fritSvarPåKunde() {
		VirksomhedAkt kunde = VirksomhederTest.åbnKunde("Bageriet Ølby");
		fane(kunde, 0).getView().findViewById(R.id.udfyldSkema).performClick();
		SpoergerskemaAkt liste = Robolectric.buildActivity(SpoergerskemaAkt.class, shadowOf(kunde).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) liste.findViewById(R.id.SpLV);
		assertEquals("[Kundetilfredshed]", rækker(lv, R.id.SplcTitle).toString());
		VisFragmentAkt skema = VirksomhederTest.tryk(lv, R.id.SplcTitle, "Kundetilfredshed", VisFragmentAkt.class);
		indsend(skema, "qf%5B1%5D=nej");

		Map<String, Object> svar = Telefon.server.rows("answers").get(0);
		assertEquals("AnswerQuestionFree", svar.get("command"));
		// A free answer names the customer in lower case and sends its id as the string "1",
		// unlike the Long ids in other rows.
		assertEquals("customer", svar.get("objecttype"));
		assertEquals("1", svar.get("objectid"));
		assertEquals("{1=nej}", svar.get("answers").toString());
	}

	/** Links in a form are followed, not sent as answers; a form sent with nothing filled in sends no answers */
	@Test
	public void linkSendesIkkeOgTomtSkemaSendes() {
		VirksomhedAkt kunde = VirksomhederTest.åbnKunde("Bageriet Ølby");
		fane(kunde, 0).getView().findViewById(R.id.udfyldSkema).performClick();
		SpoergerskemaAkt liste = Robolectric.buildActivity(SpoergerskemaAkt.class, shadowOf(kunde).getNextStartedActivity()).setup().get();
		VisFragmentAkt skema = VirksomhederTest.tryk((ListView) liste.findViewById(R.id.SpLV), R.id.SplcTitle, "Kundetilfredshed", VisFragmentAkt.class);
		WebView wv = Telefon.webView(skema.findViewById(android.R.id.content));
		// Returning false lets the WebView load the link itself, so a help page inside the form is
		// simply followed.
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://system.garsavio.dk/m/qf/hjaelp.html"));
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.com/?q=ovn"));
		// Following links does not close the form.
		assertFalse(skema.isFinishing());
		indsend(skema, "");
		// An empty query still sends an answer, with an empty map.
		assertEquals("{}", Telefon.server.rows("answers").get(0).get("answers").toString());
	}
}
