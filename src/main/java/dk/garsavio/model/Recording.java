package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;

/**
 * En lydoptagelse til en opgave, gemt i mediaDB.db. Filen er folder/name+format. isSending
 * markerer at den venter på at blive sendt med AddAudioToTodo. Tabellen har ORM'ens standardnavn
 * for klassen.
 */
public class Recording {
	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;
	@DatabaseField
	private int todoid;
	@DatabaseField
	private String title;
	/** Filendelsen med punktum, fx ".3gpp" */
	@DatabaseField
	private String format;
	@DatabaseField
	private boolean isSending;
	/** Filnavnet uden endelse */
	@DatabaseField
	private String name;
	@DatabaseField
	private String folder;

	public Recording() {
	}

	public Recording(int todoId, String filename, String folder, String format) {
		this.todoid = todoId;
		this.name = filename;
		this.folder = folder;
		this.format = format;
	}

	public File getFile() {
		return new File(folder, name + format);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public int getTodoId() {
		return todoid;
	}

	public String getFormatWithoutDot() {
		return format.substring(1);
	}

	public void setSending(boolean isSending) {
		this.isSending = isSending;
	}

	@Override
	public String toString() {
		return "Recording [id=" + id + ", todoid=" + todoid + ", title=" + title + ", file=" + getFile() + ", isSending=" + isSending + "]";
	}
}
