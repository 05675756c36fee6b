package dk.garsavio.model;

import android.location.Location;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "todos")
public class Todo {
	
	@DatabaseField(canBeNull = false, generatedId = true, columnName="_id")
	private int id;
	@DatabaseField
	private String number;
	@DatabaseField
	private int workareaid;
	@DatabaseField
	private String workareatext;
	@DatabaseField
	private int customerid;
	@DatabaseField
	private String customertext;
	@DatabaseField
	private String checkpoints;
	@DatabaseField
	private String title;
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
	private String description;
	@DatabaseField
	private int stateid;
	@DatabaseField
	private String statetext;
	@DatabaseField
	private boolean isclosed;
	@DatabaseField
	private boolean canclose;
	@DatabaseField
	private boolean isaccepted;
	@DatabaseField
	private int priority;
	@DatabaseField
	private int estimate;
	/**
	 * Not annotated as a column, so it stays 0 for loaded rows.
	 */
	private int Team;
	@DatabaseField
	private String subtodos;
	@DatabaseField
	private boolean ispersonal;
	@DatabaseField
	private boolean isdeleted;
	@DatabaseField
	private boolean isprivate;
	@DatabaseField
	private boolean ispublic;
	@DatabaseField
	private String startdate;
	@DatabaseField
	private String deadline;
	@DatabaseField
	private String closedate;
	@DatabaseField
	private int temperature;
	@DatabaseField
	private int timeusage;
	@DatabaseField
	private float latitude;
	@DatabaseField
	private float longitude;
	@DatabaseField
	private int userid;
	@DatabaseField
	private String usertext;
	
	/**
	 * The raw string of the icons column. The icons field below holds the resolved objects.
	 */
	@DatabaseField(columnName = "icons")
	private String iconsIds;

	@DatabaseField
	private String createdate;
	@DatabaseField
	private String createtime;
	@DatabaseField
	private String changedate;
	@DatabaseField
	private String changetime;
	@DatabaseField
	private int alertradius;
	@DatabaseField
	private int qfonclose;
	@DatabaseField
	private int secondary_text;
	private String requisition;
	
	private List<Note> notes = null;
	private List<Icon> icons = null;
	
	public static final String OBJECT_Type = "Todo";

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isIsclosed() {
		return isclosed;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Changing the id changes which row setLocation and getNotes work on.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/*---[ Querys ]-------------------------------------------------------------------------------------------*/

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

	public void setLocation(Location location) {
		if(location != null){
			ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
			
			try{
				Dao<Todo, Integer> todoDao = sDbH.getTodoDao();
				
				// The raw SQL takes its arguments in the order latitude, longitude, id, matching
				// the placeholders. Floats become text by concatenation; for example, 55.5f gives
				// "55.5".
				longitude = (float) location.getLongitude();
				latitude = (float) location.getLatitude();
				// Kun positionen skrives; de øvrige kolonner (fx isclosed, som filtrene leder efter) bliver, som de er
				todoDao.updateRaw("UPDATE todos SET latitude = ?, longitude = ? WHERE _id = ?", "" + latitude, "" + longitude, "" + id);
				
			}catch (SQLException e) {
				Log.e("SQLException",e);	
			}
			sDbH.close();
		}
	}

	/**
	 * The column string is split on commas, and square brackets are stripped from each piece. For
	 * example, "[3,12]" gives "[3" and "12]", which become 3 and 12. parseInt does not trim, so a
	 * piece like " 7" throws; that piece is logged and skipped. Empty pieces, as in "1,,2", are
	 * dropped. A null or empty column gives an empty list.
	 */
	public List<Integer> getIconsIds(){
		List<Integer> iconIdList = new ArrayList<Integer>();
		if(iconsIds!=null && !iconsIds.isEmpty()){
			String[] iconArr = iconsIds.split(",");
			
			int iconId;
			for(String ic : iconArr){
				try{
					if (ic.contains("["))
						ic = ic.replace("[", "");
					
					if (ic.contains("]"))
						ic = ic.replace("]", "");
					
					if(!ic.isEmpty()){
						iconId = Integer.parseInt(ic);
						iconIdList.add(iconId);
					}
				} catch (NumberFormatException e) {
					Log.e("NumberFormatException",e);
				} catch (Exception e) {
					App.rapporterOgvisFejl(e);
				}
			}
		}
		return iconIdList;
	}
	
	public void setIconsIds(String iconsIds) {
		this.iconsIds = iconsIds;
	}

	/**
	 * Filled once, then cached: later changes through setIconsIds are not seen until
	 * setIcons(null). An id with no Icon row adds a null entry. After an SQLException the partial
	 * list stays cached.
	 */
	public List<Icon> getIcons() {
		if(icons ==null){
			icons = new ArrayList<Icon>();

			if(getIconsIds()!=null && !getIconsIds().isEmpty()){
				ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
				try{
					Dao<Icon, Integer> iconDao = sDbH.getIconDao();
					
					for(Integer iconId : getIconsIds()){
						icons.add(iconDao.queryForId(iconId));
					}
				} catch (SQLException e) {
					Log.e("SqlFejl",e);
				}
				sDbH.close();
			}
		}
		return icons;
	}
	
	/**
	 * Replaces the cache; null makes the next getIcons load again from the database.
	 */
	public void setIcons(List<Icon> icons) {
		this.icons = icons;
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
			qb.where().eq("objecttype", Todo.OBJECT_Type)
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
	 * Only notes with a positive id are saved through createOrUpdate; others are silently ignored.
	 */
	public void addNote(Note note){
		if(note!=null && note.getId() >0){
			ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
			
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
	
	public int getUserid() {
		return userid;
	}
	
	public String getUsertext() {
		return usertext;
	}

	public int getSecondary_text() {
		return secondary_text;
	}

	@Override
	public String toString() {
		return "Todo [id=" + id + ", number=" + number + ", workareaid="
				+ workareaid + ", workareatext=" + workareatext
				+ ", customerid=" + customerid + ", customertext="
				+ customertext + ", checkpoints=" + checkpoints + ", title="
				+ title + ", address=" + address + ", address2=" + address2
				+ ", zip=" + zip + ", city=" + city + ", country=" + country
				+ ", description=" + description + ", stateid=" + stateid
				+ ", statetext=" + statetext + ", isclosed=" + isclosed
				+ ", canclose=" + canclose + ", isaccepted=" + isaccepted
				+ ", priority=" + priority + ", estimate=" + estimate
				+ ", timeusage=" + timeusage + ", userid=" + userid
				+ ", usertext=" + usertext + ", Team=" + Team + ", subtodos="
				+ subtodos + ", ispersonal=" + ispersonal + ", isdeleted="
				+ isdeleted + ", isprivate=" + isprivate + ", ispublic="
				+ ispublic + ", requisition=" + requisition + ", startdate="
				+ startdate + ", deadline=" + deadline + ", closedate="
				+ closedate + ", temperature=" + temperature
				+ ", alertradius=" + alertradius + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", createdate=" + createdate
				+ ", createtime=" + createtime + ", changedate=" + changedate
				+ ", changetime=" + changetime + ", qfonclose=" + qfonclose
				+ "]";
	}

}
