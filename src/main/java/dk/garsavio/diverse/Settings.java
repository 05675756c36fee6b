package dk.garsavio.diverse;

/** Navne på funktioner i listen "functions" i svaret på GetMobileAppSettings (se App.harFeature). */
public class Settings {

	/** Mine opkald */
	public static final String FEATURE_Calls = "Calls";
}
