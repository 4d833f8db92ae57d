/*
 * Receives a security check verdict, erases all Hawk storage and the stored auth model when the
 * device is compromised, and in either case broadcasts the result as an intent.
 */
package io.summa.coligo.grid.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.security.check.SecurityCheckCallback;

public class GridApplicationSafetyCheckCallback implements SecurityCheckCallback {

    private final String tag = GridApplicationSafetyCheckCallback.class.getSimpleName();

    private final Context ctx;

    public GridApplicationSafetyCheckCallback(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onCheck(boolean compromised) {
        Log.v(tag, "Compromised: " + compromised);
        if(compromised) {
            Log.e(tag, "Device is compromised. Performing safety wipe put.");
            // Both wipes run on the caller's thread, so the broadcast below goes out only after
            // they return.
            Hawk.deleteAll();
            AuthModelProvider.INSTANCE.deleteModel();
        }
        Intent callback = new Intent(GridApplicationSafetyCheck.ACTION);
        // EXTRA_SAFE carries the inverse of the verdict, so true means not compromised.
        callback.putExtra(GridApplicationSafetyCheck.EXTRA_SAFE, !compromised);
        ctx.sendBroadcast(callback);
    }
}
