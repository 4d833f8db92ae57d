/*
 * Base activity that lets other objects, such as views in the same package, follow its lifecycle.
 * Registered callbacks live in a synchronized set. Each overridden lifecycle method first runs the
 * superclass step, then copies the set and calls the matching callback method on every entry in
 * the copy.
 */
package io.summa.coligo.softphone.widget.dialer;

import android.os.Bundle;
import android.os.PersistableBundle;

import io.summa.coligo.softphone.activity.IActivityLifecycleCallback;
import io.summa.coligo.softphone.activity.base.ColigoActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Activity that forwards its lifecycle events to registered callbacks.
 */
public abstract class AppCompatDialerActivity extends ColigoActivity {

    /**
     * The HashSet ignores duplicate registrations and calls callbacks in no defined order; the
     * synchronized wrapper allows registration from more than one thread.
     */
    private Set<IActivityLifecycleCallback> mActivityLifecycleCallback = Collections.synchronizedSet(new HashSet<>());

    /**
     * Package-private; views in this package such as AppCompatDialerEditText call it with the
     * activity they get as their context.
     */
    void registerActivityLifecycleCallback(IActivityLifecycleCallback activityLifecycleCallback) {
        mActivityLifecycleCallback.add(activityLifecycleCallback);
    }

    void unregisterActivityLifecycleCallback(IActivityLifecycleCallback activityLifecycleCallback) {
        mActivityLifecycleCallback.remove(activityLifecycleCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        // The copy lets a callback register or unregister during dispatch without a
        // ConcurrentModificationException, and addAll reads the set through toArray, which the
        // synchronized wrapper runs under its lock.
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onCreate : containers) {
            onCreate.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onStart : containers) {
            onStart.onActivityStarted(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks run after super.onDestroy returns; AppCompatDialerEditText removes its text
        // watcher at this point.
        super.onDestroy();
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onDestroy : containers) {
            onDestroy.onActivityDestroy(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onPause : containers) {
            onPause.onActivityPaused(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onResume : containers) {
            onResume.onActivityResumed(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        List<IActivityLifecycleCallback> containers = new LinkedList<>();
        containers.addAll(mActivityLifecycleCallback);
        for (IActivityLifecycleCallback onStop : containers) {
            onStop.onActivityStopped(this);
        }
    }
}
