package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.db.Destinations;

/**
 * En plandestination fra serveren (se PlanDestinations), som en opgave kan planlægges til.
 */
@DatabaseTable(tableName = Destinations.SQLITE_TABLE)
public class Destination {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String destination;

	public Destination() {
	}

	public Destination(int id, String destination) {
		this.id = id;
		this.destination = destination;
	}

	public int getId() {
		return id;
	}

	public String getDestination() {
		return destination;
	}
}
