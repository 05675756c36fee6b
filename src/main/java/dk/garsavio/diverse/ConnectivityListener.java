package dk.garsavio.diverse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.MbIntentService;
import dk.garsavio.komm.Commands;

/**
 * Lytter på nettilstand, og når der er forbindelse og ventende kommandoer, startes MbIntentService,
 * som sender alle ventende kommandoer og billeder
 */
public class ConnectivityListener extends BroadcastReceiver {
    public final String TAG = "MBIZZ " + getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ConnectivityListener onReceive( " + intent);
        if (Commands.queue.hasPending() && App.erOnline()) {
            Intent i = new Intent(App.ctx, MbIntentService.class);
            i.putExtra("dk.garsavio.command", "EVENT_sendAlleKommandoerOgBilleder");
            context.startService(i);
        }
    }
}
