/*
 * Copies the app's database files and preference XML into a backup folder beside the files
 * directory, and later copies them back so a test can start from that saved state. The save step
 * also serializes the live preference map, and the restore step writes that map back through the
 * preference editor. Restore sets App.JUNIT_I_GANG and reassigns App.db after the files are copied
 * back.
 */
package dk.garsavio.diverse;

import dk.garsavio.App;
import dk.garsavio.db.ServerDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppTest {

    /**
     * Space-separated paths relative to the app data directory, split on spaces below, so no path
     * may contain a space.
     */
    public static String filer = "databases/ImagesDB.db"
            + " databases/GarsavioDB.db"
            + " databases/ServerCommandsDB.db"
            + " shared_prefs/GarsavioPrefsFile.xml";

    public static void gemAltTilSenereAfprøvning() {
        try {
            // The parent of the files directory is the app's data directory, which holds
            // databases/ and shared_prefs/.
            String rod = App.ctx.getFilesDir() + "/../";
            String bak = rod + "bak/";
            App.langToast("Gemmer " + filer + " i " + bak);

            new File(bak).mkdirs();
            for (String s : filer.split(" ")) {
                // Creates each file's own subfolder, such as bak/databases, before copying into
                // it.
                new File(bak + s).getParentFile().mkdirs();
                Utils.copy(rod + s, bak + s);
            }
            Serialisering.gem(App.prefs.getAll(), bak + "/prefs");
        } catch (IOException ex) {
            Logger.getLogger(AppTest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void genskabAltTilAfprøvningNu() {
        App.JUNIT_I_GANG = true;
        try {
            String rod = App.ctx.getFilesDir() + "/../";
            String bak = rod + "bak/";
            App.langToast("Genskaber fra " + bak);
            for (String s : filer.split(" ")) {
                Utils.copy(bak + s, rod + s);
            }
            App.db = ServerDatabaseHelper.getHelper().getReadableDatabase();
            // Values are written back by type: String, Integer, and anything else is cast to
            // Boolean, so a Long or Float entry throws, is logged below and stops the remaining
            // entries.
            Map<String, ?> p = (Map<String, ?>) Serialisering.hent(bak + "/prefs");
            for (Map.Entry<String, ?> e : p.entrySet()) {
                if (e.getValue() instanceof String) {
                    App.prefs.edit().putString(e.getKey(), (String) e.getValue()).commit();
                } else if (e.getValue() instanceof Integer) {
                    App.prefs.edit().putInt(e.getKey(), (Integer) e.getValue()).commit();
                } else {
                    App.prefs.edit().putBoolean(e.getKey(), (Boolean) e.getValue()).commit();
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(AppTest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
