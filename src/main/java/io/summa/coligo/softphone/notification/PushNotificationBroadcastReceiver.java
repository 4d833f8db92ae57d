/*
 * Dispatches push-notification broadcasts to a PushNotificationCallback, choosing the handler by
 * the service string extra. A call push calls back with no payload. A chat push also passes the
 * PushNotificationChatModel carried as a parcelable extra. The service values compared are the
 * CALL and CHAT constants of PushNotificationHelper.
 */
package io.summa.coligo.softphone.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushNotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String PUSH_NOTIFICATION_INTENT = "io.summa.coligo.softphone.push_notification_intent";
    public static final String PUSH_NOTIFICATION_SERVICE = "io.summa.coligo.softphone.push_notification_service";
    public static final String PUSH_NOTIFICATION_EXTRA = "io.summa.coligo.softphone.push_notification_extra";

    private final PushNotificationCallback callback;

    public PushNotificationBroadcastReceiver(PushNotificationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing or unrecognised service extra matches neither branch, so the broadcast is
        // ignored; a null callback likewise turns every broadcast into a no-op.
        String service = intent.getStringExtra(PUSH_NOTIFICATION_SERVICE);
        if (service != null && service.equals(PushNotificationHelper.CALL)) {
            if (callback != null) {
                callback.onCallPushNotificationReceived();
            }
        } else if (service != null && service.equals(PushNotificationHelper.CHAT)) {
            PushNotificationChatModel messageModel = intent.getParcelableExtra(PUSH_NOTIFICATION_EXTRA);
            if (callback != null) {
                callback.onChatPushNotificationReceived(messageModel);
            }
        }
    }
}
