/*
 * Opens the app's single SQLite database through ORMLite and hands out one shared helper, counted
 * by its users. A static block turns column enums into per-table maps from JSON name to SQLite
 * column. It also sums the names' hash codes into the schema version, so a changed column set
 * makes Android call onUpgrade or onDowngrade. Both paths drop and rebuild every table and raise a
 * flag that all data must be fetched from the server again. Each getHelper call must be matched by
 * one close; the last close releases the connection, the cached DAOs and the singleton.
 */
package dk.garsavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.model.Customer;
import dk.garsavio.model.Destination;
import dk.garsavio.model.Icon;
import dk.garsavio.model.Imagetag;
import dk.garsavio.model.Note;
import dk.garsavio.model.Product;
import dk.garsavio.model.Todo;
import dk.garsavio.model.TodoProductUse;
import dk.garsavio.model.Tool;
import dk.garsavio.model.ToolClassTool;
import dk.garsavio.model.ToolGroup;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import syvetec.Garsavio.R;

public class ServerDatabaseHelper extends OrmLiteSqliteOpenHelper {
 
    private final String TAG = "MBIZZ "+this.getClass().getSimpleName();
    public static final String DATABASE_NAME = "GarsavioDB.db";
 
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 16;
    /**
     * Sum of the hashCode of every JSON column name put into tabelMapping, built up by
     * createJsonColumnMap during class initialization and added to the version the constructors
     * pass on. It has no initializer of its own, so nothing resets the static block's additions.
     * Because it is a plain sum, reordering columns leaves it unchanged, while adding, removing or
     * renaming one changes it.
     */
    private static int unikHashPåAlleDatabasekolonner;
 
	/**
	 * Shared instance, created lazily by getHelper and set back to null by the last close.
	 */
	private static ServerDatabaseHelper helper = null;
    /**
     * Number of getHelper calls not yet matched by close; close releases resources only when this
     * reaches zero.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    /**
     * Key is the SQLite table name; value maps each JSON field name to its SQLite column name in
     * enum declaration order, since the inner maps are LinkedHashMaps. onCreate builds one table
     * per key from it.
     */
    public static HashMap<String, HashMap<String, String>> tabelMapping = new HashMap<String, HashMap<String, String>>();
    /**
     * Angiver om databaseopgraderingen medfører at vi skal have fat i al data fra serveren.
     */
    public boolean fuldSynkroniseringNødvendig = false;
    
    /* Serveren og App'en skal dele samme tabeller og kolonner. Her smides alle
     * db-tabeller og kolonner, baseret på ENUM's, ind i en HashMap. <br />
     * Key (db) er DB hhv, SQLite tabelnavn <br />
     * Value (json) er DB hhv. SQLite-kolonnen mappet til json navn <br />
     */ 
    static {
    	// Every call here also adds to the column hash, so all of them must run before the first
    	// helper is constructed; as part of static initialization they do.
    	tabelMapping.put("customers", createJsonColumnMap(Customers.class));
    	tabelMapping.put("products", createJsonColumnMap(Products.class));
    	tabelMapping.put("productuse", createJsonColumnMap(Productuse.class));
    	tabelMapping.put(Todos.SQLITE_TABLE, createJsonColumnMap(Todos.class));
    	tabelMapping.put(Users.SQLITE_TABLE, createJsonColumnMap(Users.class));
    	tabelMapping.put("persons", createJsonColumnMap(Persons.class));
    	tabelMapping.put("relations", createJsonColumnMap(Relations.class));
    	tabelMapping.put(Tools.SQLITE_TABLE, createJsonColumnMap(Tools.class));
    }
    
    /**
     * Walks the enum's constants in declaration order and maps each name to its column. The name
     * id becomes _id, the column onCreate turns into the primary key, and group is wrapped in
     * single quotes because GROUP is an SQL keyword. For Users this gives {id=_id,
     * initials=initials, ..., fullname=fullname}.
     */
    private static HashMap<String, String> createJsonColumnMap(Class<? extends Enum> enums) {
    	LinkedHashMap<String, String> res = new LinkedHashMap<String, String>();
    	for (Enum e : enums.getEnumConstants()) {
    		String json = e.name();
    		String kolonne = json;
            if ("id".equals(json))
            	kolonne = "_id";

            if ("group".equals(json))
            	kolonne = "'group'";
            

            // The hash of all column names becomes part of the database version,
            // so any change in the columns triggers an upgrade.
            res.put(json, kolonne);
    		// Summed over all tables rather than per enum; int overflow wraps, which still gives
    		// one fixed value for a fixed set of names.
    		unikHashPåAlleDatabasekolonner += json.hashCode();
        }
    	return res;
    }
 
    private Dao<Customer, Integer> customerDao = null;
    private RuntimeExceptionDao<Customer, Integer> customerRtDao = null;
    private Dao<Todo, Integer> TodoDao = null;
    private RuntimeExceptionDao<Todo, Integer> TodoRtDao = null;
    private Dao<Icon, Integer> IconDao = null;
    private RuntimeExceptionDao<Icon, Integer> IconRtDao = null;
    private Dao<Note, Integer> NoteDao = null;
    private RuntimeExceptionDao<Note, Integer> NoteRtDao = null;
    private Dao<Product, Integer> productDao = null;
    private RuntimeExceptionDao<Product, Integer> productRtDao = null;
    private Dao<TodoProductUse, Integer> todoProductUseDao = null;
    private RuntimeExceptionDao<TodoProductUse, Integer> todoProductUseRtDao = null;
    private Dao<Imagetag, Integer> imagetagDao = null;
    private RuntimeExceptionDao<Imagetag, Integer> imagetagRDao = null;
    private Dao<Destination, Integer> destinationDao = null;
    private RuntimeExceptionDao<Destination, Integer> destinationRDao = null;
    private Dao<Tool, Integer> toolDao = null;
    private RuntimeExceptionDao<Tool, Integer> toolRDao = null;
    private Dao<ToolClassTool, Integer> toolClassToolDao = null;
    private RuntimeExceptionDao<ToolClassTool, Integer> toolClassToolRDao = null;
    private Dao<ToolGroup, Integer> toolGroupDao = null;
    private RuntimeExceptionDao<ToolGroup, Integer> toolGroupRDao = null;

    /**
     * Passes App.ctx, and a version of DATABASE_VERSION plus the absolute column hash, so the
     * version moves whenever the column set does; the last argument points ORMLite at a table
     * config stored in res/raw.
     */
    private ServerDatabaseHelper() {
        super(App.ctx, DATABASE_NAME, null, DATABASE_VERSION+Math.abs(unikHashPåAlleDatabasekolonner), R.raw.ormlite_config);
    }

    /**
     * The context argument is not read; this builds the same helper as the no-argument
     * constructor.
     */
    private ServerDatabaseHelper(Context context) {
    	super(App.ctx, DATABASE_NAME, null, DATABASE_VERSION+Math.abs(unikHashPåAlleDatabasekolonner), R.raw.ormlite_config);
    }

    /**
     * Hent normalt db helper'en med kontekst.
     */
    public static synchronized ServerDatabaseHelper getHelper(Context context) {
        // Synchronized on the class, the same lock close takes, so two threads cannot both create
        // a helper or race with the last close.
        if (helper == null) {
    		helper = new ServerDatabaseHelper(context);
        }
        // Counts every call, including those that reuse the existing helper: two calls give 2, and
        // only the second close brings it to 0 and closes the database.
        usageCounter.incrementAndGet();
        return helper;
    }
    
    /** 
     * Henter db helper'en uden kontekst.
     */
    public static synchronized ServerDatabaseHelper getHelper() {
    	// Shares the one instance and the one counter with getHelper(Context).
    	if (helper == null) {
    		helper = new ServerDatabaseHelper();
    	}
    	usageCounter.incrementAndGet();
    	return helper;
    }

    /**
     * Creates the ORMLite tables and (re)creates the enum-based tables from tabelMapping.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");
        try {
            // ORMLite builds these six tables from their model classes. If one fails, the
            // exception is logged and the rest of this block is skipped, but the enum tables below
            // are still built.
            TableUtils.createTable(connectionSource, Icon.class);
            TableUtils.createTable(connectionSource, Note.class);
            TableUtils.createTable(connectionSource, Imagetag.class);
            TableUtils.createTable(connectionSource, Destination.class);
            TableUtils.createTable(connectionSource, ToolClassTool.class);
            TableUtils.createTable(connectionSource, ToolGroup.class);
        } catch (SQLException e) {
			Log.e("SQLException", e);
        }
        // Iterates in HashMap order of table names, which is harmless since each table is built on
        // its own.
        for (String tabel : tabelMapping.keySet()) {
    		Log.d(TAG, "onCreate() DROP TABLE IF EXISTS "+tabel+";");
    		// Dropping first lets onUpgrade reuse this method on a database where these tables
    		// already exist.
    		db.execSQL("DROP TABLE IF EXISTS "+tabel+";");
        	Collection<String> kol = tabelMapping.get(tabel).values();
        	// Joins the column names without types, which SQLite accepts, and turns the first
        	// "_id, " into a typed primary key. For users, [_id, initials, ..., fullname] becomes
        	// CREATE TABLE users (_id integer PRIMARY KEY, initials, ..., fullname);. This relies
        	// on _id being followed by another column and on no earlier name ending in "_id, ".
        	String sql = "CREATE TABLE " + tabel + " (" + kol.toString().replace("[", "").replace("]", "").replaceFirst("_id, ", "_id integer PRIMARY KEY, ") + ");";
    		Log.d(TAG, "onCreate() sql="+sql);
			db.execSQL(sql);
		}
    }
 
    /**
     * Called when the database version changes; drops and recreates all tables, destroying the old data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try {
        	// The true flag makes ORMLite ignore errors such as a missing table, so a database
        	// lacking some of these tables still upgrades.
        	TableUtils.dropTable(connectionSource, Icon.class, true);
        	TableUtils.dropTable(connectionSource, Note.class, true);
        	TableUtils.dropTable(connectionSource, Imagetag.class, true);
        	TableUtils.dropTable(connectionSource, Destination.class, true);
        	TableUtils.dropTable(connectionSource, ToolClassTool.class, true);
        	TableUtils.dropTable(connectionSource, ToolGroup.class, true);
        } catch (SQLException e) {
        	Log.e("SQLException", e);
        }
        // onCreate also drops and recreates every enum-based table, so no old rows survive
        // anywhere.
        onCreate(db, connectionSource);
        // Mark that all data in the database needs to be fetched from the server again
        fuldSynkroniseringNødvendig = true;
    }

	/**
	 * The version includes the column hash, so a schema change can lower it. Android's default
	 * onDowngrade throws in that case, so downgrades are routed through the same drop-and-rebuild.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// OrmLiteSqliteOpenHelper's three-argument onUpgrade supplies the connection source and
		// calls the four-argument method above.
		onUpgrade(db, oldVersion, newVersion);
	}
 
    /** close resources, this will be called automatically by the OpenHelperManager */
    @Override
    public void close() {
    	// under the same lock as getHelper, so no helper is handed out while the last user closes it
    	synchronized (ServerDatabaseHelper.class) { if (0 == usageCounter.decrementAndGet()) {
	    	// Reached only by the close that balances the last getHelper. Clearing every cached
	    	// DAO means a helper built later by getHelper fetches fresh DAOs instead of ones tied
	    	// to this closed connection.
	    	super.close();
	    	customerDao = null;
	    	customerRtDao = null;
	    	TodoDao = null;
	    	TodoRtDao = null;
	    	IconDao = null;
	    	IconRtDao = null;
	    	NoteDao = null;
	    	NoteRtDao = null;
	    	productDao = null;
	    	productRtDao = null;
	    	todoProductUseDao = null;
	    	todoProductUseRtDao = null;
	    	imagetagDao = null;
	    	imagetagRDao = null;
	    	destinationDao = null;
	    	destinationRDao = null;
	    	toolDao = null;
	    	toolRDao = null;
	    	toolClassToolDao = null;
	    	toolClassToolRDao = null;
	    	toolGroupDao = null;
	    	toolGroupRDao = null;
	    	// Cleared while still holding the class lock, so getHelper cannot hand out this closed
	    	// instance.
	    	helper = null;
    	}}
    }
 
    /**
     * Returns the Database Access Object (DAO) for our Customer class. It will create it or just give the cached
     * value.
     */
    public Dao<Customer, Integer> getCustomerDao() throws SQLException {
        // Lazy cache: the first call asks ORMLite for the DAO, and later calls return the same one
        // until close clears it. Every getter below follows this pattern.
        if (customerDao == null) {
        	// If getDao throws, the SQLException propagates and the field stays null, so the next
        	// call tries again.
        	customerDao = getDao(Customer.class);
        }
        return customerDao;
    }
 
    /**
     * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao for our Customer class. It will
     * create it or just give the cached value. RuntimeExceptionDao only throws RuntimeExceptions.
     */
    public RuntimeExceptionDao<Customer, Integer> getCustomerRtDao() {
    	if (customerRtDao == null) {
            customerRtDao = getRuntimeExceptionDao(Customer.class);
    	}
        return customerRtDao;
    }
    
    /**
     * Plain Dao whose methods throw the checked SQLException, unlike the RuntimeExceptionDao pair
     * that follows.
     */
    public Dao<Todo, Integer> getTodoDao() throws SQLException {
    	if (TodoDao == null) {
    		TodoDao = getDao(Todo.class);
    	}
    	return TodoDao;
    }
    
    public RuntimeExceptionDao<Todo, Integer> getTodoRtDao() {
    	if (TodoRtDao == null) {
    		TodoRtDao = getRuntimeExceptionDao(Todo.class);
    	}
    	return TodoRtDao;
    }
    
    public Dao<Icon, Integer> getIconDao() throws SQLException {
    	if (IconDao == null) {
    		IconDao = getDao(Icon.class);
    	}
    	return IconDao;
    }
    
    public RuntimeExceptionDao<Icon, Integer> getIconRtDao() {
    	if (IconRtDao == null) {
    		IconRtDao = getRuntimeExceptionDao(Icon.class);
    	}
    	return IconRtDao;
    }
    
    public Dao<Note, Integer> getNoteDao() throws SQLException {
    	if (NoteDao == null) {
    		NoteDao = getDao(Note.class);
    	}
    	return NoteDao;
    }
    
    public RuntimeExceptionDao<Note, Integer> getNoteRtDao() {
    	if (NoteRtDao == null) {
    		NoteRtDao = getRuntimeExceptionDao(Note.class);
    	}
    	return NoteRtDao;
    }
    
    public Dao<Product, Integer> getProductDao() throws SQLException {
    	if (productDao == null) {
    		productDao = getDao(Product.class);
    	}
    	return productDao;
    }
    
    public RuntimeExceptionDao<Product, Integer> getProductRtDao() {
    	if (productRtDao == null) {
    		productRtDao = getRuntimeExceptionDao(Product.class);
    	}
    	return productRtDao;
    }
    
    public Dao<TodoProductUse, Integer> getTodoProductUseDao() throws SQLException {
    	if (todoProductUseDao == null) {
    		todoProductUseDao = getDao(TodoProductUse.class);
    	}
    	return todoProductUseDao;
    }
    
    public RuntimeExceptionDao<TodoProductUse, Integer> getTodoProductUseRtDao() {
    	if (todoProductUseRtDao == null) {
    		todoProductUseRtDao = getRuntimeExceptionDao(TodoProductUse.class);
    	}
    	return todoProductUseRtDao;
    }
    
    public Dao<Imagetag, Integer> getImagetagDao() throws SQLException {
    	if (imagetagDao == null) {
    		imagetagDao = getDao(Imagetag.class);
    	}
    	return imagetagDao;
    }
    
    public RuntimeExceptionDao<Imagetag, Integer> getImagetagRDao() {
    	if (imagetagRDao == null) {
    		imagetagRDao = getRuntimeExceptionDao(Imagetag.class);
    	}
    	return imagetagRDao;
    }
    
    public Dao<Destination, Integer> getDestinationDao() throws SQLException {
    	if (destinationDao == null) {
    		destinationDao = getDao(Destination.class);
    	}
    	return destinationDao;
    }
    
    public RuntimeExceptionDao<Destination, Integer> getDestinationRDao() {
    	if (destinationRDao == null) {
    		destinationRDao = getRuntimeExceptionDao(Destination.class);
    	}
    	return destinationRDao;
    }
    
    public Dao<Tool, Integer> getToolDao() throws SQLException {
    	if (toolDao == null) {
    		toolDao = getDao(Tool.class);
    	}
    	return toolDao;
    }
    
    public RuntimeExceptionDao<Tool, Integer> getToolRDao() {
    	if (toolRDao == null) {
    		toolRDao = getRuntimeExceptionDao(Tool.class);
    	}
    	return toolRDao;
    }
    
    /**
     * Returns and caches the DAO for ToolClassTool, stored in toolClassToolDao.
     */
    public Dao<ToolClassTool, Integer> getToolUniqueDao() throws SQLException {
    	if (toolClassToolDao == null) {
    		toolClassToolDao = getDao(ToolClassTool.class);
    	}
    	return toolClassToolDao;
    }

    /**
     * RuntimeExceptionDao for ToolClassTool, paired with the getter above.
     */
    public RuntimeExceptionDao<ToolClassTool, Integer> getToolUniqueRDao() {
    	if (toolClassToolRDao == null) {
    		toolClassToolRDao = getRuntimeExceptionDao(ToolClassTool.class);
    	}
    	return toolClassToolRDao;
    }

    public Dao<ToolGroup, Integer> getToolGroupDao() throws SQLException {
    	if (toolGroupDao == null) {
    		toolGroupDao = getDao(ToolGroup.class);
    	}
    	return toolGroupDao;
    }

    /**
     * Last cached DAO; close resets toolGroupRDao together with all the others.
     */
    public RuntimeExceptionDao<ToolGroup, Integer> getToolGroupRDao() {
    	if (toolGroupRDao == null) {
    		toolGroupRDao = getRuntimeExceptionDao(ToolGroup.class);
    	}
    	return toolGroupRDao;
    }
}
