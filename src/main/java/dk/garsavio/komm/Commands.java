package dk.garsavio.komm;

import android.os.Looper;

import dk.garsavio.App;
import dk.garsavio.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Serverens kommandoer. Navnet (name() og toString()) er kommandonavnet i JSON'en, der sendes,
 * og nøglen svaret huskes under i prefs.
 */
public enum Commands {
	AddAudioToTodo, AddPhotoToTodo, AddProductUse, AddRegistration, AnswerQuestionFree,
	AnswerQuestionRequest, CheckIn, CheckOut, CloseRegistrationsByDate, CloseTodoByID, CreateCall,
	CreateTodoFromTemplate, CreateUpdateCustomerByID, CreateUpdateTodo, DeleteProductUseByID,
	DeleteRegistrationByID, EndCall, GetCheckIn, GetCheckpoints, GetCustomAppLinks,
	GetCustomerTypes, GetCustomersByLastChange, GetDocumentByID, GetDocumentsByCustomerID,
	GetDocumentsByTodoID, GetGPSConfig, GetIcons, GetImageTags, GetInternalRegistrations,
	GetMobileAppSettings, GetMyPendingCalls, GetMyTools, GetNearbyTools, GetNotes,
	GetPendingQuestionRequests, GetPersonalDocuments, GetPersonsByLastChange, GetPlanDestinations,
	GetProductUseByLastChange, GetProductionByUserAndDate, GetProductsByLastChange,
	GetQuestionFormsAsHTML, GetRegistrationsByDate, GetRelationsByLastChange, GetTodoStates,
	GetTodoTemplates, GetTodosByLastChange, GetToolsByLastChange, GetUsersByLastChange,
	GetWorkareas, InstallTool, PickupTool, PlanTodo, PostNote, ProcessQRCode,
	RegisterRawGPSLocation, SetDownTool, UseTool;

	/** Lyttere på denne kommando, kaldt i den rækkefølge de er tilføjet */
	public final List<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();

	/** Køen af kommandoer der venter på at blive sendt til serveren */
	public static final CommandQueue queue = new CommandQueue();

	/** Giver lytterne besked om at kommandoen er udført; e.responseJson er svaret */
	public void notifyCommandCompleted(final CommandQueue.Element e) {
		Runnable r = new Runnable() {
			@Override public void run() {
				// Lytterne læses først nu, så en skærm der er fjernet i mellemtiden ikke kaldes
				for (CommandListener l : listeners) {
					try {
						l.commandCompleted(e);
					} catch (Exception ex) {
						Log.rapporterFejl(ex);
					}
				}
			}
		};
		// Lytterne rører ved views, så de kaldes på forgrundstråden
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else App.forgrundstråd.post(r);
	}

	/** Giver lytterne besked som om kommandoen var udført med responseJson som svar, uden at sende noget */
	public void notifyCommandCompletedFake(JSONObject responseJson) {
		try {
			CommandQueue.Element e = new CommandQueue.Element(this);
			e.responseJson = responseJson;
			notifyCommandCompleted(e);
		} catch (Exception ex) {
			Log.rapporterFejl(ex);
		}
	}
}
