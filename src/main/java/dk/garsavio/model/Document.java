package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.db.Documents;

/**
 * Et dokument med kolonnerne fra Documents. Klassen indgår kun i DatabaseConfigUtil's liste;
 * dokumentlisterne bruger serverens svar direkte.
 */
@DatabaseTable(tableName = Documents.SQLITE_TABLE)
public class Document {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String filename;
	@DatabaseField
	private String title;
	@DatabaseField
	private String path;
	@DatabaseField
	private String type;
	@DatabaseField
	private int size;
	@DatabaseField
	private String createdate;
	@DatabaseField
	private String createtime;
	@DatabaseField
	private String folder_ref;
}
