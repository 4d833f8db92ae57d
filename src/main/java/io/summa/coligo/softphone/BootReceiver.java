/*
 * Reacts to each broadcast delivered to it, which the log labels as boot completion, by calling
 * InitializationService.run with the given context and true.
 */
package io.summa.coligo.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private final String tag = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(tag, "On boot completed: starting services");
        InitializationService.run(context, true);
    }
}
