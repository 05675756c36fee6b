/*
 * Fetches login data from the autoconfiguration service, using the stored configuration code, and
 * saves it in preferences; it also builds a user page URI from the saved values. The service
 * address depends on the code: codes that are empty or start with t or T use the test address,
 * other codes use production, and a URL in the settings preferences overrides both. The keys
 * defined here name the preference entries that hold these values.
 */
package dk.garsavio.diverse;

import android.net.Uri;

import dk.garsavio.App;
import dk.garsavio.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;

import syvetec.Garsavio.R;

public class Konfiguration {

    private static final String KONFIG_PROD_URL = "https://system.autoconfig.example/api/autoconfig.php";
    private static final String KONFIG_TEST_URL = "https://test2.autoconfig.example/api/autoconfig.php";
    /**
     * Matches any string whose first character is not t or T; an empty string does not match.
     */
    private static Pattern productionCode = Pattern.compile("^[^tT].*");

    public static final String API_KEY = "apikey";
    public static final String CONTRACT_KEY = "contract";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String URL_KEY = "url";
    public static final String IS_AUTHENTICATED_KEY = "is_authenticated";
    public static final String CONFIG_CODE_KEY = "configCode";
    public static final String AUTOCONFIG_URL_KEY = "autoconfigURL";

    private static final String TAG = "Konfiguration";

    /**
     * For example, "T123" and "" give true (test), and "A123" gives false (production).
     */
    public static boolean erPåTestServer() {
        String konfigkode = App.prefs.getString(CONFIG_CODE_KEY, "");
        return !productionCode.matcher(konfigkode).matches();
    }


    /**
     * Updates data from server into sharedPreferences
     *
     * @return true if data was updated, false otherwise
     */
    public static boolean updateAuthenticationData() {
        // Stays false on every path that does not reach the commit.
        boolean result = false;
        try {
            String konfigkode = App.prefs.getString(CONFIG_CODE_KEY, "");
            Log.d("downloadUserData konfigkode = " + konfigkode);
            // With no code, a toast is shown and no request is made.
            if (konfigkode.length() == 0) {
                App.kortToast(R.string.konfigurationskode_mangler);
            } else {
                String url;
                if (erPåTestServer()) {
                    url = KONFIG_TEST_URL;
                } else {
                    url = KONFIG_PROD_URL;
                }
                // An autoconfig URL in the settings preferences takes precedence over both
                // built-in addresses.
                url = App.prefsIndstillinger.getString(AUTOCONFIG_URL_KEY, url);
                HttpURLConnection uc = NetworkUtils.åbnGETURLConnection(url + "?key=" + konfigkode);
                InputStream is = uc.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the reply is parsed; an empty reply gives null and the
                // JSON parse throws, ending in the catch below.
                String responseLine = in.readLine();
                in.close();
                uc.disconnect();
                JSONObject json = new JSONObject(responseLine);

                // Any status other than 1 ends in the catch, so false is returned.
                if (json.getInt("status") != 1) {
                    throw new IOException("sendModtagJSON. Server rejected request.");
                }
                Log.d("downloadUserData gav felterne " + json.names());
                if (json != null && json.getInt("status") == 1) {
                    // A missing field makes getString throw before commit, so either all values
                    // are saved together or none are.
                    App.prefs.edit()
                            .putString(API_KEY, json.getString("apikey"))
                            .putString(CONTRACT_KEY, json.getString("contract"))
                            .putString(USERNAME_KEY, json.getString("username"))
                            .putString(PASSWORD_KEY, json.getString("password"))
                            .putString(URL_KEY, json.getString("url"))
                            .putBoolean(IS_AUTHENTICATED_KEY, true)
                            .commit();
                    Log.i(TAG, "User data updated");
                    App.kortToast(R.string.brugerinfo_opdateret);
                    result = true;
                }
            }
        } catch (Exception e) {
            // Every failure, including network and JSON errors, is only logged, and the method
            // returns false.
            Log.e("No user data received", e);
        }
        return result;
    }

    /**
     * Keeps the scheme and authority of the stored url and adds the path /m/ with the contract,
     * username and password as encoded query parameters; for an empty or malformed url it returns
     * null.
     */
    public static Uri getGarsavioUserPageUri() {
        Uri uri = null;
        String url = App.prefs.getString(Konfiguration.URL_KEY, "");
        String contract = App.prefs.getString(Konfiguration.CONTRACT_KEY, "");
        String username = App.prefs.getString(Konfiguration.USERNAME_KEY, "");
        String password = App.prefs.getString(Konfiguration.PASSWORD_KEY, "");
        String link;
        try {
            Log.d("getGarsavioUserPageUri: url=" + url);
            URL u = new URL(url);
            link = u.getProtocol() + "://" + u.getAuthority() + "/m/?contractno=" + Uri.encode(contract) + "&username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
            uri = Uri.parse(link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
