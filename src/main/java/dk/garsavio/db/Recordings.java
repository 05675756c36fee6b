/*
 * Names Recording columns; col() maps id to _id, keeping other names.
 */
package dk.garsavio.db;

public enum Recordings implements Kolonne{
	id,
	todoid,
	title,
	format,
	audiodata,
	isSending;

	@Override
	public String col() {
		return this == id ? ID : name();
	}
}
