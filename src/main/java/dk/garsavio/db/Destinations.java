/*
 * Names the Destination table's columns; col() maps id to _id.
 */
package dk.garsavio.db;

public enum Destinations implements Kolonne {

	id, destination;

	@Override
	public String col() {
		return this == id ? ID : name();
	}

    public static final String SQLITE_TABLE = "Destination";

}
