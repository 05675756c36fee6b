/*
 * Names the persons table's columns as enum constants; col() returns each constant's own name,
 * except id, which becomes _id.
 */
package dk.garsavio.db;

public enum Persons implements Kolonne {
	id,
	createdate,
	createtime,
	changedate,
	changetime,
	firstname,
	lastname,
	www,
	email,
	city,
	fax,
	address,
	country,
	phone,
	mobile,
	address2,
	zip;

	@Override
	public String col() {
		return this == id ? ID : name();
	}

    public static final String SQLITE_TABLE = "persons";

}
