/*
 * Names the productuse table's columns; col() returns each constant's name except id, which maps
 * to _id.
 */
package dk.garsavio.db;

public enum Productuse implements Kolonne {
	id,
	isdeleted,
	todoid,
	count,
	productnumber,
	linetext,
	unitprice,
	note,
	changedate,
	locked;

	@Override
	public String col() {
		return this == id ? ID : name();
	}

    public static final String SQLITE_TABLE = "productuse";

}
