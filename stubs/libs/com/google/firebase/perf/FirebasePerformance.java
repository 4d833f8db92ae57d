// Stand-in for com.google.firebase.perf.FirebasePerformance (firebase-perf, served but needs Kotlin-only parts to run here).
package com.google.firebase.perf;

import android.util.Log;

public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private final String tag = "FirebasePerformance";
    /**
     * Kept only in memory here; Firebase persists this setting across app restarts.
     */
    private volatile boolean collectionEnabled = true;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        Log.d(tag, "setPerformanceCollectionEnabled(" + enabled + ")");
        collectionEnabled = enabled;
    }

    public boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }
}
