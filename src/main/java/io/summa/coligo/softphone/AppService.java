/*
 * Background service that turns two kinds of broadcast into notifications through the
 * NotificationHelper shared by App. onCreate registers a network-change receiver and a
 * push-notification receiver, and onDestroy unregisters both. When the network drops, the call
 * notification is cancelled. Push callbacks post call or chat notifications. START_STICKY asks the
 * system to restart the service after it is killed, and removing the app's task clears the chat
 * notification. Bound clients get the instance itself through AppServiceBinder.
 */
package io.summa.coligo.softphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import io.summa.coligo.grid.network.NetworkStateCallback;
import io.summa.coligo.grid.network.NetworkStateReceiver;
import io.summa.coligo.softphone.helper.NotificationHelper;
import io.summa.coligo.softphone.notification.PushNotificationBroadcastReceiver;
import io.summa.coligo.softphone.notification.PushNotificationCallback;
import io.summa.coligo.softphone.notification.PushNotificationChatModel;

public class AppService extends Service {
    private final IBinder binder = new AppServiceBinder();
    private final String tag = getClass().getSimpleName();

    /**
     * Only DISCONNECTED is handled; every other network state is ignored. The method is
     * synchronized, so concurrent state reports run one at a time.
     */
    private final NetworkStateCallback networkStateCallback = new NetworkStateCallback() {
        @Override
        public synchronized void onConnectionStateChanged(NetworkInfo.State state) {
            switch (state) {
                case DISCONNECTED:
                    Log.v(tag, "Network [ DISCONNECTED ]");
                    final NotificationHelper notificationHelper = App.obtainNotificationHelper(getApplicationContext());
                    // 10 is the call notification id
                    notificationHelper.cancel(NotificationHelper.CALL_ID);
                    break;
            }
        }
    };

    /**
     * Bridges the push receiver to the notification methods below: call pushes need no data, while
     * chat pushes carry a model.
     */
    private final PushNotificationCallback pushNotificationCallback = new PushNotificationCallback() {
        @Override
        public void onCallPushNotificationReceived() {
            generateCallNotification();
        }

        @Override
        public void onChatPushNotificationReceived(PushNotificationChatModel pushNotificationChatModel) {
            generateChatNotification(pushNotificationChatModel);
        }
    };

    /**
     * Both receivers are built when the service object is constructed, so onCreate can register
     * them and onDestroy can unregister the same instances.
     */
    PushNotificationBroadcastReceiver pushNotificationBroadcastReceiver =
            new PushNotificationBroadcastReceiver(pushNotificationCallback);

    private final NetworkStateReceiver connectionListener = new NetworkStateReceiver(networkStateCallback);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(tag, "onCreate");

        final IntentFilter connectionFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionListener, connectionFilter);

        IntentFilter filter = new IntentFilter("io.summa.coligo.softphone.push_notification_intent");
        // On Android 13 and later the receiver is registered as not exported, so it only receives
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushNotificationBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushNotificationBroadcastReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(tag, "onStartCommand");
        // Nothing in the intent is read; starting the service only needs to keep it alive.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag, "onDestroy");
        // Unregistering pairs with the registration in onCreate, so both receivers are released
        // when the service ends.
        unregisterReceiver(connectionListener);
        unregisterReceiver(pushNotificationBroadcastReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a bound client call getService and use this service instance directly.
     */
    public class AppServiceBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    private void generateChatNotification(PushNotificationChatModel pushNotificationChatModel) {
        final NotificationHelper notificationHelper = App.obtainNotificationHelper(getApplicationContext());
        notificationHelper.postChatNotification(pushNotificationChatModel);
    }

    private void generateCallNotification() {
        final NotificationHelper notificationHelper = App.obtainNotificationHelper(getApplicationContext());
        notificationHelper.postCallNotification();
    }

    /**
     * Removing the app from recents cancels its chat notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        removeAllChatNotifications();
    }

    private void removeAllChatNotifications() {
        final NotificationHelper notificationHelper = App.obtainNotificationHelper(getApplicationContext());
        // 1 is the chat notification id
        notificationHelper.cancel(1);
    }
}
