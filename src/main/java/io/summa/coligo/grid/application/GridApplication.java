package io.summa.coligo.grid.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.orhanobut.hawk.Hawk;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.helper.SharedPreferencesManager;

import java.util.concurrent.Executor;

/**
 * Base application that sets up Hawk and SharedPreferencesManager encryption at process start,
 * runs the device safety check, and tracks whether the app is in the foreground.
 */
public abstract class GridApplication extends Application implements LifecycleObserver {

    private static boolean inBackground = false;

    private static boolean started = false;

    protected final Executor executor = TaskExecutor.getNewInstance(5);

    private final String tag = GridApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        // Set first, so isInBackground() stops throwing from here on even when encryption setup
        // fails and the lifecycle observer is never attached.
        started = true;
        super.onCreate();

        // If this returns false, inBackground stays false for the rest of the process because no
        // lifecycle events are received.
        boolean initialized = initializeEncryption();

        if(initialized) {
            // Attach life cycle producer only if the app can proceed with initialization.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        inBackground = true;
        Log.v(tag, "Application is in the background");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        inBackground = false;
        Log.v(tag, "Application is in the foreground");
    }

    /**
     * Is app in background?
     * @return boolean
     * @throws IllegalStateException if onCreate was not called
     */
    public static boolean isInBackground() throws IllegalStateException {
        // Thrown only until some GridApplication.onCreate has run in this process.
        if(!started) {
            throw new IllegalStateException("Grid application has not been started");
        }
        return inBackground;
    }

    /**
     * Initializes Hawk and the encryption of SharedPreferencesManager.
     * @return True if it's initialized
     */
    private synchronized boolean initializeEncryption() {

        Context applicationContext = getApplicationContext();

        // initialize Hawk
        if(!Hawk.isBuilt()) {
            Hawk.init(applicationContext).build();
        }

        boolean initialized;

        try {
            // The class lock serializes this call with any block that synchronizes on
            // SharedPreferencesManager.class; the method's own lock covers only this instance.
            synchronized (SharedPreferencesManager.class) {
                SharedPreferencesManager.initializeEncryption();
            }
            initialized = true;
        } catch (SecurityException e) {
            // Failed to initialize encryption, wipe just in case.
            Log.e(tag, e.getMessage(), e);
            // Reuses the compromised path: Hawk storage and the stored auth model are wiped, and a
            // broadcast with EXTRA_SAFE false is sent.
            GridApplicationSafetyCheckCallback callback = new GridApplicationSafetyCheckCallback(applicationContext);
            callback.onCheck(true);
            initialized = false;
        }

        if(initialized) {
            // Only if app security can be initialized, we proceed with safety check.
            safetyCheck();
        }

        return initialized;
    }

    /**
     * Validates device safety to protect user credentials and tokens.
     */
    private void safetyCheck() {
        // The check runs on the application's shared executor.
        GridApplicationSafetyCheck check = new GridApplicationSafetyCheck(getApplicationContext(), executor);
        check.check();
    }

}
