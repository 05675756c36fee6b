package dk.garsavio.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * Et opgaveikon fra serveren (GetIcons, se OpgaveIkoner). id er serverens id, som opgavernes
 * icons-kolonne henviser til. Tabellen har ORM'ens standardnavn for klassen.
 */
public class Icon {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String title;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] imageBytes;

	public Icon() {
	}

	public Icon(int id, String title, byte[] imageBytes) {
		this.id = id;
		this.title = title;
		this.imageBytes = imageBytes;
	}

	public String getTitle() {
		return title;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}
}
