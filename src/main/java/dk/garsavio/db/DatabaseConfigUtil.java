package dk.garsavio.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import dk.garsavio.model.Customer;
import dk.garsavio.model.Destination;
import dk.garsavio.model.Document;
import dk.garsavio.model.Icon;
import dk.garsavio.model.Imagetag;
import dk.garsavio.model.Note;
import dk.garsavio.model.Product;
import dk.garsavio.model.Recording;
import dk.garsavio.model.Todo;
import dk.garsavio.model.TodoProductUse;
import dk.garsavio.model.ToolClassTool;
import dk.garsavio.model.ToolGroup;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This creates the config file by introspecting your data classes for fields and then writes a configuration file for
 * faster access to your class field information.
 * <br>
 * <p>
 * After you run your program with this class and a config file gets created then every time you start your application
 * you should see the <i>"found configuration file"</i> line in the log output.
 * </p>
 * <br>
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    // list of classes that we want persisted
    private static final Class<?>[] classes = new Class[]{
		Customer.class,
		Todo.class,
        Icon.class,
		Note.class,
		Product.class,
		TodoProductUse.class,
		Recording.class,
        Imagetag.class,
		Destination.class,
		Document.class,
		ToolClassTool.class,
		ToolGroup.class
	};

    /**
     * Main method that writes the configuration file for the classes.
     * The name of the file written is something like <i>ormlite_config.txt</i> which is usually copied to
     * <i>/res/raw/ormlite_config.txt<i/> in the Android project.
     */
    public static void main(String[] args) throws SQLException, IOException {
        // Writes the config for every class in the array, so a persisted model class left out of
        // the array gets no entry in the file. The file name must match the raw resource the
        // helpers load, R.raw.ormlite_config.
        writeConfigFile("ormlite_config.txt", classes);
    }
}
