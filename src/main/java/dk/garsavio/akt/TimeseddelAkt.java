/*
 * Shows a swipeable timesheet with one page per day, covering the 1000 days that end on the
 * current date. KalenderFaneAdapter maps page positions to dates counted back from a fixed last
 * date and gives each page a TimeseddelFrag with its date as argument. onCreate opens on today's
 * page and retitles the activity with the selected page's month. The menu opens
 * DatePickerFragment, which starts on the shown page's date and moves the pager to the chosen one.
 */
package dk.garsavio.akt;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

import dk.garsavio.Log;
import dk.garsavio.diverse.MessageUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import syvetec.Garsavio.R;

public class TimeseddelAkt extends BasisAktivitet {

	KalenderFaneAdapter adapter;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeseddel_akt);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// The last date is fixed here, so the pages stay tied to the moment the activity was
		// created.
		adapter = new KalenderFaneAdapter(getSupportFragmentManager(), maxdato());
		viewPager.setAdapter(adapter);

		// vælg systemets dagsdato
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Log.d("adapter.findPositionFraDato(year, month, day) " + adapter.findPositionFraDato(year, month, day));
		// Switches without animation; today's date gives position 999, the last page.
		viewPager.setCurrentItem(adapter.findPositionFraDato(year, month, day), false);
		// The page listener below is set after this switch, so the first title is set here.
		setTitle(adapter.findMånedstitel(viewPager.getCurrentItem()));

		PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setTitle(adapter.findMånedstitel(position));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menupkt__vaelg_dato, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.vælg_dato) {
			DatePickerFragment fragment = new DatePickerFragment();
			Bundle b = new Bundle();
			b.putLong("maxdato", maxdato());
			fragment.setArguments(b);
			fragment.show(getSupportFragmentManager(), "datePicker");
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * getItem creates every page through this method, and the page learns its date only from the
	 * arguments set there.
	 */
	Fragment lavFragment() {
		return new TimeseddelFrag();
	}

	long maxdato() {
		return System.currentTimeMillis();
	}

	/**
	 * Reads its start date from the hosting TimeseddelAkt's pager, so it must be shown from that
	 * activity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// start på datoen for den viste side
			Calendar c = Calendar.getInstance();
			TimeseddelAkt akt = (TimeseddelAkt) getActivity();

			c.setTime(akt.adapter.findDato(akt.viewPager.getCurrentItem()));
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				return picker = new DatePickerDialog(getActivity(), this, year, month, day);
			else {

				// From API 11 no listener is given; the custom OK button calls onDateSet with the
				// picker's values, so a date is applied only on OK.
				picker = new DatePickerDialog(getActivity(), null, year, month, day);

				// API 11+
				picker.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onDateSet(picker.getDatePicker(), picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker
										.getDatePicker().getDayOfMonth());
							}
						});

				picker.getDatePicker().setMaxDate(getArguments().getLong("maxdato"));
				return picker;
			}
		}

		private DatePickerDialog picker;

		@Override
		public void onDateSet(DatePicker view, final int year, final int month, final int day) {
			Log.d("xxxxxxxxx " + "onDateSet( " + year + " " + month + " " + day);
			TimeseddelAkt akt = (TimeseddelAkt) getActivity();
			if (akt != null && akt.viewPager != null && akt.adapter != null) {
				akt.viewPager.setCurrentItem(akt.adapter.findPositionFraDato(year, month, day), false);
				DialogFragment fragment = (DialogFragment) akt.getSupportFragmentManager().findFragmentByTag("datePicker");
				if (fragment != null)
					fragment.dismiss();
			}
		}
	}

	/**
	 * Position ANTAL-1 is sidsteDato and each lower position is one day earlier, so position 997
	 * is two days before it. All lookups share the Calendar c, so each result must be read before
	 * the next call.
	 */
	public class KalenderFaneAdapter extends FragmentPagerAdapter {
		private static final int ANTAL = 1000;
		private final DateFormat df = new SimpleDateFormat("EEEE d/M");
		private final DateFormat dfm = new SimpleDateFormat("MMMM yyyy");
		private Calendar c = Calendar.getInstance();
		private final long sidsteDato;

		public KalenderFaneAdapter(FragmentManager fm, long nuEllerSidsteDato) {
			super(fm);
			sidsteDato = nuEllerSidsteDato;
		}

		public int findPositionFraDato(int year, int month, int day) {
			c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			// Counts whole days between the date and sidsteDato plus 12 hours. The Calendar keeps
			// the current time of day, and the 12-hour margin keeps a one-hour daylight-saving
			// shift from changing the count. Yesterday gives (24h + 12h) / 24h = 1 day, so
			// position 998.
			return (ANTAL - 1) - (int) ((sidsteDato + 24 * 60 * 60 * 1000 - c.getTimeInMillis() - 12 * 60 * 60 * 1000) / 1000 / 60 / 60 / 24);
		}

		public String findMånedstitel(int position) {
			return dfm.format(findDato(position));
		}

		private Date findDato(int position) {
			c.setTimeInMillis(sidsteDato);
			// Calendar arithmetic carries the step back across month and year boundaries.
			c.add(Calendar.DAY_OF_YEAR, -((ANTAL - 1) - position));
			return c.getTime();
		}

		@Override
		public int getCount() {
			return ANTAL;
		}

		@Override
		public String getPageTitle(int position) {
			return df.format(findDato(position));
		}

		@Override
		public Fragment getItem(int position) {
			// Same date as findDato, formatted with MessageUtils.dateFormat because pages look
			// their data up by that string.
			c.setTimeInMillis(sidsteDato);
			c.add(Calendar.DAY_OF_YEAR, -((ANTAL - 1) - position));

			Bundle args = new Bundle();
			args.putString(TimeseddelFrag.P_dato, MessageUtils.dateFormat.format(c.getTime()));
			Fragment fragment = lavFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
