// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, served but needs Kotlin-only parts to run here).
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Nothing is sent anywhere: a recorded exception is written to the log, marked with whether
 * collection is on.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final String tag = "FirebaseCrashlytics";
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(tag, "setCrashlyticsCollectionEnabled(" + enabled + ")");
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(tag, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.e(tag, "Non-fatal exception" + (collectionEnabled ? "" : " (collection off)"), throwable);
    }
}
