/*
 * Names the Notes table's columns; col() maps id to _id and returns every other constant's name.
 */
package dk.garsavio.db;

public enum Notes implements Kolonne {
	id,
	objecttype,
	objectid,
	userid,
	usertext,
	date,
	time,
	text;

	@Override
	public String col() {
		return this == id ? ID : name();
	}

    public static final String SQLITE_TABLE = "Notes";

}
