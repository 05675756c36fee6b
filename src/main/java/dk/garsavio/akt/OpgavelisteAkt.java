package dk.garsavio.akt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import dk.garsavio.App;

import java.util.ArrayList;

import syvetec.Garsavio.R;

public class OpgavelisteAkt extends BasisAktivitet {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    VariabelFaneAdapter faneAdapter;

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.opgaveliste_akt);
        // Without extras, an empty Bundle is used, so the fragments always receive non-null
        // arguments.
        Bundle args=getIntent().getExtras(); // Sender arguments videre til OpgavelisteFrag objekterne.
        if (args==null) args=new Bundle();

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        ViewPager viewPager0 = (ViewPager) findViewById(R.id.pager0);
        faneAdapter = new VariabelFaneAdapter(getSupportFragmentManager());
        faneAdapter.tilføj(getString(R.string.i_nærheden), new OpgavedistancelisteFrag(),args);
        // Once the first adapter is attached to pager0, a fresh adapter is created so that the
        // main pager receives only the tabs added after this point.
        if (viewPager0 != null) { // Hvis viewPager0 eksisterer, får den første fane, og resten lægges i en ny adapter.
            viewPager0.setAdapter(faneAdapter);
            faneAdapter = new VariabelFaneAdapter(getSupportFragmentManager());
        }

        faneAdapter.tilføj(getString(R.string.mine), new OpgavelisteFrag(),putString(args, "where", "ispersonal = '1'"));
        if (getCallingActivity()==null) faneAdapter.tilføj(getString(R.string.færdige), new OpgavelisteFrag(),putString(args, "where", "ispersonal = '1' AND isclosed = '1'"));
        faneAdapter.tilføj(getString(R.string.alle), new OpgavelisteFrag(),args);

        // All tabs are added before the adapter is attached, since getCount reads the list sizes.
        viewPager.setAdapter(faneAdapter);
    }

    /**
     * Android-callback for at vise menuen øverst i appen
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (App.harFeature("TodoCreate")) getMenuInflater().inflate(R.menu.opgaveliste_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Android-callback to take care of menu-actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.ny:
            startActivity(new Intent(this, OpgaveNyVaelgEvtSkabelonAkt.class));
            break;
        // Opens the same screen as ny, with the foto flag set to true.
        case R.id.foto:
            Intent intent = new Intent(this, OpgaveNyVaelgEvtSkabelonAkt.class);
            intent.putExtra("foto", true);
            startActivity(intent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    /**
     * Holds tab titles and fragments in two parallel lists. Index i of faneNavne titles the
     * fragment at index i of faneFragmenter.
     */
    public static class VariabelFaneAdapter extends FragmentPagerAdapter {
        ArrayList<String> faneNavne = new ArrayList<String>();
        ArrayList<Fragment> faneFragmenter = new ArrayList<Fragment>();

        public VariabelFaneAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return faneFragmenter.get(position);
        }

        @Override
        public int getCount() {
            return faneNavne.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return faneNavne.get(position);
        }

        /**
         * The arguments are attached before the fragment joins the list, so they are in place
         * before the pager can create its view.
         */
        public void tilføj(String faneNavn, Fragment fragment, Bundle args) { // tilföjer fragment til fragmentadapter
            faneNavne.add(faneNavn);
            fragment.setArguments(args);
            faneFragmenter.add(fragment);
        }
    }
}
