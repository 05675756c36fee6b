/*
 * Shows one customer row, loaded from the local database by the "_id" argument: name, address,
 * contact details, two columns of fields, and links for the maps address, phone and web site. The
 * fragment adds itself as a listener to the GetCheckIn and GetPendingQuestionRequests commands, so
 * commandCompleted runs once during setup and again after each of those commands. It shows or
 * hides the check-in and check-out buttons and rebuilds the pending questionnaire buttons.
 * onDestroyView removes both listeners and closes the cursor that the menu and click handlers read
 * from. Check-in compares the last known device location with the customer's stored coordinates
 * and asks for confirmation when they are too far apart. A Relocator lets a user checked in here
 * replace the stored position.
 */
package dk.garsavio.akt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Customers;
import dk.garsavio.komm.CommandQueue;
import dk.garsavio.komm.Commands;
import dk.garsavio.model.Relocator;
import dk.garsavio.sted.Checkin;
import dk.garsavio.sted.LocationUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class VirksomhedFrag extends BasisFragment implements View.OnClickListener {

    /**
     * Customer row id from the "_id" argument, or -1 when it is missing; -1 matches no row, so the
     * activity is finished.
     */
    private int virksomhedsId;
    /**
     * Read from the customer row and passed to both the Relocator and Checkin.doCheckIn.
     */
    private int alertradius;
    /**
     * Stays open for the life of the view because the e-mail handler, the menu and check-in read
     * from it on demand; it is closed in onDestroyView.
     */
    private Cursor customerCursor;
    /**
     * Stored customer coordinates; null when the latitude text is too short or parsing fails, and
     * then check-in skips the distance test.
     */
    private Location kundeOpgLocation;
    /**
     * Set only when coordinates exist; null keeps the address unlinked and hides the map menu
     * item.
     */
    private String googleMapsUrl;
    LinearLayout positionContainer;
    private TextView positionBeskrivelse;
    private Button BtSkiftPosition;
    /**
     * True only when the current check-in is of customer type and has this id; recomputed on every
     * commandCompleted.
     */
    private boolean isCheckedInHer;
    private LinearLayout spørgeskemaerLl;
    private Relocator relocator;

    public VirksomhedFrag() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setContentView(R.layout.virksomhed_akt, inflater, container);
        positionContainer= (LinearLayout) findViewById(R.id.containerPosition);
        positionContainer.setVisibility(View.GONE);
        positionBeskrivelse= (TextView) findViewById(R.id.TvPositionBeskrivelse);

        this.virksomhedsId = getArguments().getInt("_id", -1);
        // virksomhedsId is an int, so the concatenated value is always digits, optionally with a
        // minus sign.
        String sql = "SELECT * FROM customers WHERE customers._id = \'" + virksomhedsId + "\'";
        Log.d(sql);
        customerCursor = App.db.rawQuery(sql, null);
        // With no matching row, the error is reported and the activity finished, and the root view
        // is returned before any button or listener is wired.
        if (!customerCursor.moveToFirst()) {
            Log.rapporterFejl("Fandtes ikke: customerId=" + virksomhedsId);
            getActivity().finish();
            return rod;
        }
        // opsætning af view
        alertradius = Integer.parseInt(data(customerCursor, Customers.alertradius));
        vis(customerCursor, R.id.name, Customers.name);
        vis(customerCursor, R.id.beskrivelse, Customers.description);
        skjulContainerHvisTom(customerCursor, R.id.customernumber, Customers.customernumber);
        String lat = data(customerCursor, Customers.latitude);
        // A latitude of one character or less (for example "0") counts as no position, so no
        // Location or maps URL is made.
        if (lat.length() > 1) {
            String lon = data(customerCursor, Customers.longitude);
            kundeOpgLocation = lavLocation(lon, lat);
            googleMapsUrl = "http://maps.google.com/maps?q=" + URLEncoder.encode(data(customerCursor, Customers.name)) + "@" + lat + "+" + lon + "&mrt=yp";
        }
        String adr = data(customerCursor, Customers.address);
        TextView addressView = aq.id(R.id.address).text(adr).getTextView();

        if ((googleMapsUrl != null) && (adr.length() > 0)) {
            Log.d("Linkify.addLinks("+googleMapsUrl);
            addressView.setLinkTextColor(LINKFARVE);
            // The pattern ".*" matches the whole address text, and Linkify prefixes it with the
            // given string, so the link target is the maps URL plus an extra parameter whose value
            // is the address.
            Linkify.addLinks(addressView, Pattern.compile(".*"), googleMapsUrl + "&xxx=");
        }

        vis(customerCursor, R.id.address2, Customers.address2);
        vis(customerCursor, R.id.zip, Customers.zip);
        vis(customerCursor, R.id.city, Customers.city);
        vis(customerCursor, R.id.country, Customers.country);
        // addressView is reused for the phone and web views that vis returns, so each gets its own
        // Linkify mask and link colour.
        addressView = vis(customerCursor, R.id.phone, Customers.phone.col());
        Linkify.addLinks(addressView, Linkify.PHONE_NUMBERS);
        addressView.setLinkTextColor(LINKFARVE);
        aq.id(R.id.mobile).gone();
        addressView = vis(customerCursor, R.id.www, Customers.www.col());
        Linkify.addLinks(addressView, Linkify.WEB_URLS);
        addressView.setLinkTextColor(LINKFARVE);
        spørgeskemaerLl = (LinearLayout) aq.id(R.id.spørgeskemaerLl).getView();

        // Felter
        ViewGroup kol1 = (ViewGroup) findViewById(R.id.kolonne1);
        ViewGroup kol2= (ViewGroup) findViewById(R.id.kolonne2);
        tilføjOverskriftOgData(kol1, customerCursor,Customers.ourreferencetext);
        tilføjOverskriftOgData(kol1, customerCursor,Customers.theirreferencetext);
        // Yes/no columns take their heading from findKolonneoverskrift and their value from
        // dataJaNej, instead of the cursor overload used for text columns.
        tilføjOverskriftOgData(kol1,  findKolonneoverskrift(Customers.isblocked.col()),dataJaNej(customerCursor, Customers.isblocked));
        tilføjOverskriftOgData(kol1, findKolonneoverskrift(Customers.isprospect.col()),dataJaNej(customerCursor, Customers.isprospect));


        // The returned view is null-checked before use; the click handler reads the e-mail from
        // the cursor at click time, not when the view is built.
        TextView emailTv= tilføjOverskriftOgData(kol2, customerCursor, Customers.email);
        if (emailTv!=null)
        {
            emailTv.setTextColor(LINKFARVE);
            emailTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // send email
                        startActivity(new Intent(Intent.ACTION_SEND)
                                .setType("message/rfc822")
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{data(customerCursor, Customers.email)}));
                    } catch (Exception e) {
                        App.rapporterOgvisFejl(e);
                    }
                }
            });
        }
        tilføjOverskriftOgData(kol2, customerCursor,Customers.fax);
        tilføjOverskriftOgData(kol2, customerCursor,Customers.trade);
        tilføjOverskriftOgData(kol2, customerCursor,Customers.typetext);
        tilføjOverskriftOgData(kol2, customerCursor,Customers.vat);
        // Date and time are stored in separate columns, formatted separately by brugerdato and
        // brugertid, and shown joined by a space.
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Customers.createtime.col()),brugerdato(data(customerCursor, Customers.createdate))+" "+ brugertid(data(customerCursor, Customers.createtime)));
        tilføjOverskriftOgData(kol2, findKolonneoverskrift(Customers.changetime.col()),brugerdato(data(customerCursor, Customers.changedate))+" "+ brugertid(data(customerCursor, Customers.changetime)));

        // Knapper
        aq.id(R.id.checkInd).clicked(this);
        aq.id(R.id.checkUd).clicked(this);
        aq.id(R.id.udfyldSkema).clicked(this);
        BtSkiftPosition= (Button) findViewById(R.id.BtSkiftPosition);
        BtSkiftPosition.setOnClickListener(this);

        // Registration makes commandCompleted run after these commands; onDestroyView removes both
        // entries so the static lists stop referring to this fragment.
        Commands.GetCheckIn.listeners.add(VirksomhedFrag.this);
        Commands.GetPendingQuestionRequests.listeners.add(this);
        // The null call fills the buttons and questionnaire list at once, and it must come before
        // the Relocator check because it sets isCheckedInHer.
        commandCompleted(null);
        setHasOptionsMenu(true);

        // StedLokalisering - tjek at placeringen for nuværende er løbende
        LocationUtils.tjekFriskStedbestemmelse();

        relocator= new Relocator("Customer", virksomhedsId,  alertradius);
        // The relocation UI appears only when checked in here and the relocator allows it: with no
        // stored position or one out of range a message is shown, otherwise the message container
        // stays hidden.
        if (isCheckedInHer && relocator.canRelocate())
        {
            BtSkiftPosition.setVisibility(View.VISIBLE);

            if (!relocator.hasPosition())
            {
                positionContainer.setVisibility(View.VISIBLE);
                positionBeskrivelse.setText(R.string.PositionnIkkeAngivet);
            } else
            {
                if (relocator.isOutOfRange())
                {
                    positionContainer.setVisibility(View.VISIBLE);
                    positionBeskrivelse.setText(R.string.forkertPosition);

                } else {

                    positionContainer.setVisibility(View.GONE);

                }
            }
        }

        return rod;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        Commands.GetCheckIn.listeners.remove(VirksomhedFrag.this);
        Commands.GetPendingQuestionRequests.listeners.remove(this);
        customerCursor.close();
    }

    @Override
    public void commandCompleted(CommandQueue.Element e) {
        boolean isCheckedIn= Checkin.isCheckedIn();

        JSONObject ci= Checkin.getCheckIn();
        // The non-short-circuit & evaluates both sides; the object type must equal the customer
        // type constant.
        boolean isCheckedInCustomer = isCheckedIn & Checkin.OBJEKTTYPE_Customer.equals(ci.optString(Checkin.KEY_objecttype));
        // optInt gives 0 when the key is absent; the id match alone is not enough, since the next
        // line also requires a customer check-in.
        isCheckedInHer = virksomhedsId == ci.optInt(Checkin.KEY_objectid);
        isCheckedInHer = isCheckedInHer & isCheckedInCustomer;
        aq.id(R.id.checkInd).getButton().setVisibility(isCheckedInHer ? View.GONE : View.VISIBLE);
        aq.id(R.id.checkUd).getButton().setVisibility(isCheckedInHer ? View.VISIBLE : View.GONE);
        aq.id(R.id.udfyldSkema).getButton().setVisibility(View.VISIBLE);
        // Skjul tjek ind hvis featuren NoCustomerCheckin er slået til
        if (App.harFeature("NoCustomerCheckin")) (aq.id(R.id.checkInd)).gone();

        // The list is rebuilt only on the initial null call or after GetPendingQuestionRequests;
        // GetCheckIn completions update only the buttons.
        if ((e == null) || (e.cmd == Commands.GetPendingQuestionRequests)) {
            try {
                // Clearing first keeps repeated completions from stacking duplicate buttons.
                spørgeskemaerLl.removeAllViews();
                ArrayList<JSONObject> questionrequests = CheckudAkt.findUdeståendeTilknyttedeSpørgeskemaer(String.valueOf(virksomhedsId), Checkin.OBJEKTTYPE_Customer);
                if (questionrequests.size() > 0) {
                    TextView ovs = new TextView(ths);
                    // The heading is shown only when there is at least one request, and the count
                    // is inserted into the string resource.
                    ovs.setText(getResources().getString(R.string.spørgeskemaer, questionrequests.size()));
                    spørgeskemaerLl.addView(ovs);
                }

                for (final JSONObject questionrequest : questionrequests) {
                    // Each request has its own try, so one that fails to resolve is reported and
                    // the others still get buttons.
                    try {
                        if (App.udvikling) Log.d("questionrequest=" + questionrequest);
                        JSONObject ss = SpoergerskemaFrag.findSpørgeskemaSomHTML(questionrequest);
                        if (App.udvikling) Log.d("  => at ss=" + ss);

                        Button b = new Button(ths);
                        b.setText(ss.getString("title"));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The request travels to the questionnaire screen as a JSON string
                                // extra, next to the fragment class name.
                                startActivity(new Intent(ths, VisFragmentAkt.class).putExtra("klasse", SpoergerskemaFrag.class.getName()).putExtra("questionrequest", questionrequest.toString()));
                            }
                        });
                        spørgeskemaerLl.addView(b);
                    } catch (Exception ex) {
                        Log.rapporterFejl(ex);
                    }
                }
            } catch (Exception ex) {
                Log.rapporterFejl(ex);
            }
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.kunde_menu, menu);
        menu.findItem(R.id.rediger).setVisible(App.harFeature("CustomersEdit"));
        // Each item is shown only when its data exists: a maps URL, a non-empty phone number, or a
        // non-empty e-mail.
        menu.findItem(R.id.kort).setVisible(googleMapsUrl != null);
        menu.findItem(R.id.ringOp).setVisible(BasisFragment.data(customerCursor, Customers.phone).length() > 0);
        menu.findItem(R.id.email).setVisible(BasisFragment.data(customerCursor, Customers.email).length() > 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean udført = true;
        switch (item.getItemId()) {

            case R.id.rediger: {
                Intent i = new Intent(getActivity(), VirksomhedOpretRedigerAkt.class);
                i.putExtra(Customers.id.name(), virksomhedsId);
                startActivity(i);
                // The edit screen replaces this one, so the current activity is finished after
                // starting it.
                getActivity().finish();
                break;
            }
            case R.id.kort: {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUrl));
                startActivity(i);
                break;
            }
            case R.id.ringOp: {
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + BasisFragment.data(customerCursor, Customers.phone)));
                startActivity(i);
                break;
            }
            case R.id.email:
                try {
                    // send email
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType("message/rfc822")
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{BasisFragment.data(customerCursor, Customers.email)}));
                } catch (Exception e) {
                    App.rapporterOgvisFejl(e);
                }
                break;
            default:
                // Unhandled items are passed to the superclass, and its result is returned.
                udført = super.onOptionsItemSelected(item);

        }
        return udført;
    }

    /**
     * Builds the confirmation shown when the user is farther than the allowed distance. It is only
     * called when kundeOpgLocation is set. l is final so the confirmed check-in uses the same
     * location that was measured. Example: 2345 m gives 2.345, formatted by App.nf and followed by
     * " km".
     */
    protected Dialog xxxonCreateDialog(int id) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ths);
        final Location l = LocationUtils.getLastBestLocation();
        // distanceTo returns metres as a float, which is truncated to whole metres.
        int dist = (int) kundeOpgLocation.distanceTo(l);
        String distanceString = App.nf.format(dist / 1000.0) + " km";
        dialog.setMessage(getString(R.string.du_er__fra___er_du_sikker_, distanceString, BasisFragment.data(customerCursor, Customers.name)));
        dialog.setNegativeButton(R.string.annullér, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    Checkin.doCheckIn(Checkin.OBJEKTTYPE_Customer,virksomhedsId, l, data(customerCursor,Customers.name),alertradius);
                    // After a successful check-in the user is sent up to HjemAkt.
                    NavUtils.navigateUpTo(ths, new Intent(ths, HjemAkt.class));
                } catch (JSONException ex) {
                    Log.rapporterFejl(ex);
                }
            }
        });
        return dialog.create();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.udfyldSkema) {
                Intent intent = new Intent(getActivity(), SpoergerskemaAkt.class);
                intent.putExtra("deliveron", "customer");
                intent.putExtra("deliverId", virksomhedsId);
                startActivity(intent);
            } else if (v.getId() == R.id.checkInd) {
                // A check-in anywhere blocks a new one and offers to check out first.
                if (Checkin.isCheckedIn()) {
                    BasisAktivitet.visDialogDu_er_allerede_tjekket_ind__tjek_ud_nu(ths);
                } else {
                    Location l = LocationUtils.getLastBestLocation();
                    // Latitude 0 is treated as an unknown location; the toast only warns, and
                    // check-in still continues.
                    if (l.getLatitude() == 0) {
                        Toast.makeText(getActivity(), R.string.ukendt_placering___, Toast.LENGTH_SHORT).show();
                    }
                    // Without stored customer coordinates the check-in proceeds with no distance
                    // test.
                    if (kundeOpgLocation != null) {
                        int dist = (int) kundeOpgLocation.distanceTo(l);
                        Log.d("dist " + dist);
                        // Beyond MAX_DISTANCE metres the dialog takes over, and the return keeps
                        // the check-in from happening until the user confirms.
                        if (dist > CheckinVirksomhedOpgaveAkt.MAX_DISTANCE) {
                            xxxonCreateDialog(0).show();
                            return;
                        }
                    }
                    Checkin.doCheckIn(Checkin.OBJEKTTYPE_Customer, virksomhedsId, l, data(customerCursor, Customers.name), alertradius);
                    NavUtils.navigateUpTo(ths, new Intent(ths, HjemAkt.class));
                }
            } else if (v.getId() == R.id.checkUd) {
                // Check-out happens in CheckudAkt, and this screen is closed.
                startActivity(new Intent(ths, CheckudAkt.class));
                ths.finish();
            } else if (v.getId() == R.id.BtSkiftPosition) {

                // After relocating, the position warning is hidden.
                relocator.relocate();
                positionContainer.setVisibility(View.GONE);

            }
            else Log.rapporterFejl("" + v);
        }
        catch (Exception ex) {Log.rapporterFejl(ex);}
    }

    /**
     * Parses longitude and latitude strings (note the lon-first order) into a Location. Any parse
     * failure is reported and null is returned, so callers must allow for null. Example: "12.5",
     * "55.6" gives longitude 12.5, latitude 55.6.
     */
    public static Location lavLocation(String lon, String lat) {
        Location location;
        try {
            location = new Location("xxx");
            location.setLongitude(Double.parseDouble(lon));
            location.setLatitude(Double.parseDouble(lat));
        } catch (Exception e)
        {
            Log.rapporterFejl(e);
            location = null;
        }
        return location;
    }

}
