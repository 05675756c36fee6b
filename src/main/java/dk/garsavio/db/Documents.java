/*
 * Names the documents table's columns; col() returns each constant's own name, except id, which
 * maps to _id.
 */
package dk.garsavio.db;

public enum Documents implements dk.garsavio.db.Kolonne {

    id,
    filename,
    title,
    path,
    type,
    size,
    createdate,
    createtime,
    folder_ref;

    @Override
    public String col() {
        return this == id ? ID : name();
    }

    public static final String SQLITE_TABLE = "documents";

}
