/*
 * Callback interface for activity lifecycle stages from creation through destruction, each passed
 * the affected activity; only creation also receives the saved state.
 */
package io.summa.coligo.softphone.activity;

import android.app.Activity;
import android.os.Bundle;

public interface IActivityLifecycleCallback {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroy(Activity activity);
}
