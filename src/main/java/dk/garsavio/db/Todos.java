package dk.garsavio.db;

public enum Todos implements Kolonne {
	id,
	workareaid,
	priority,
	ispublic,
	userid,
	startdate,
	estimate,
	isprivate,
	isaccepted,
	latitude,
	longitude,
	deadline,
	description,
	stateid,
	isclosed,
	customerid,
	title,
	workareatext,
	customertext,
	statetext,
	timeusage,
	usertext,
	ispersonal,
	isdeleted,
	closedate,
	temperature,
	createdate,
	createtime,
	changedate,
	changetime,
	subtodos,
	qfonclose,
	canclose,
	icons,
	number,
	team,
	address,
	address2,
	zip,
	city,
	country,
	checkpoints,
	alertradius,
	requisition,
	parenttodo,
	secondary_text;
	
	public static final String SQLITE_TABLE = "todos";
	/**
	 * id maps to "_id", matching the primary key column that onCreate creates.
	 */
	public String col() { return this == id?"_id":name(); }
}
