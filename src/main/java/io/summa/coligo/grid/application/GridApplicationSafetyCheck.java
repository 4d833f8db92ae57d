/*
 * Starts a device security check on the supplied executor and hands its verdict to
 * GridApplicationSafetyCheckCallback, which wipes stored credentials when the device is
 * compromised and then broadcasts ACTION with EXTRA_SAFE.
 */
package io.summa.coligo.grid.application;

import android.content.Context;

import io.summa.coligo.security.check.SecurityCheck;
import io.summa.coligo.security.check.SecurityCheckCallback;

import java.util.concurrent.Executor;

public class GridApplicationSafetyCheck {

    // BROADCAST ACTION(s)
    public static final String ACTION = "SAFETY_CHECKED";

    // BROADCAST EXTRA(s)
    public static final String EXTRA_SAFE = "EXTRA_SAFE";

    private final Context ctx;

    private final Executor executor;

    private final SecurityCheckCallback checkCallback;

    public GridApplicationSafetyCheck(Context ctx, Executor executor) {
        this.ctx = ctx;
        this.executor = executor;
        // One callback is built per instance and reused by every check() call on it.
        this.checkCallback = new GridApplicationSafetyCheckCallback(ctx);
    }

    public synchronized void check() {
        // Check safety
        SecurityCheck securityCheck = new SecurityCheck(ctx, executor);
        securityCheck.checkSecurity(checkCallback);
    }
}
