/*
 * Names the users table's columns in creation order; col() maps id to _id.
 */
package dk.garsavio.db;

public enum Users implements Kolonne {
	id,
	initials,
	allowsms,
	isadministrator,
	changedate,
	mobilepin,
	createtime,
	mobile,
	changetime,
	email,
	password,
	createdate,
	isactive,
	fullname;

	public static final String SQLITE_TABLE = "users";
	public String col() { return this == id?"_id":name(); }
}
