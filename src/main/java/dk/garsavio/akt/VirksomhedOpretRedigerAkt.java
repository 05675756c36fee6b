/*
 * Lets the user create a customer or edit an existing one, depending on whether the launching
 * intent carries a positive customer id. In edit mode, onCreate loads the row into a cursor and
 * copies its columns into the form. In create mode the form starts empty, apart from the customer
 * type choices read from the cached configuration answer. The Saripaar annotations on the fields
 * are checked on each keystroke in the watched fields and again on save, and the listener
 * callbacks set areAllFieldsValidated. Saving queues the customer as JSON to the server, then
 * either updates the local row (editing) or starts a background sync (creating), and navigates up
 * to the home screen.
 */
package dk.garsavio.akt;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.db.Customers;
import dk.garsavio.komm.Commands;
import dk.garsavio.sted.LocationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class VirksomhedOpretRedigerAkt extends BasisAktivitet implements View.OnClickListener, Validator.ValidationListener, TextWatcher {

	/**
	 * Accepts the listed Nordic letters and A-Z in either case, with no spaces or digits; zero
	 * repetitions are allowed, so an empty country passes this rule.
	 */
	private static final String REGEX_ALPHA = "([ÆØÅÄÖæøåäöA-Za-z]{0,})";
	private static final String REGEX_NUMBER = "[[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?]{0,}";

	private EditText description, address, address2, www, trade, vat;
	/**
	 * Rules run in ascending order value: name first, then zip, country, phone, fax and email.
	 * onValidationFailed gets one view and one rule, so only the first failure in that order is
	 * marked.
	 */
	@Regex(pattern = REGEX_ALPHA, messageResId = R.string.onlyLetters, order = 3)
	private EditText country;
	@Regex(pattern = REGEX_NUMBER, messageResId = R.string.onlyNumbers, order = 4)
	private EditText phone;
	@Regex(pattern = REGEX_NUMBER, messageResId = R.string.onlyNumbers, order = 2)
	private EditText zip;
	@Regex(pattern = REGEX_NUMBER, messageResId = R.string.onlyNumbers, order = 5)
	private EditText fax;
	@Email(messageResId = R.string.wrongEmail, order = 6)
	private EditText email;
	private CheckBox isprospect;
	private Spinner customerTypeSpinner;
	private TextView map;
	private Button setMap;
	/**
	 * Zero means a new customer. A positive value from the intent extras switches isEditing on and
	 * is sent as the id by sendToServer.
	 */
	private int customerId = 0;

	@Required(messageResId = R.string.skalAngiveNavn, order = 0)
	private EditText name = null;
	private EditText city = null;
	/**
	 * Coordinates are saved or sent only when hasAccuracy() is true. Setting latitude and
	 * longitude from the stored row sets no accuracy, so those values alone are not written back.
	 */
	private Location currentLocation = new Location("VirksomhedOpretFrag");

	/**
	 * Set by the Saripaar callbacks during each validate() run and read by allFieldsValidated
	 * straight after it.
	 */
	private boolean areAllFieldsValidated = false;
	/**
	 * True while saving, the only time a failing field takes the focus.
	 */
	private boolean isSaving = false;

	private Validator validator;
	/**
	 * Parallel lists indexed like the spinner: position 0 holds the placeholder label with an
	 * empty id, and each later position pairs a type title with its server id.
	 */
	private ArrayList<String> customerTypeStr = null;
	private ArrayList<String> customerTypeId = null;

	// Database
	private Cursor c = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virksomhed_opret);
		allComponentInit();
		final Bundle args = getIntent().getExtras();
		if (args != null) {
			customerId = (Integer) args.get(Customers.id.name());

			if (isEditing()) {
				setTitle(getString(R.string.redigér_virksomhed));
				databaseInit();
				// databaseInit finishes the activity when the row is missing; nothing is read then.
				if (!isFinishing())
					readAllFieldsFromDB();
			}
		}
		// Created only after the fields are filled. setTextToEditText detaches the watcher while
		// filling, so afterTextChanged cannot reach a null validator during loading.
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (c != null)
			c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.virksomhed_opret_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the save item is handled here; the returned value comes from the superclass in
		// every case.
		if (item.getItemId() == R.id.ItSave) {
			// On a failed check nothing is sent, and the activity stays open with the error shown
			// on the failing field.
			if (allFieldsValidated()) {
				// The server command is queued in both modes; for a new customer the id in the
				// packet is zero.
				sendToServer();
				if (isEditing()) {
					updateDatabase();
				} else {
					// No local row is written for a new customer here; it has to arrive through
					// the sync this call starts.
					fetchNewCustomerFromServer();
				}
				// User has finalized the post, navigate back...
				NavUtils.navigateUpTo(this, new Intent(this, HjemAkt.class));
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == setMap.getId()) {
			currentLocation = LocationUtils.getLastBestLocation();
			// A location without accuracy is shown as not available, and because currentLocation
			// keeps it, save and send leave the coordinates out.
			if (currentLocation.hasAccuracy()) {
				map.setText("" + currentLocation.getLatitude() + currentLocation.getLongitude());
			} else {
				map.setText(R.string.ikkeTilgængelige);
			}
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		areAllFieldsValidated = false; // Update boolean
		final String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			// Typing in another field revalidates all, but only a save moves the focus.
			if (isSaving)
				failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			// Reached only for a failing view that is not an EditText, where no inline error can
			// be set.
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onValidationSucceeded() {
		areAllFieldsValidated = true; // Update boolean
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs the whole rule set, not just the edited field, so typing in one field can put an
		// error on another.
		validator.validate(); // Validate fields when text changes.
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Not used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Not used
	}

	/**
	 * Initiates the activity's components
	 */
	private void allComponentInit() {
		// EditTexts
		name = ((EditText) findViewById(R.id.EtNavn));
		// Watchers are added only to the fields that carry rules, plus city; typing in the other
		// fields does not revalidate.
		name.addTextChangedListener(this);
		description = ((EditText) findViewById(R.id.EtDescription));
		customerTypeSpinner = ((Spinner) findViewById(R.id.STypeid));
		isprospect = ((CheckBox) findViewById(R.id.CbIsprospect));
		address = ((EditText) findViewById(R.id.EtAddress));
		address2 = ((EditText) findViewById(R.id.EtAddress2));
		city = ((EditText) findViewById(R.id.EtCity));
		city.addTextChangedListener(this);
		zip = ((EditText) findViewById(R.id.EtZip));
		zip.addTextChangedListener(this);
		country = ((EditText) findViewById(R.id.EtCountry));
		country.addTextChangedListener(this);
		map = (TextView) findViewById(R.id.TvMap);
		setMap = (Button) findViewById(R.id.BtMap);
		setMap.setOnClickListener(this);
		phone = (EditText) findViewById(R.id.EtPhone);
		phone.addTextChangedListener(this);
		fax = (EditText) findViewById(R.id.EtFax);
		fax.addTextChangedListener(this);
		email = ((EditText) findViewById(R.id.EtEmail));
		email.addTextChangedListener(this);
		www = ((EditText) findViewById(R.id.EtWWW));
		trade = ((EditText) findViewById(R.id.EtTrade));
		vat = ((EditText) findViewById(R.id.EtVat));

		// Both lists start with the placeholder so spinner positions line up with ids; a missing
		// types array leaves only the placeholder.
		customerTypeStr = new ArrayList<>();
		customerTypeId = new ArrayList<>();
		customerTypeId.add("");
		customerTypeStr.add(getResources().getString(R.string._vælg_));
		try {
			JSONArray customerTypesjson = App.senesteKonfkommandosvar.get(Commands.GetCustomerTypes).optJSONArray("types");
			if (customerTypesjson != null) {
				for (int i = 0; i < customerTypesjson.length(); i++) {
					JSONObject ctj = customerTypesjson.getJSONObject(i);
					customerTypeId.add(ctj.getString("id"));
					customerTypeStr.add(ctj.getString("title"));
				}
			}
		} catch (JSONException e) {
			// A malformed entry ends the loop there, and the entries read before it stay in the
			// lists.
			e.printStackTrace();
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1, customerTypeStr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customerTypeSpinner.setAdapter(adapter);
	}

	/**
	 * Get the cursor with data from DB, if something goes wrong in fetching the
	 * id, the activity will close.
	 */
	private void databaseInit() {
		// customerId is an int, so the quoted value is its decimal form, e.g. 42 gives
		// customers._id = '42'.
		final String sql = "SELECT * FROM customers WHERE customers._id = '" + customerId + "'";
		Log.d(sql);
		c = App.db.rawQuery(sql, null);

		// moveToFirst also positions the cursor on the row that readAllFieldsFromDB reads.
		if (!c.moveToFirst()) {
			Log.rapporterFejl("" + customerId);
			finish();
		}
	}

	private void readAllFieldsFromDB() {
		// Text
		setTextToEditText(name, data(c, Customers.name.col()));
		setTextToEditText(description, data(c, Customers.description.col()));

		// The stored type id is looked up in the parallel id list so the spinner shows the
		// matching title.
		final int index = customerTypeId.indexOf(data(c, Customers.typeid.col()));
		customerTypeSpinner.setSelection(index);

		boolean prospect;
		// Only the text "0" counts as not a prospect; any other stored value checks the box.
		if (data(c, Customers.isprospect.col()).equals("0")) {
			prospect = false;
		} else {
			prospect = true;
		}
		isprospect.setChecked(prospect);
		setTextToEditText(address, data(c, Customers.address.col()));
		setTextToEditText(address2, data(c, Customers.address2.col()));
		setTextToEditText(city, data(c, Customers.city.col()));
		setTextToEditText(zip, data(c, Customers.zip.col()));
		setTextToEditText(country, data(c, Customers.country.col()));

		try {
			// An empty or non-numeric coordinate throws NumberFormatException, and the map text
			// then shows the not-available string.
			final double lat = Double.parseDouble(data(c, Customers.latitude.col()));
			final double lon = Double.parseDouble(data(c, Customers.longitude.col()));

			currentLocation.setLatitude(lat);
			currentLocation.setLongitude(lon);

			map.setText("" + currentLocation.getLatitude() + currentLocation.getLongitude());
		} catch (NumberFormatException e) {
			map.setText(R.string.ikkeTilgængelige);
		}

		setTextToEditText(phone, data(c, Customers.phone.col()));
		setTextToEditText(fax, data(c, Customers.fax.col()));
		setTextToEditText(email, data(c, Customers.email.col()));

		setTextToEditText(www, data(c, Customers.www.col()));
		setTextToEditText(trade, data(c, Customers.trade.col()));
		setTextToEditText(vat, data(c, Customers.vat.col()));
	}

	/**
	 * Writes the form into the local row for customerId. typeid is left out when the placeholder
	 * is selected, so the stored type stays as it was.
	 */
	private void updateDatabase() {
		Log.d("Updating: customers");

		final ContentValues cv = new ContentValues();
		cv.put(Customers.name.name(), name.getText().toString());
		cv.put(Customers.description.name(), description.getText().toString());
		final int pos = customerTypeSpinner.getSelectedItemPosition();
		if (pos > 0) {
			cv.put(Customers.typeid.name(), customerTypeId.get(pos));
		}
		// The Boolean is stored by SQLite as 1 or 0, which matches the "0" test in
		// readAllFieldsFromDB.
		cv.put(Customers.isprospect.name(), isprospect.isChecked());
		cv.put(Customers.address.name(), address.getText().toString());
		cv.put(Customers.address2.name(), address2.getText().toString());
		cv.put(Customers.city.name(), city.getText().toString());
		cv.put(Customers.zip.name(), zip.getText().toString());
		cv.put(Customers.country.name(), country.getText().toString());
		if (currentLocation.hasAccuracy()) {

			cv.put(Customers.latitude.name(), currentLocation.getLatitude());
			cv.put(Customers.longitude.name(), currentLocation.getLongitude());
		}
		cv.put(Customers.phone.name(), phone.getText().toString());
		cv.put(Customers.fax.name(), fax.getText().toString());
		cv.put(Customers.email.name(), email.getText().toString());
		cv.put(Customers.www.name(), www.getText().toString());
		cv.put(Customers.trade.name(), trade.getText().toString());
		cv.put(Customers.vat.name(), vat.getText().toString());

		App.db.update("customers", cv, "customers._id = '" + customerId + "'", null);
	}

	/**
	 * creates and send a new customers as JSONObject to the server.
	 */
	private void sendToServer() {
		// Builds the same fields as updateDatabase plus the id, wraps them as {"customer": {...}}
		// and queues them under CreateUpdateCustomerByID.
		Log.d("Sending new Customer to Server");
		// Creating virksomhed data packet
		final JSONObject temp = new JSONObject();
		try {
			temp.put(Customers.id.name(), customerId);
			temp.put(Customers.name.name(), name.getText().toString());
			temp.put(Customers.description.name(), description.getText().toString());
			final int pos = customerTypeSpinner.getSelectedItemPosition();
			if (pos > 0) {
				temp.put(Customers.typeid.name(), customerTypeId.get(pos));
			}
			temp.put(Customers.isprospect.name(), isprospect.isChecked());
			temp.put(Customers.address.name(), address.getText().toString());
			temp.put(Customers.address2.name(), address2.getText().toString());
			temp.put(Customers.city.name(), city.getText().toString());
			temp.put(Customers.zip.name(), zip.getText().toString());
			temp.put(Customers.country.name(), country.getText().toString());
			if (currentLocation.hasAccuracy()) {
				temp.put(Customers.latitude.name(), currentLocation.getLatitude());
				temp.put(Customers.longitude.name(), currentLocation.getLongitude());
			}
			temp.put(Customers.phone.name(), phone.getText().toString());
			temp.put(Customers.fax.name(), fax.getText().toString());
			temp.put(Customers.email.name(), email.getText().toString());
			temp.put(Customers.www.name(), www.getText().toString());
			temp.put(Customers.trade.name(), trade.getText().toString());
			temp.put(Customers.vat.name(), vat.getText().toString());

			Commands.queue.send(Commands.CreateUpdateCustomerByID, new JSONObject().put("customer", temp));
		} catch (JSONException e) {
			// A JSON error is reported, and nothing is queued.
			Log.rapporterFejl(e);
		}
	}

	/**
	 * The flag is reset right after validate(), so the result depends on the callbacks having run
	 * inside that call.
	 */
	private boolean allFieldsValidated() {
		isSaving = true;
		validator.validate(); // Run validation first
		isSaving = false;
		return areAllFieldsValidated;
	}

	/**
	 * Send get request to fetch the newly created customer.
	 */
	private void fetchNewCustomerFromServer() {
		startService(new Intent(App.ctx, MbIntentService.class).putExtra("dk.garsavio.command", "EVENT_getCustomersTodosProductsEtcByLastChange"));
	}

	private boolean isEditing() {
		// A zero or negative id means create mode.
		return customerId > 0;
	}

	private void setTextToEditText(final EditText editText, final String text) {
		// Null or empty text leaves the field as it is, so an empty column does not clear what the
		// layout put there.
		if ((editText == null) || (text == null) || text.isEmpty()) {
			return;
		}

		final String currentText = editText.getText().toString();
		if (!currentText.equals(text)) {
			// Eliminate unwanted writing of still loading text
			editText.removeTextChangedListener(this);
			editText.setText(text, TextView.BufferType.EDITABLE);
			editText.addTextChangedListener(this);
		}
	}
}
