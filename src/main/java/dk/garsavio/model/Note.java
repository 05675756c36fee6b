package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.db.Notes;

import java.util.Date;

/**
 * En note på en opgave eller en virksomhed (GetNotes, PostNote). id er serverens id.
 */
@DatabaseTable(tableName = Notes.SQLITE_TABLE)
public class Note {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String objecttype;
	@DatabaseField
	private int objectid;
	@DatabaseField
	private int userid;
	@DatabaseField
	private String usertext;
	@DatabaseField
	private Date date;
	@DatabaseField
	private String time;
	@DatabaseField
	private String text;

	public Note() {
	}

	public Note(int id, String objecttype, int objectid, String text) {
		this.id = id;
		this.objecttype = objecttype;
		this.objectid = objectid;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getUsertext() {
		return usertext;
	}

	public void setUsertext(String usertext) {
		this.usertext = usertext;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getText() {
		return text;
	}
}
