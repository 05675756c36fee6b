/*
 * Closes a pending call. It shows the call text from the json argument and offers the waiting
 * questionnaire when qfonend is non-zero. On confirm it queues EndCall with the call id, the
 * duration from Opkaldslogger, the note and any questionnaire answers. It then requests fresh
 * pending calls, finishes the activity and, if the checkbox is ticked, opens the create-call
 * screen with the same arguments.
 */
package dk.garsavio.akt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.diverse.Opkaldslogger;
import dk.garsavio.komm.Commands;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class MineOpkaldAfslutningFrag extends BasisFragment implements View.OnClickListener {

	private int qfonend;
	private JSONObject callData;
	private String answers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Retained so answers returned by the questionnaire survive a configuration change.
    	setRetainInstance(true);
		// Opkaldslogger's next-call reporting stays off while this fragment exists and is switched
		// back on in onDestroy.
		Opkaldslogger.setNæsteOpkaldSkalRapporteres(false);
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
		Opkaldslogger.setNæsteOpkaldSkalRapporteres(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.mine_opkald_afslutning_frag, inflater, container);
		getActivity().setTitle(R.string.mine_opkald);
		
    	try {
			aq.id(R.id.marker_som_gennemført).clicked(this);
			callData = new JSONObject(getArguments().getString("json"));
	    	Log.d("o=" + callData);

	    	aq.id(R.id.overskrift).text(callData.getString("calltext"));

	    	qfonend = callData.optInt("qfonend");
			aq.id(R.id.derErSpørgeskemaerDerVenterTekst).clicked(this);

			// gone acts on the last selected view, the questionnaire link, hiding it when no
			// questionnaire is waiting.
			if (qfonend == 0) aq.gone();

	    	
		} catch (Exception e) {
			App.rapporterOgvisFejl(e);
		}
    	return rod;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.derErSpørgeskemaerDerVenterTekst) {
			startActivityForResult(new Intent(getActivity(), VisFragmentAkt.class)
			.putExtra("klasse", SpoergerskemaFrag.class.getName()).putExtra("qfid", "" + qfonend), 42);
		} else {
			// Any other registered click, the mark-as-completed button, ends the call.
			try {
				JSONObject o = new JSONObject()
						.put("callid", callData.optInt("id"))
						.put("duration", Opkaldslogger.lavRegistreringsobjekt().getString("duration"))
						.put("note", aq.id(R.id.note).getText());
				
				// answers is only set after the questionnaire returned RESULT_OK, and it is parsed
				// from its string form here.
				if (answers != null) {
					JSONObject answerJson = new JSONObject();
					answerJson.put("answers", new JSONObject(answers));
					answerJson.put("qfid", qfonend);
					o.put("answer", answerJson);
				}
				
				// EndCall is queued before GetMyPendingCalls is sent to refresh the pending-calls
				// lists.
				Commands.queue.enqueue(Commands.EndCall, o);
				Commands.queue.send(Commands.GetMyPendingCalls, new JSONObject());
				getActivity().finish();
				if (aq.id(R.id.checkBox).isChecked()) {
					startActivity(new Intent(getActivity(), VisFragmentAkt.class)
									.putExtras(getArguments())
									.putExtra("klasse", MineOpkaldOpretFrag.class.getName()));
				}
				
			} catch (Exception ex) {
				Log.rapporterFejl(ex);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Any other result leaves earlier answers, or null, in place.
			answers = data.getStringExtra("answers");
		}
	}
}
