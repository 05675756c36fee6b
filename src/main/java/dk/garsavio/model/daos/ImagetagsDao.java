/*
 * Reads and writes Imagetag rows through the Imagetag DAO of the shared ServerDatabaseHelper. Each
 * method gets the helper, does its work, logs any SQLException instead of throwing it, then closes
 * the helper.
 */
package dk.garsavio.model.daos;

import com.j256.ormlite.dao.Dao;

import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.model.Imagetag;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class ImagetagsDao {

    /**
     * Gets all Imagetags
     * @return List<Imagetag>
     */
    public List<Imagetag> getAllTags() {

        ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
        // Starting with an empty list means that a failed query returns an empty list rather than
        // null.
        List<Imagetag> imagetags = new LinkedList<Imagetag>();
        try {

            Dao<Imagetag, Integer> imageTagDao = sDbH.getImagetagDao();
            imagetags = imageTagDao.queryForAll();

        } catch (SQLException e) {
            Log.e("SQLException", e);
        }
        sDbH.close();
        return imagetags;
    }

    /**
     * Save one Imagetag to the database
     */
    public void SaveAnImagetag(Imagetag imagetag) {
        ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
        try {

            Dao<Imagetag, Integer> imageTagDao = sDbH.getImagetagDao();
            // createOrUpdate inserts the tag when its id is not in the table, otherwise it updates
            // that row.
            imageTagDao.createOrUpdate(imagetag);
        } catch (SQLException e) {
            Log.e("SQLException", e);
        }
        sDbH.close();
    }

    /**
     * Save a list of Imagetags to the database
     */
    public void SaveImagetags(List<Imagetag> imagetags) {
        ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
        try {

            Dao<Imagetag, Integer> imageTagDao = sDbH.getImagetagDao();
            // A SQLException ends the loop: tags saved before it stay saved and the rest are
            // skipped, and no transaction is used here to undo the earlier saves.
            for (Imagetag im : imagetags) {
                imageTagDao.createOrUpdate(im);
            }
        } catch (SQLException e) {
            Log.e("SQLException", e);
        }
        sDbH.close();
    }
}
