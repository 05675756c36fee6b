/*
 * Lists products from the local products table in a searchable list, usually shown as a dialog for
 * picking one. Text in the filter field drives udførSøgning, which matches the product number or
 * the title, including æ, ø and å in either case. The search returns at most 5000 rows sorted by
 * title and shows a notice when that limit is reached. When a VareforbrugNyRedigerFrag is the
 * target fragment, tapping a row hands it that row's cursor and closes the dialog.
 */
package dk.garsavio.akt;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.db.Products;
import dk.garsavio.diverse.ListingCursorAdapter;

import java.util.ArrayList;

import syvetec.Garsavio.R;

public class ProduktlisteFrag extends BasisFragment {
	/**
	 * PDBKOL and PLVKOL are parallel: each column maps to the view at the same index, and 0 marks
	 * a column (id, price) that has no directly bound view.
	 */
	public static final Products[] PDBKOL = { Products.id, Products.title, Products.group, Products.productnumber,
			Products.price, Products.subgroup };
	public static final int[] PLVKOL = { 0, R.id.linetext, R.id.group, R.id.productnumber, 0, R.id.subgroup };
	private Cursor cursor;
	private EditText filter = null;

	private ListingCursorAdapter adapter;
	private TextView limitTv = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is set before super.onCreate, so it is already in place when the dialog is
		// built.
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.opgaveliste_frag, inflater, container);
		if (getDialog() != null) {
			// Runs only when the fragment is shown as a dialog; when it is embedded, getDialog()
			// is null.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		limitTv = (TextView) findViewById(R.id.TvLimit);
		if (limitTv != null) {
			limitTv.setVisibility(View.GONE);
		}
		filter = (EditText) findViewById(R.id.filter);
		cursor = udførSøgning(filter.getText().toString(), true);
		startManagingCursor(cursor);

		adapter = new ListingCursorAdapter(getActivity(), R.layout.vareliste_celle, cursor,
				listeKol(PDBKOL), PLVKOL, cursor.getColumnIndex(Products.title.col())) {
			@Override
			public void bindView(View v, Context context, Cursor c) {
				super.bindView(v, context, c);
				TextView tv = (TextView) v.findViewById(R.id.unitprice);
				// Prices are stored as whole hundredths, so a stored 12950 becomes 129.5 before
				// App.nf formats it.
				tv.setText(App.nf.format(c.getInt(c.getColumnIndex(Products.price.col())) / 100.0));
				v.findViewById(R.id.note).setVisibility(View.GONE);
				v.findViewById(R.id.count).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.countTekst).setVisibility(View.INVISIBLE);
			}
		};

		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setEmptyView(aq.id(R.id.tom).getView());
		final VareforbrugNyRedigerFrag targetFrag = (VareforbrugNyRedigerFrag) getTargetFragment();
		if (targetFrag != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					Cursor cursor = (Cursor) listView.getItemAtPosition(position);
					// The cursor handed over is positioned on the tapped row.
					targetFrag.etProduktBlevValgt(cursor);
					getDialog().dismiss();
				}
			});
		}

		filter.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every edit refilters the list; Android's Filter calls runQuery on a worker
				// thread, which is why updateUI posts to the foreground thread.
				adapter.getFilter().filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return udførSøgning(constraint.toString(), true);
			}

		});
		// Nu hvor tekstfeltet er oprettet kan vi indsætte evt. søgetekst fra
		// argumenter.
		String productNumber = getArguments() == null ? null : getArguments().getString(Products.productnumber.name());
		if (productNumber != null) {
			// setText fires afterTextChanged, so a preset product number also filters the list;
			// the text cursor is then placed after it.
			filter.setText(productNumber);
			filter.setSelection(productNumber.length());
		}

		return rod;
	}

	public Cursor udførSøgning(String inputText, boolean ogsåEfterTitel) throws SQLException {
		String where = null;
		ArrayList<String> args = new ArrayList<String>();
		if (inputText != null && inputText.length() > 0) {
			// Forsøg søgning.
			where = Products.productnumber + " like ?";
			args.add("%" + inputText + "%");
			if (ogsåEfterTitel) {
				ArrayList<String> al = new ArrayList<String>();
				stortSmåtÆØÅ(al, inputText.toLowerCase(), inputText.length() - 1);
				for (String tekst : al) {
					where += " OR " + Products.title + " like ?"; // F.eks.
																	// æblefad
					args.add("%" + tekst + "%");
				}
				System.out.println(where);
			}
		}
		Cursor res = App.db.query("products", dbKol(PDBKOL), where,
				args.isEmpty() ? null : args.toArray(new String[args.size()]), null, null, "title COLLATE NOCASE",
				"5000");
		// Exactly 5000 rows means the query hit its limit and more products may match, so the
		// limit notice is shown.
		if (islimitReached(res)) {
			res.moveToNext(); // Hent værdierne.
			updateUI(View.VISIBLE);
		} else {
			updateUI(View.GONE);
		}
		return res;
	}

	// Tilføjer alle kombinationer af store og små æ, ø og å i teksten til al.
	private static void stortSmåtÆØÅ(ArrayList<String> al, String æbleflæsk, int pos) {
		// Walks from the last character to the first, and each æ, ø or å branches into upper case,
		// then lower case. n such letters give 2^n strings, and text without them gives one; for
		// example, øl yields Øl, then øl.
		if (pos < 0) {
			al.add(æbleflæsk);
		} else {
			char c = æbleflæsk.charAt(pos);
			if ("æøå".indexOf(c) > -1) {
				stortSmåtÆØÅ(al, æbleflæsk.substring(0, pos) + Character.toUpperCase(c) + æbleflæsk.substring(pos + 1),
						pos - 1);
				stortSmåtÆØÅ(al, æbleflæsk.substring(0, pos) + Character.toLowerCase(c) + æbleflæsk.substring(pos + 1),
						pos - 1);
			} else {
				stortSmåtÆØÅ(al, æbleflæsk, pos - 1);
			}
		}
	}

	private boolean islimitReached(Cursor cursor) {
		return cursor.getCount() >= 5000;
	}

	private void updateUI(final int visibility) {
		// Posts only when the visibility actually changes and the foreground handler exists;
		// otherwise the call does nothing.
		if (limitTv != null && limitTv.getVisibility() != visibility && App.forgrundstråd != null) {
			// updateUI(int) er mulig at blive kaldt fra beggge tråde, derfor
			// forgrundstråden her.
			App.forgrundstråd.post(new Runnable() {
				public void run() {
					limitTv.setVisibility(visibility);
				}
			});
		}
	}

}
