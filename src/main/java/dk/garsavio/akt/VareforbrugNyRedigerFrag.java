/*
 * A dialog that creates a product-use row or edits an existing one. A nonzero "_id" argument loads
 * that local productuse row into the fields. A scanned code passed as an argument is instead
 * looked up as a product barcode to prefill the fields. Save stays disabled until line text,
 * count, unit price and product number are all filled in. On save the fields are packed into JSON
 * and passed to the target VareforbrugListefrag's redigeringsdialogSlut, with the target request
 * code as the row to replace.
 */
package dk.garsavio.akt;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleCursorAdapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Products;
import dk.garsavio.db.Productuse;
import dk.garsavio.model.Product;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

import syvetec.Garsavio.R;

/**
 * Redigerer et vareforbrug eller opretter et nyt.
 */
public class VareforbrugNyRedigerFrag extends BasisFragment implements View.OnClickListener {
	/**
	 * Row being edited; 0 means a new row.
	 */
	private int id = 0;
	private SimpleCursorAdapter produktAdapter;
	/**
	 * Turns hundredths into text with two decimals and no forced leading zero: 1250 gives "12.50",
	 * 5 gives ".05".
	 */
	public static final NumberFormat nf = new DecimalFormat("#.00");
	private Cursor cursor = null;
	private String productnumberStr = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setContentView(R.layout.vareforbrug_ny_rediger_frag, inflater, container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		aq.id(R.id.gem).clicked(this);
		aq.id(R.id.varekatalog).clicked(this);
		aq.id(R.id.gem).getButton().setVisibility(View.VISIBLE);
		Cursor c = null;
		if (getArguments() != null) {
			id = getArguments().getInt("_id", 0);
			productnumberStr = getArguments().getString(Productuse.productnumber.col());
		}
		if (id == 0)
			aq.id(R.id.gem).text(R.string.opret);
		else {
			aq.id(R.id.gem).text(R.string.gem);
			c = App.db.rawQuery("SELECT * FROM productuse WHERE _id='" + id + "'", null);
			// When the row is missing the error is reported and the dialog opens with empty fields
			// and no text watchers.
			if (!c.moveToFirst()) {
				Log.rapporterFejl("SELECT * FROM productuse WHERE _id='" + id + "' gav ikke noget");
				c.close();
				return rod;
			}
		}
		aq.id(R.id.productnumber).text(data(c, Productuse.productnumber));
		aq.id(R.id.linetext).text(data(c, Productuse.linetext));
		aq.id(R.id.note).text(data(c, Productuse.note));
		aq.id(R.id.count).text(data(c, Productuse.count));
		// The price is stored in hundredths and shown with nf; in create mode the field starts
		// empty.
		aq.id(R.id.unitprice).text(c == null ? "" : nf.format(c
				.getInt(c.getColumnIndex(Productuse.unitprice.col())) / 100d));

		if (c != null)
			c.close();
		final AutoCompleteTextView view = (AutoCompleteTextView) aq.id(R.id.productnumber).getView();
		view.addTextChangedListener(skalUdfyldesTw);
		aq.id(R.id.linetext).getEditText().addTextChangedListener(skalUdfyldesTw);
		aq.id(R.id.count).getEditText().addTextChangedListener(skalUdfyldesTw);
		aq.id(R.id.unitprice).getEditText().addTextChangedListener(skalUdfyldesTw);
		// Runs the watcher once by hand to set the initial button state; the watcher ignores its
		// argument.
		skalUdfyldesTw.afterTextChanged(null);
		if (productnumberStr != null && !productnumberStr.isEmpty()) {
			aq.id(R.id.productnumber).getEditText().setText(productnumberStr);
			// Setting the text above already triggers the watcher; a matching product then
			// overwrites number, title and price.
			product = getProductWithBarCode(productnumberStr);
			if (product != null) {
				etProduktBlevValgt(product);
			}
		}
		return rod;
	}

	private Product product = null;
	private Dao<Product, Integer> productDao = null;
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.gem) {
			try {
				// Først slettes rekvisitummet. Så indsættes det igen!
				int erstatDenneId = getTargetRequestCode();
				JSONObject o = new JSONObject();
				o.put(Productuse.id.name(), erstatDenneId);
				o.put(Productuse.linetext.col(), aq.id(R.id.linetext).getText());
				o.put(Productuse.note.col(), aq.id(R.id.note).getText());
				o.put(Productuse.count.col(), aq.id(R.id.count).getText());
				CharSequence pn = aq.id(R.id.productnumber).getText();
				// An empty product number is sent as a single space.
				if (pn.length() == 0) pn = " ";
				o.put(Productuse.productnumber.col(), pn);
				// A comma is accepted as the decimal sign, and adding 0.5 before truncation rounds
				// to the nearest hundredth, e.g. "12,345" gives 1234.5 + 0.5, so 1235. Text that
				// is not a number throws, the error is shown and the dialog stays open.
				o.put(Productuse.unitprice.col(), (int) (0.5 + Double.parseDouble(aq.id(R.id.unitprice).getText().toString()
						.replace(',', '.')) * 100d));
				// Disabled before the callback so a second tap cannot save the same row twice.
				v.setEnabled(false);
				((VareforbrugListefrag) getTargetFragment()).redigeringsdialogSlut(erstatDenneId, o);
				dismiss();
			} catch (Exception e) {
				App.rapporterOgvisFejl(e);
			}
		} else {// Varekatalog
			Bundle arg = new Bundle();
			arg.putString(Products.productnumber.name(), aq.id(R.id.productnumber).getText().toString());
			ProduktlisteFrag f = new ProduktlisteFrag();
			f.setArguments(arg);
			f.setTargetFragment(this, 0);
			f.show(getFragmentManager(), "dialog");
		}
	}
	/**
	 * Udfylder felterne med den valgte vare.
	 * 
	 * @param cursor
	 */
	public void etProduktBlevValgt(Cursor cursor) {
		aq.id(R.id.productnumber).text(data(cursor, Products.productnumber));
		aq.id(R.id.linetext).text(data(cursor, Products.title));
		aq.id(R.id.unitprice).text(cursor == null ? "" : nf.format(cursor.getInt(cursor
				.getColumnIndex(Products.price.col())) / 100d));
	}

	/**
	 * Udfylder felterne med en vare fundet via stregkode.
	 */
	private void etProduktBlevValgt(Product product) {
		// Unlike the cursor version this shows the price with plain double text, so 1250 becomes
		// "12.5" rather than "12.50".
		aq.id(R.id.productnumber).text(product.getProductnumber());
		aq.id(R.id.linetext).text(product.getTitle());
		double price = product.getPrice()/100d;
		aq.id(R.id.unitprice).text(price+ "" );
	}

	/**
	 * Aktiverer gem-knappen, når alle felterne er udfyldt.
	 */

	TextWatcher skalUdfyldesTw = new TextWatcher() {
		// Checks all four required fields whenever any of the watched fields changes; the note
		// field is optional.
		public void afterTextChanged(Editable s) {
			final boolean alleUdfyldt = aq.id(R.id.linetext).getText().length() > 0 && aq.id(R.id.count).getText().length() > 0
					&& aq.id(R.id.unitprice).getText().length() > 0 && aq.id(R.id.productnumber).getText().length() > 0;
			aq.id(R.id.gem).enabled(alleUdfyldt);
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};
	/**
	 * Returns the first product whose barcode column equals the scanned code, or null when none
	 * matches or the query fails.
	 */
	private Product getProductWithBarCode(String barcode) {
		Product product = null;
		try {
			productDao = getServerDbHelper().getProductDao();

			QueryBuilder<Product,Integer> qb = productDao.queryBuilder();
			qb.where().eq(Products.barcode.name(), productnumberStr);
			PreparedQuery<Product> pq = qb.prepare();
			
			product =  productDao.queryForFirst(pq);
		} catch (SQLException e1) {
			Log.rapporterFejl(e1);
		}		
		return product;
	}
}
