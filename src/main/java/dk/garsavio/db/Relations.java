/*
 * Names the relations table's columns, which hold a person id and a customer id; col() maps id to
 * _id.
 */
package dk.garsavio.db;

public enum Relations implements Kolonne {

	id,
	createdate,
	createtime,
	changedate,
	changetime,
	customertext,
	since,
	until,
	personid,
	customerid,
	title,
	persontext,

	;

	@Override
	public String col() {
		return this == id ? ID : name();
	}

    public static final String SQLITE_TABLE = "relations";

}
