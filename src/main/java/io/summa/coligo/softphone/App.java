/*
 * Application entry point that sets up process-wide services once in onCreate. It turns on crash
 * and performance collection only in release builds, analytics only in production, and the crash
 * screen everywhere except production. It registers itself on EventBus, so each BusCallEvent
 * starts the call foreground service. It then initializes ringing and audio, and in debug builds
 * it may start continuous log capture on a background executor. A lifecycle callback and
 * AppService share one lazily created NotificationHelper, reached through
 * obtainNotificationHelper.
 */
package io.summa.coligo.softphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.heapanalytics.android.Heap;

import io.summa.coligo.grid.GridAudioManager;
import io.summa.coligo.grid.application.GridApplication;
import io.summa.coligo.grid.model.BusCallEvent;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.helper.NotificationHelper;
import io.summa.coligo.softphone.util.BuildConfigAppExtensions;
import io.summa.coligo.softphone.util.ringingstrategy.RingingProvider;
import io.summa.coligo.statusreporter.providers.ContinuousLogsProvider;
import io.summa.coligo.statusreporter.util.TaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import net.danlew.android.joda.JodaTimeAndroid;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class App extends GridApplication {

    public static final String KEY_PREFERENCES_LOGS_OBTAINING = "KEY_PREFERENCES_LOGS_OBTAINING";
    public static final String VALUE_PREFERENCES_LOGS_OBTAINING = "VALUE_PREFERENCES_LOGS_OBTAINING";
    public final String ANALYTICS_KEY = "YOUR_HEAP_APP_ID";

    public String tag = App.class.getSimpleName();
    /**
     * Used only once, to read preferences and start log capture off the main thread.
     */
    private final Executor executor = TaskExecutor.getNewInstance(5);
    /**
     * Static so App and AppService share one NotificationHelper instance.
     */
    private static AtomicReference<NotificationHelper> notificationHelper = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate() called");

        // Joda-Time is initialized before any later setup step runs.
        JodaTimeAndroid.init(this);

        // Crash and performance collection are enabled only in release builds.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(BuildConfigAppExtensions.isRelease());
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(BuildConfigAppExtensions.isRelease());

        FirebaseApp.initializeApp(this);
        if (BuildConfigAppExtensions.isProduction()) {
            Heap.init(this, ANALYTICS_KEY);
        }


        // The callbacks field is set when the object is constructed, which happens before
        // onCreate, so the field is not null when it is registered here.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        CaocConfig.Builder.create()
                .backgroundMode(1)
                .enabled(!BuildConfigAppExtensions.isProduction())
                .showErrorDetails(true)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .minTimeBetweenCrashesMs(2000)
                .apply();

        // Registration lets onCallEvent receive BusCallEvent posts.
        EventBus.getDefault().register(this);
        // Each initializer has its own try block, so a failure in ringing setup still lets audio
        // setup run; the error is only logged.
        try {
            RingingProvider.INSTANCE.initialize(getApplicationContext());
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            Log.e(tag, message, e);
        }
        try {
            GridAudioManager.INSTANCE.initialize(getApplicationContext());
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            Log.e(tag, message, e);
        }
        // Everything after this return runs only in debug builds.
        if (!BuildConfigAppExtensions.isDebug()) {
            return;
        }
        Runnable runnable = () -> {
            SharedPreferences logPreferences = getApplicationContext()
                    .getSharedPreferences(KEY_PREFERENCES_LOGS_OBTAINING, MODE_PRIVATE);
            // Log capture starts only if the stored flag is true, and each of the initialize and
            // start steps runs only if it has not already happened.
            if (logPreferences.getBoolean(VALUE_PREFERENCES_LOGS_OBTAINING, false)) {
                if (!ContinuousLogsProvider.INSTANCE.isInitialized()) {
                    ContinuousLogsProvider.INSTANCE.initialize(getApplicationContext());
                }
                if (!ContinuousLogsProvider.INSTANCE.isStarted()) {
                    ContinuousLogsProvider.INSTANCE.start();
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Delivered on the main thread. Each call event starts CallForegroundService as a foreground
     * service, which is allowed from the background too, with the call ID and direction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(BusCallEvent event) {
        Log.d(tag, "onCallEvent() called with: call = [" + event + "]");
        Intent intent = new Intent(this, CallForegroundService.class);
        intent.putExtra(CallForegroundService.CALL_ID, event.getCall().getCallId());
        intent.putExtra(CallForegroundService.CALL_DIRECTION, event.isIncoming());
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Only onActivityDestroyed does any work; the other callbacks are empty.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(tag, "onActivityDestroyed() called with: activity = [" + activity + "]");
            final Context context = activity.getApplicationContext();
            // Only CallActivity closing removes the call notification; other activities leave it
            // in place.
            if (activity instanceof CallActivity) {
                // 10 is the call notification id
                obtainNotificationHelper(context).cancel(NotificationHelper.CALL_ID);
            }
        }
    };

    /**
     * Creates the helper on first use and caches it, so every later call gets the same instance
     * built from the first caller's context.
     */
    public static NotificationHelper obtainNotificationHelper(Context context) {
        NotificationHelper helper = notificationHelper.get();
        if (helper == null) {
            helper = new NotificationHelper(context);
            notificationHelper.set(helper);
        }
        return helper;
    }
}
