/*
 * Names the tools table's columns in creation order. col() maps id to _id, wraps the SQL keyword
 * group in double quotes and leaves the rest unchanged.
 */
package dk.garsavio.db;

public enum Tools implements Kolonne {
	id,
	name,
	secondary_text,
	userid,
	usertext,
	carrier_userid,
	carrier_usertext,
	containedin, 
	containedintext,
	is_installed,
	installed_placetext,
	is_carrier,
	number,
	code,
	classTool,
	group,
	make,
	model,
	serialnumber,
	nextservice,
	isdeleted,
	longitude,
	latitude,
	createdate,
	createtime,
	changedate,
	changetime,
	qfonsetdown;
	
	public static final String SQLITE_TABLE = "tools";
	public String col() { return this == id?"_id":this==group?"\"group\"":name(); }
}
