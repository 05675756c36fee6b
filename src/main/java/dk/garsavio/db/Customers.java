/*
 * Names the customers table's columns as enum constants for building queries; col() gives each
 * constant's own name, except id, which maps to the shared _id key column.
 */
package dk.garsavio.db;

public enum Customers implements Kolonne {
	id,
	customernumber,
	name,
	description,
	ourreference,
	theirreference,
	vat,
	address,
	address2,
	zip,
	city,
	country,
	phone,
	fax,
	www,
	email,
	trade,
	isprospect,
	isblocked,
	isdeleted,
	latitude,
	longitude,
	createdate,
	createtime,
	changedate,
	changetime,
	ourreferencetext,
	theirreferencetext,
	typeid,
	typetext,
	publicid,
	team,
	icons,
	alertradius, secondary_text;

	@Override
	public String col() {
		return this == id ? ID : name();
	}
    public static final String SQLITE_TABLE = "customers";

}
