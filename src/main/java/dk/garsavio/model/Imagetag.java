package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Et billedmærke fra serveren (GetImageTags). isSelected findes kun på enheden: de valgte mærker
 * følger med det næste billede. Tabellen har ORM'ens standardnavn for klassen.
 */
public class Imagetag {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String tag;
	@DatabaseField
	private boolean isSelected;

	public Imagetag() {
	}

	public Imagetag(int id, String tag) {
		this.id = id;
		this.tag = tag;
	}

	public int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
