/*
 * Maps a row of the customers table through ORMLite. Stored coordinates convert to and from an
 * Android Location, and setLocation writes the new position straight back to the database. Notes
 * are looked up in the notes table by the object type "Customer" plus this id, newest first. Each
 * database method gets the shared helper and closes it when done.
 */
package dk.garsavio.model;

import android.location.Location;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "customers")
public class Customer {

	/**
	 * The database assigns this in the _id column on insert; it is 0 until the row is created or
	 * loaded.
	 */
	@DatabaseField(canBeNull = false, generatedId = true, columnName="_id")
	private int id;
	@DatabaseField
	private String publicid;
	@DatabaseField
	private String customernumber;											
	@DatabaseField
	private String name;
	@DatabaseField
	private String description;
	@DatabaseField
	private String icons;
	@DatabaseField
	private int ourreference;
	@DatabaseField
	private String ourreferencetext;
	@DatabaseField
	private int theirreference;
	@DatabaseField
	private String theirreferencetext;
	@DatabaseField
	private String address;
	@DatabaseField
	private String address2;
	@DatabaseField
	private String zip;
	@DatabaseField
	private String city;
	@DatabaseField
	private String country;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String fax;
	@DatabaseField
	private String www;
	@DatabaseField
	private String email;
	@DatabaseField
	private String trade;
	@DatabaseField
	private int team;
	@DatabaseField
	private int typeid;
	@DatabaseField
	private String typetext;
	@DatabaseField
	private int alertradius;
	@DatabaseField
	private String isprospect;
	@DatabaseField
	private String isblocked;
	@DatabaseField
	private String isdeleted;
	@DatabaseField
	private float longitude;				
	@DatabaseField
	private float latitude;								
	@DatabaseField
	private String createdate;
	@DatabaseField
	private String createtime;
	@DatabaseField
	private String changedate;
	@DatabaseField
	private String changetime;
	@DatabaseField
	private String secondary_text;
	
	/**
	 * Not a database column; it only holds the result of the last getNotes call.
	 */
	private List<Note> notes = null;
	/**
	 * Used both as the provider name of built Locations and as the objecttype value that notes are
	 * matched on.
	 */
	public static final String OBJECT_Type = "Customer";

	public Customer() {
		
	}
	
	public Customer(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getTypeid(){
		return typeid;
	}
	
	public float getLongitude() {
		return longitude;
	}
	
	public float getLatitude() {
		return latitude;
	}

	/**
	 * A new Location is built on every call, with the stored floats widened to double.
	 */
	public Location getLocation() {
		Location location = new Location(OBJECT_Type);
		location.setLongitude(getLongitude());
		location.setLatitude(getLatitude());
		return location;
	}

	/**
	 * A null location is ignored. Coordinates are narrowed to float; at latitude 55 the float step
	 * is 2^-18, about 0.0000038 degrees. update(this) writes every mapped column from this object,
	 * so other in-memory field values overwrite the stored row too. The fields change before the
	 * write, so they stay changed even if it fails.
	 */
	public void setLocation(Location location) {
		if(location != null){
			ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
			
			try{
				Dao<Customer, Integer> custDao = sDbH.getCustomerDao();
				
				longitude = (float) location.getLongitude();
				latitude = (float) location.getLatitude();
				custDao.update(this);
				
			}catch (SQLException e) {
				Log.e("SQLException",e);	
			}
			sDbH.close();
		}
	}


	public String getTypetext() {
		return typetext;
	}

	/**
	 * Notes are sorted on date descending. On SQLException the previous list is returned, which is
	 * null if none was ever loaded.
	 */
	public List<Note> getNotes() {
		ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
		try{
			Dao<Note, Integer> notesDao = sDbH.getNoteDao();
			QueryBuilder<Note, Integer> qb = notesDao.queryBuilder();
			qb.where().eq("objecttype", Customer.OBJECT_Type)
					.and().eq("objectid", id);
			qb.orderBy("date", false); // false betyder DESC sort. 
			PreparedQuery<Note> preparedQuery = qb.prepare();
			notes = notesDao.query(preparedQuery);
		}catch (SQLException e) {
			Log.e("SqlFejl",e);	
		} 
		
		sDbH.close();
		return notes;
	}

	/**
	 * Only notes with a positive id are saved; others are silently ignored. createOrUpdate inserts
	 * or updates by that id.
	 */
	public void addNote(Note note){
		if(note!=null && note.getId() >0){
			ServerDatabaseHelper sDbH =  ServerDatabaseHelper.getHelper();
			try{
				Dao<Note, Integer> notesDao = sDbH.getNoteDao();
				notesDao.createOrUpdate(note);
				
			}catch (SQLException e) {
				Log.e("SqlFejl",e);	
			} catch (Exception e) {
				Log.e("Can not add note",e);	
			}
			sDbH.close();
		}
	}

	public String getSecondary_text() {
		return secondary_text;
	}

	@Override
	public String toString() {
		return "Customer [_id=" + id + ", customernumber=" + customernumber
				+ ", name=" + name + ", description=" + description
				+ ", icons=" + icons + ", ourreference=" + ourreference
				+ ", ourreferencetext=" + ourreferencetext
				+ ", theirreference=" + theirreference
				+ ", theirreferencetext=" + theirreferencetext + ", publicid="
				+ publicid + ", address=" + address + ", address2=" + address2
				+ ", zip=" + zip + ", city=" + city + ", country=" + country
				+ ", phone=" + phone + ", fax=" + fax + ", www=" + www
				+ ", email=" + email + ", trade=" + trade + ", team=" + team
				+ ", typeid=" + typeid + ", typetext=" + typetext
				+ ", alertradius=" + alertradius + ", isprospect=" + isprospect
				+ ", isblocked=" + isblocked + ", isdeleted=" + isdeleted
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", createdate=" + createdate + ", createtime=" + createtime
				+ ", changedate=" + changedate + ", changetime=" + changetime
				+ "]";
	}
	
}
