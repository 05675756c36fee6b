/*
 * Shows one person's details by reusing the company detail layout, fills in the person's fields,
 * and hides the rows, columns and buttons that do not apply. The person row is read once into a
 * cursor field. That cursor stays open while the view lives, because the email click handler and
 * the options menu read phone and email from it later, and it is closed in onDestroyView. The menu
 * offers dialing and emailing only when those fields are non-empty.
 */
package dk.garsavio.akt;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.db.Persons;

import syvetec.Garsavio.R;

public class PersonFrag extends BasisFragment {

    private Cursor c;
    private int personId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.virksomhed_akt, inflater, container);
        
        // A missing "_id" argument gives -1, which matches no row, so the check below reports it
        // and closes the activity.
        personId = getArguments().getInt("_id", -1);

        String sql = "SELECT * FROM persons WHERE persons._id = '"+personId+"'";
        Log.d(sql);
        c = App.db.rawQuery(sql, null);
        // moveToFirst returns false when the query found no rows, and in that case none of the
        // fields below are filled.
        if (!c.moveToFirst()) {
            Log.rapporterFejl("customerId=" + personId);
            getActivity().finish();
            return rod;
        }
        
        // Line 1
        aq.id(R.id.name).text(data(c, Persons.firstname)+" "+data(c, Persons.lastname));
        aq.id(R.id.beskrivelse).gone();
        ((View)aq.id(R.id.customernumber).getView().getParent()).setVisibility(View.GONE);


        // Line 2
        vis(c, R.id.address, Persons.address);
        vis(c, R.id.address2, Persons.address2);
        vis(c, R.id.zip, Persons.zip);
        vis(c, R.id.city, Persons.city);
        vis(c, R.id.country, Persons.country);
        
        // Line 3
        TextView tv = vis(c, R.id.phone, Persons.phone.col());
        // Linkify makes phone numbers in the text tappable; the same link color is used for mobile
        // and web below.
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
        tv.setLinkTextColor(LINKFARVE);

        tv = vis(c, R.id.mobile, Persons.mobile.col());
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
        tv.setLinkTextColor(LINKFARVE);
        
        tv = vis(c, R.id.www, Persons.www.col());
        Linkify.addLinks(tv, Linkify.WEB_URLS);
        tv.setLinkTextColor(LINKFARVE);
    
        
        // Ingen spørgeskemaer
        aq.id(R.id.spørgeskemaerLl).gone();
        
        // Første kolonne bruges ikke
        findViewById(R.id.kolonne1).setVisibility(View.GONE);
        
        // Sidste kolonne
        ViewGroup kol2 = (ViewGroup)findViewById(R.id.kolonne2);
        TextView emailTv = tilføjOverskriftOgData(kol2, c, Customers.email);
        // The click handler is attached only when a view came back for the email row.
        if (emailTv != null) {
			emailTv.setTextColor(LINKFARVE);
			emailTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The address is read from the cursor at click time, which is one reason the
					// cursor may only be closed once the view is destroyed. The message/rfc822
					// type offers the intent to mail apps; with none, the error is reported.
					try {
						startActivity(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
								.putExtra(Intent.EXTRA_EMAIL, new String[] { data(c, Persons.email) }));
					} catch (Exception e) {
						App.rapporterOgvisFejl(e);
					}
				}
			});
		}
        tilføjOverskriftOgData(kol2, c, Persons.fax);
        // Creation date and time are joined with a space into one value under the heading of the
        // createtime column; the change row below does the same.
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Persons.createtime.col()), 
                brugerdato(data(c, Persons.createdate)) +" "+brugertid(data(c, Persons.createtime)));

        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Persons.changetime.col()), 
        		brugerdato(data(c, Persons.changedate)) +" "+brugertid(data(c, Persons.changetime)));

        // Knapper nederst som ikke skal bruges i denne akt
        aq.id(R.id.checkInd).gone();
        aq.id(R.id.checkUd).gone();
        aq.id(R.id.udfyldSkema).gone();
        aq.id(R.id.containerPosition).gone();
        
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);        // Til Android menuknappen

        return rod;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        c.close(); // Kunne ellers give et memory-leak
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.kunde_menu, menu);
        menu.findItem(R.id.kort).setVisible(false);
        // Call and email items appear only when the cursor holds a non-empty phone or email value.
        menu.findItem(R.id.ringOp).setVisible(data(c, Persons.phone).length() > 0);
        menu.findItem(R.id.email).setVisible(data(c, Persons.email).length() > 0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean udført = true;

        switch (item.getItemId()) {
            case R.id.ringOp:
                String number = data(c, Persons.phone);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                break;
            case R.id.email:
            	// startActivity throws when no installed app handles the intent, and the error is
            	// reported instead of crashing.
            	try {
            		startActivity(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
            				.putExtra(Intent.EXTRA_EMAIL, new String[] { data(c, Persons.email) }));
            	} catch (Exception e) {
					App.rapporterOgvisFejl(e);
				}
                
                break;
                
            default:
            	// Items not handled here are passed on to the parent class, and its result is
            	// returned.
            	udført = super.onOptionsItemSelected(item);
        }
    	return udført;
    }
    
}
