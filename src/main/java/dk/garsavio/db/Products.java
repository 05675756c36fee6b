/*
 * Names the products table's columns for building queries.
 */
package dk.garsavio.db;

public enum Products implements Kolonne {
	id,
	group,
	price,
	title,
	subgroup,
    productnumber,
    barcode;

	@Override
	public String col() {
		// group is an SQL keyword, so it is returned in double quotes; id maps to _id.
		return this == id ? ID : this == group ? "\"group\"" : name();
	}

    public static final String SQLITE_TABLE = "products";

}
