/*
 * Starts and stops the app's long-running background services as a group, only when a user is
 * logged in. The static run method returns early if this service already appears among running
 * services. Otherwise, on a shared executor, it sets up storage and settings and asks for the last
 * logged username. If a name comes back and the grid reports a login, it starts this service, as a
 * foreground service on Oreo and above. onStartCommand shows the persistent notification and
 * starts the child services, and onDestroy stops them. While alive, the service also handles the
 * scheduled-disconnect broadcast, disconnecting only when the app is in the background.
 */
package io.summa.coligo.softphone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.summa.coligo.grid.GetUsernameCallback;
import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.GridService;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.LifecycleStatusManager;
import io.summa.coligo.grid.application.GridApplicationSafetyCheckCallback;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.softphone.activity.MainActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class InitializationService extends Service {

    /**
     * Static, so every run call, from any caller, goes through the same executor.
     */
    private static final Executor executor = TaskExecutor.getNewInstance(5);
    /**
     * Fixed id for the Oreo+ foreground notification; stopForeground(true) in onDestroy removes
     * it.
     */
    private final int foregroundNotificationID = 10001;
    private static final String tag = InitializationService.class.getSimpleName();
    /**
     * Child services started and stopped together with this one, filled in by the constructor in
     * start order.
     */
    private final List<Class<?>> children = new LinkedList<>();

    public static void run(final Context context) {
        run(context, false);
    }

    /**
     * If two calls pass the running check before either start takes effect, Android still creates
     * a single instance and delivers both starts to its onStartCommand.
     */
    public static void run(final Context context,
                           final boolean isConfigurationChange) {
        /**
         * Obtain running state from activity manager
         */
        if (isRunning(context)) {
            Log.w(tag, "Service is already running");
            return;
        }

        /**
         * Setup user credentials callback
         */
        final GetUsernameCallback callback = (last) -> {
            Log.v(tag, "User information obtained");
            /**
             * Verify it's last logged in user
             */
            if (!TextUtils.isEmpty(last)) {
                final Grid grid = GridProvider.INSTANCE.obtain(context);
                if (grid.isUserLoggedIn()) {
                    Log.d(tag, "Initializing service");
                    final Context ctx = context.getApplicationContext();
                    final Intent intent = new Intent(ctx, InitializationService.class);
                    // startForegroundService is used on Oreo and above, and onStartCommand then
                    // calls startForeground as that call requires. Otherwise a plain startService
                    // is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                } else {
                    Log.w(tag, "No user logged in into the system (1)");
                }
            } else {
                Log.w(tag, "No user logged in into the system (2)");
            }
        };

        Runnable runnable = () -> {
            Log.v(tag, "We are about to obtain logged in user");
            try {
                // Storage and settings are set up before getLastLoggedUsername is called. An
                // IllegalStateException from any of these steps is logged, reported and passed to
                // the safety check with onCheck(true), and the service is not started.
                initializeStorage(context);
                GridProvider.INSTANCE.obtain(context).getConnectionManager().getLastLoggedUsername(callback);
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
                FirebaseCrashlytics.getInstance().recordException(e);
                GridApplicationSafetyCheckCallback originalSafetyCallback = new GridApplicationSafetyCheckCallback(context);
                originalSafetyCallback.onCheck(true);
            }
        };
        Log.v(tag, "We are about to try to initialize service");
        executor.execute(runnable);
    }

    /**
     * stopService leads to onDestroy, which stops the children as well.
     */
    public static void terminate(final Context context) {
        final Context ctx = context.getApplicationContext();
        final Intent intent = new Intent(ctx, InitializationService.class);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand()");

        /**
         * On Oreo and above, the app needs to put itself in the foreground,
         * otherwise it will get killed.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tapping the notification opens MainActivity in a new task, clearing any existing
            // one.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            CharSequence text = getText(R.string.foreground_service_subtitle);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(text);

            // The builder is constructed with app_name as its channel id, but setChannelId below
            // replaces it with the channel that createNotificationChannel returns.
            Notification.Builder notification = new Notification.Builder(this, getString(R.string.app_name))
                    .setContentTitle(getText(R.string.foreground_service_title))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_dialer_white)
                    .setContentIntent(pendingIntent)
                    .setTicker(getText(R.string.app_name))
                    .setChannelId(createNotificationChannel())
                    .setStyle(bigTextStyle);

            startForeground(foregroundNotificationID, notification.build());
        }

        // Runs on every start command, so a repeated start sends each child another start, which
        // Android delivers as an extra onStartCommand to a child that is already running.
        for (Class<?> clazz : children) {
            Log.v(tag, "Starting service: " + clazz);
            startService(new Intent(getApplicationContext(), clazz));
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate()");

        IntentFilter connectionManagerIntentFilter = new IntentFilter();
        connectionManagerIntentFilter.addAction(LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT);
        // Registered here and unregistered first thing in onDestroy, so the receiver lives exactly
        // as long as the service.
        registerReceiver(scheduledDisconnectReceiver, connectionManagerIntentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(scheduledDisconnectReceiver);
        stopForeground(true);
        for (Class<?> clazz : children) {
            Log.v(tag, "Stopping service: " + clazz);
            stopService(new Intent(getApplicationContext(), clazz));
        }

        super.onDestroy();
        Log.d(tag, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on each Oreo+ start; creating a channel whose id already exists updates that channel
     * instead of adding a new one. The id is returned even when the manager is null and no channel
     * was created.
     */
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "coligoChannel";
        String channelName = "coligoChannel";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            Log.e(tag, "Notification manager is null");
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Matches on the fully qualified class name among running services; Integer.MAX_VALUE requests
     * the whole list. A null ActivityManager counts as not running.
     */
    private static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (InitializationService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from run on the executor thread before any grid call; the IllegalStateException it
     * declares is caught there.
     */
    private static void initializeStorage(final Context context)
            throws IllegalStateException {
        /**
         * Verify storage Strategy is initialized
         */
        DataManager.MEMORY.onContextCreate(context);
        DataManager.FILESYSTEM.onContextCreate(context);

        /**
         * Obtain and initialize default settings
         */
        SettingsStateProvider.INSTANCE.initialize(context);
    }

    /**
     * Every instance registers GridService, AppService and ShutdownHookService in this order,
     * which is the order onStartCommand starts them.
     */
    public InitializationService() {
        super();
        children.add(GridService.class);
        children.add(AppService.class);
        children.add(ShutdownHookService.class);
    }

    /**
     * This receiver will "trigger" scheduled disconnect expiration
     * Note: This "trigger" will be executed only when application goes to background
     */
    private final BroadcastReceiver scheduledDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Validate incoming intent fields
             */
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT.equals(action)) {
                Log.d(tag, LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT + " received");
                /**
                 * Setup connection manager
                 */
                final Grid grid = GridProvider.INSTANCE.obtain(context);
                final IConnectionManager connectionManager = grid.getConnectionManager();

                // The disconnect applies only if the lifecycle manager reports the app in the
                // background when the broadcast arrives; otherwise it is logged and dropped.
                if (connectionManager != null) {
                    Log.v(tag, "Disconnect will be set");
                    if(grid.getLifecycleStatusManagerInternal().isAppInBackground()) {
                        connectionManager.setDisconnected();
                    } else {
                        Log.d(tag, "Disconnect action ignored, foreground");
                    }
                } else {
                    Log.e(tag, "Grid connection manager is null");
                }
            }
        }
    };
}
