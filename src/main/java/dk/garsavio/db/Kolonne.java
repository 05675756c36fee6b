/*
 * Contract for column-name enums: col() gives the SQL column name, with ID as the shared key
 * column.
 */
package dk.garsavio.db;

public interface Kolonne {
    public static final String ID = "_id";

    public String col();

}
