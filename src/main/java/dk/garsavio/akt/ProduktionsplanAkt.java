/*
 * A TimeseddelAkt variant that shows ProduktionsplanFrag and allows dates up to fourteen days
 * ahead.
 */
package dk.garsavio.akt;

import android.support.v4.app.Fragment;

public class ProduktionsplanAkt extends TimeseddelAkt {

    @Override
    Fragment lavFragment() {
        return new ProduktionsplanFrag();
    }
    
    @Override
    long maxdato() {
        return System.currentTimeMillis()+1000l*3600*24*14;
    }
    
}
