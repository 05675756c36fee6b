package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.db.Products;

/**
 * En vare i products-tabellen, som Json2Sqlite2 fylder fra GetProductsByLastChange. Tabellen
 * oprettes af ServerDatabaseHelper ud fra Products, ikke af ORM'en.
 */
@DatabaseTable(tableName = Products.SQLITE_TABLE)
public class Product {
	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String title;
	/** Prisen i hundrededele */
	@DatabaseField
	private int price;
	@DatabaseField
	private String productnumber;
	@DatabaseField
	private String barcode;

	public String getProductnumber() {
		return productnumber;
	}

	public String getTitle() {
		return title;
	}

	public int getPrice() {
		return price;
	}
}
