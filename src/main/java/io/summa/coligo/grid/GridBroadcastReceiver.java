/*
 * Base broadcast receiver that stores the application context from the first onReceive call where
 * both context and intent are non-null. Subclasses must call super first.
 */
package io.summa.coligo.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

public abstract class GridBroadcastReceiver extends BroadcastReceiver {

    protected Context context;

    @CallSuper
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null && this.context == null)
            this.context = context.getApplicationContext();
    }


}
