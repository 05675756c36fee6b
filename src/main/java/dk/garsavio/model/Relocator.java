package dk.garsavio.model;

import android.location.Location;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Det er den her klasse der kalder relokering på Todos og Customers
 *
 */
public class Relocator {

	private Location currentLocation = null;
	private Todo todo = null;
	private RuntimeExceptionDao<Todo, Integer> todoRDao = null;
	private Customer customer = null;
	private RuntimeExceptionDao<Customer, Integer> customerRDao = null;
	private String objectType;
	private int objectId;
	private int alertRadius;
	private Location objectLocation;

	/**
	 * If no row has this id, queryForId returns null. The helper is closed in finally whether or
	 * not loading succeeds.
	 */
	public Relocator(String objectType, int objectId, int alertRadius) {
		ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
		
		this.objectType = objectType;
		this.objectId = objectId;
		this.alertRadius = alertRadius;
		// Never null; with no fix known it has no accuracy, so canRelocate is false.
		currentLocation = LocationUtils.getLastBestLocation();

		try {
			if(objectType.equalsIgnoreCase("Todo")){
				todoRDao = sDbH.getTodoRtDao();
				todo = todoRDao.queryForId(objectId);
				objectLocation = todo.getLocation();
			}else if(objectType.equalsIgnoreCase("Customer")){
				customerRDao = sDbH.getCustomerRtDao();
				customer = customerRDao.queryForId(objectId);
				customer.getLongitude();
				objectLocation = customer.getLocation();
			}else {
				Log.d("Fejl i object Type");
			}
		} finally {
			sDbH.close();
		}
	
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public boolean canRelocate() {
		// Two things are needed: the AllowReposition feature, and a current fix that carries an
		// accuracy.
		return App.harFeature("AllowReposition") ? getCurrentLocation().hasAccuracy() : false;
	}

	public boolean hasPosition() {
		// Both coordinates must be strictly positive, so 0,0 counts as no position, and so does
		// anything south of the equator or west of Greenwich.
		return objectLocation != null && objectLocation.getLatitude() > 0 && objectLocation.getLongitude() > 0;
	}

	/**
	 * distanceTo gives meters. For example, 150 m against a radius of 100 is out of range, while
	 * exactly 100 is not. objectLocation must be non-null.
	 */
	public boolean isOutOfRange() {
		float distance = getCurrentLocation().distanceTo(objectLocation);
		return distance > alertRadius;
	}

	/**
	 * Relokerer objektet.
	 */
	public void relocate() {
		if (canRelocate()) {
			Log.d("Updating position");

			try {
				JSONObject temp = new JSONObject();
				temp.put("id", objectId);
				temp.put("latitude", getCurrentLocation().getLatitude());
				temp.put("longitude", getCurrentLocation().getLongitude());
				if (objectType.equalsIgnoreCase("Todo")){
					Commands.queue.enqueue(Commands.CreateUpdateTodo, new JSONObject().put("todo", temp));
				}else if (objectType.equalsIgnoreCase("Customer")){
					Commands.queue.enqueue(Commands.CreateUpdateCustomerByID, new JSONObject().put("customer", temp));
				}
				Commands.queue.flush();
				updateDatabase();
			} catch (JSONException e) {
				Log.rapporterFejl(e);
			}
		} else {
			Log.d("Cant Relocate");
		}

	}

	private void updateDatabase() {
		if(objectType.equalsIgnoreCase("Todo")){
			todo.setLocation(getCurrentLocation());
		}else if(objectType.equalsIgnoreCase("Customer")){
			customer.setLocation(currentLocation);
		}else{
			Log.d("Can Not update database");
		}
	}

	/**
	 * The position is read again from the loaded object on each call, so after relocate it shows
	 * the new position. An unknown type gives null.
	 */
	public Location getObjectLocation() {
		return objectType.equalsIgnoreCase("Todo") ? todo.getLocation() : objectType.equalsIgnoreCase("Customer") ? customer.getLocation() : null;
	}
}
