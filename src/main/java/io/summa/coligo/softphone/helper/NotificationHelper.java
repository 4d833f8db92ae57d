/*
 * Builds, posts and removes the app's status-bar notifications for calls and chat messages. The
 * constructor registers the notification channels on Android 8 and later, so builders created
 * afterwards can name those channel ids. getCallNotification returns a builder that the caller
 * posts, while postChatNotification and postCallNotification post directly through notify. Call
 * notification actions are PendingIntents that either open an activity or broadcast to
 * NotificationReceiver with the call id as an extra. One NotificationManager is fetched lazily and
 * reused by every method that posts or cancels.
 */
package io.summa.coligo.softphone.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.IncomingCallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.notification.PushNotificationChatModel;

import java.util.UUID;

/**
 * Extends ContextWrapper so getString, getResources and the PendingIntent factories work directly
 * on the context passed to the constructor.
 */
public class NotificationHelper extends ContextWrapper {

    public static final String TAG = "NotificationHelper";

    /**
     * Extra keys read by the activities opened from notifications; postChatNotification puts a
     * meeting invite URL under MISSED_CALL_NOTIF_INTENT.
     */
    public static final String CHAT_GROUP_NOTIF_INTENT = "chat_notification_group_intent";
    public static final String CALL_GROUP_NOTIF_INTENT = "call_notification_group_intent";
    public static final String MISSED_CALL_NOTIF_INTENT = "missed_call_notification_group_intent";
    public static final String MEETING_NOTIF_INTENT = "missed_call_notification_group_intent";

    /**
     * Ids passed to getSmallIcon to pick an icon; CALL_ID is also the notification id used by
     * postCallNotification.
     */
    public static final int CHAT_ID = 1;
    public static final int MISSED_CALL_ID = 2;
    public static final int CALL_ID = 10;

    /**
     * Request code shared by the call content intent and the chat summary intent; they target
     * different activities, so their PendingIntents stay separate.
     */
    public static final int NOTIFICATION_REQ_CODE = 2;

    /**
     * Notification id of the chat group summary; cancel uses it to find a summary that is left on
     * its own.
     */
    public static final int SINGLE_CHAT_NOTIFICATION = 1;

    private static final String CHAT_CHANNEL = "chat";
    private static final String CALL_CHANNEL = "call";
    private static final String INCOMING_CALL_CHANNEL = "incoming_call";
    private static final String INCOMING_BACKGROUND_CALL_CHANNEL =
            "incoming_background_call_channel";
    private static final String OUTGOING_CALL_CHANNEL = "outgoing_call";

    private static final String CHAT_NOTIFICATIONS_GROUP = "chat_notifications_group";
    private static final String CALL_NOTIFICATIONS_GROUP = "call_notifications_group";

    private static final int SHIFT_RIGHT_ID_VALUE = 32;

    private NotificationManager mNotificationManager;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     *
     * @param base application context
     */
    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from Android 8; on older versions NotificationCompat ignores the
        // channel id and the builder's setPriority decides how prominent a notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel incomingCallChannel = new NotificationChannel(INCOMING_CALL_CHANNEL,
                    getString(R.string.notification_channel_call),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Every channel here is silent and does not vibrate; createNotificationChannel on an
            // id that already exists keeps the user's importance and sound settings, so changing
            // these values only takes effect where the channel did not exist yet.
            incomingCallChannel.setSound(null, null);
            incomingCallChannel.enableVibration(false);
            incomingCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(incomingCallChannel);

            // The high-importance background channel is registered only on Android 10 and later,
            // which matches the version check in getCallNotification that selects it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                NotificationChannel videoCallChannel = new NotificationChannel(INCOMING_BACKGROUND_CALL_CHANNEL,
                        getString(R.string.notification_channel_call),
                        NotificationManager.IMPORTANCE_HIGH);
                videoCallChannel.setSound(null, null);
                videoCallChannel.enableVibration(false);
                videoCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getManager().createNotificationChannel(videoCallChannel);
            }

            NotificationChannel callChannel = new NotificationChannel(OUTGOING_CALL_CHANNEL,
                    getString(R.string.notification_channel_call),
                    NotificationManager.IMPORTANCE_DEFAULT);
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            callChannel.setSound(null, null);
            callChannel.enableVibration(false);
            getManager().createNotificationChannel(callChannel);

            // Chat uses high importance so messages can appear as heads-up notifications while
            // still making no sound.
            NotificationChannel chatChannel = new NotificationChannel(CHAT_CHANNEL,
                    getString(R.string.notification_channel_chat),
                    NotificationManager.IMPORTANCE_HIGH);
            chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chatChannel.setSound(null, null);
            chatChannel.enableVibration(false);
            getManager().createNotificationChannel(chatChannel);

            // The "call" channel is the one postCallNotification posts to.
            NotificationChannel miscChannel = new NotificationChannel(CALL_CHANNEL,
                    getString(R.string.notification_channel_call_ui),
                    NotificationManager.IMPORTANCE_HIGH);
            miscChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            miscChannel.setSound(null, null);
            miscChannel.enableVibration(false);
            getManager().createNotificationChannel(miscChannel);
        }
    }

    /**
     * Get notification for current incoming or outgoing Call.
     * A ringing incoming call gets answer and reject actions, an established call a hang up
     * action.
     *
     * @param call             current call.
     * @param isVideoCallAudio if false, the background call channel is used on Android 10 and
     *                         later
     * @return {@link NotificationCompat.Builder} on desired state, or null if call is null
     */
    public NotificationCompat.Builder getCallNotification(Call call,
                                                          boolean isVideoCallAudio) {
        String callNotifTitle = "";
        NotificationCompat.Builder notificationBuilder;
        // Returns before anything is built, so callers must handle a null result.
        if (call == null) {
            return null;
        }

        // Title
        if (call.isActive()) {
            callNotifTitle = getString(R.string.notification_active_call);
        }
        else {
            // A call that is not active gets the incoming or the outgoing title according to its
            // direction; an active call shows the active title in both directions.
            callNotifTitle = getString(R.string.notification_incoming_call);
            final String outgoingCallNotifTitle = getString(R.string.notification_outgoing_call);
            callNotifTitle = (Call.CallDirection.INCOMING == call.getCallDirection()
                    ? callNotifTitle : outgoingCallNotifTitle);
        }

        // Content
        String callNotifContent = UriHelper.parseNumberFromUri(call.getRemote().getSipUri());

        // Channel
        if (isVideoCallAudio || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Example: with isVideoCallAudio true, or on Android 9 or older, an incoming call uses
            // incoming_call and an outgoing call uses outgoing_call, both at default importance;
            // on Android 10 or later with isVideoCallAudio false, either direction uses the
            // high-importance background channel.
            boolean isBaseOnIncomingCall = (Call.CallDirection.INCOMING == call.getCallDirection());
            String baseChannel = (isBaseOnIncomingCall ? INCOMING_CALL_CHANNEL :
                    OUTGOING_CALL_CHANNEL);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    baseChannel);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    INCOMING_BACKGROUND_CALL_CHANNEL);
        }

        // Open intent
        Intent notificationIntent = null;
        // Only an incoming call that is still ringing opens IncomingCallActivity with its call id
        // and gets an Answer action; every other case opens CallActivity with no extras.
        if (Call.CallDirection.INCOMING == call.getCallDirection()
                && CallState.RINGING == call.getCallState()) {
            notificationIntent = new Intent(this, IncomingCallActivity.class);
            notificationIntent.putExtra(IncomingCallActivity.CALL_ID, call.getCallId());
            notificationBuilder.addAction(generateAnswerAction(call.getCallId()));
        }
        else {
            notificationIntent = new Intent(this, CallActivity.class);
        }
        // NEW_TASK lets the activity start from the notification, which is outside any task of the
        // app.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Action
        if (CallState.ESTABLISHED == call.getCallState()) {
            // Set hangup intent on action
            notificationBuilder.addAction(generateHangUpAction(call.getCallId()));
        }
        else if (Call.CallDirection.INCOMING == call.getCallDirection()) {
            // An incoming call that is not yet established gets Reject, so a ringing incoming call
            // shows Answer and Reject; an established call, or an outgoing call not yet
            // established, gets Hang up.
            notificationBuilder.addAction(generateRejectAction(call.getCallId()));
        }
        else {
            notificationBuilder.addAction(generateHangUpAction(call.getCallId()));
        }

        //PendingIntent
        PendingIntent pendingContentIntent =
                PendingIntent.getActivity(this, NOTIFICATION_REQ_CODE, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        //Full screen
        Intent fullScreenIntent = new Intent(this, IncomingCallActivity.class);
        // The full-screen intent is attached in every call state and always points at
        // IncomingCallActivity; request code 0 with FLAG_UPDATE_CURRENT means the call id from the
        // latest build replaces the one from earlier builds.
        fullScreenIntent.putExtra(IncomingCallActivity.CALL_ID, call.getCallId());
        PendingIntent pendingFullscreenIntent = PendingIntent
                .getActivity(this, 0,
                        fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        notificationBuilder.setContentTitle(callNotifTitle)
                .setContentIntent(pendingContentIntent)
                .setContentText(callNotifContent)
                .setSmallIcon(getSmallIcon(CALL_ID))
                .setColor(getResources().getColor(R.color.light_teal, null))
                .setDefaults(0)
                .setVibrate(new long[] { 0L })
                .setOngoing(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(CALL_CHANNEL)
                .setFullScreenIntent(pendingFullscreenIntent, true)
                .setAutoCancel(false);

        // Return desired notification
        return notificationBuilder;
    }

    /**
     * Posts one notification per meeting id and then a group summary, both in the chat group on
     * the chat channel; null input posts nothing.
     */
    public void postChatNotification(PushNotificationChatModel pushNotificationChatModel) {
        if (pushNotificationChatModel == null) {
            return;
        }

        String title = pushNotificationChatModel.getTitle();
        String message = pushNotificationChatModel.getMessageText();
        String notificationGroup = CHAT_NOTIFICATIONS_GROUP;

        // A null or empty meeting id, or one that is not a UUID string, leaves the id at 0, so all
        // such chats replace each other's notification and share one PendingIntent.
        int notificationId = 0;
        try {
            notificationId =
                    generateNotificationIdFromMeetingId(pushNotificationChatModel.getMeetingId());
        } catch (IllegalArgumentException ie) {
            Log.e(TAG, ie.getMessage(), ie);
        }

        // intent to open chat or meeting after click
        Intent chatIntent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        // A meeting invite URL is passed to MainActivity under MISSED_CALL_NOTIF_INTENT; any other
        // message passes its meeting id under "chat_id".
        if (MeetingsHelper.isMeetingInvite(pushNotificationChatModel.getMeetingUrl())) {
            bundle.putString(MISSED_CALL_NOTIF_INTENT, pushNotificationChatModel.getMeetingUrl());
        } else {
            bundle.putString("chat_id", pushNotificationChatModel.getMeetingId());
        }
        chatIntent.putExtras(bundle);

        // intent to open chat after click
        PendingIntent pendingContentChatIntent = PendingIntent.getActivity(this,
                notificationId, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification id also serves as the PendingIntent request code, so each meeting keeps
        // its own click target, and FLAG_UPDATE_CURRENT refreshes the extras when the same meeting
        // sends another message.
        NotificationCompat.Builder builderChatSmall;
        builderChatSmall = new NotificationCompat.Builder(getApplicationContext(), CHAT_CHANNEL);
        builderChatSmall.setContentTitle(title)
                .setContentIntent(pendingContentChatIntent)
                .setContentText(message)
                .setSmallIcon(getSmallIcon(CHAT_ID))
                .setDefaults(0)
                .setVibrate(new long[] { 0L })
                .setOngoing(false)
                .setSound(null)
                .setAutoCancel(true);
        builderChatSmall.setColor(getResources().getColor(R.color.light_teal, null))
                .setGroup(notificationGroup);
        // Posted under the id derived from the meeting, so a new message in the same meeting
        // replaces the previous notification instead of adding another one.
        notify(notificationId, builderChatSmall);

        // group notification
        Intent chatGroupIntent = new Intent(this, MainActivity.class);
        // Unlike the single chat intents, the summary intent carries CHAT_GROUP_NOTIF_INTENT with
        // an empty value and no chat id or meeting URL.
        chatGroupIntent.putExtra(CHAT_GROUP_NOTIF_INTENT, "");
        PendingIntent pendingContentGroupIntent = PendingIntent.getActivity(this,
                NOTIFICATION_REQ_CODE, chatGroupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builderChatSmallGroup = new NotificationCompat.Builder(
                getApplicationContext(), CHAT_CHANNEL);
        builderChatSmallGroup.setSmallIcon(getSmallIcon(CHAT_ID))
                .setGroup(notificationGroup)
                .setGroupSummary(true)
                .setColor(getResources().getColor(R.color.light_teal, null))
                .setDefaults(0)
                .setVibrate(new long[] { 0L })
                .setOngoing(false)
                .setSound(null)
                .setContentIntent(pendingContentGroupIntent)
                .setAutoCancel(true);
        // The summary is posted again under the fixed id 1 after every message; cancel removes it
        // once it is the only notification left.
        notify(SINGLE_CHAT_NOTIFICATION, builderChatSmallGroup);
    }

    /**
     * Posts a fixed-text notification on the "call" channel under CALL_ID; it sets no content
     * intent or action buttons.
     */
    public void postCallNotification() {
        final Context context = getApplicationContext();
        String title = "Call received";
        String message = "Call received";
        String notificationGroup = CALL_NOTIFICATIONS_GROUP;

        NotificationCompat.Builder builderCallSmall = new NotificationCompat.Builder(context,
                CALL_CHANNEL)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getSmallIcon(CALL_ID))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.light_teal, null))
                .setGroup(notificationGroup);

        notify(CALL_ID, builderCallSmall);
    }

    /**
     * A fresh Notification is built from the builder on each call; posting again with the same id
     * replaces the notification already shown.
     */
    public void notify(int notificationId, NotificationCompat.Builder builder) {
        getManager().notify(notificationId, builder.build());
    }

    /**
     * After cancelling, if exactly one of the app's notifications is left and it is the chat
     * summary, the summary is cancelled too. Example: chats with ids 5 and 1 are active, and
     * cancel(5) leaves only id 1, which is then removed.
     */
    public void cancel(int notificationId) {
        Log.v(TAG, "Cancelling notification with ID: " + notificationId);
        getManager().cancel(notificationId);

        if (getManager().getActiveNotifications().length == 1) {
            for (StatusBarNotification statusBarNotification : getManager()
                    .getActiveNotifications()) {
                if (statusBarNotification.getId() == SINGLE_CHAT_NOTIFICATION) {
                    getManager().cancel(SINGLE_CHAT_NOTIFICATION);
                }
            }
        }
    }

    /**
     * Removes all of the app's notifications, including an ongoing call notification.
     */
    public void cancelAll() {
        getManager().cancelAll();
    }

    /**
     * Answer opens CallActivity directly with direction and call id extras instead of broadcasting
     * to NotificationReceiver; request code 0 with FLAG_UPDATE_CURRENT keeps only the latest call
     * id across builds.
     */
    private NotificationCompat.Action generateAnswerAction(String callId) {
        Intent answerIntent = new Intent(this, CallActivity.class);
        answerIntent.putExtra("direction", "incoming");
        answerIntent.putExtra("callId", callId);

        PendingIntent answerPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_call_24dp,
                getString(R.string.notification_action_answer), answerPendingIntent);
    }

    /**
     * Reject and hang-up both broadcast to NotificationReceiver with request code 0; their
     * different actions keep the two PendingIntents apart, while FLAG_UPDATE_CURRENT overwrites
     * the call id of an earlier PendingIntent that has the same action.
     */
    private NotificationCompat.Action generateRejectAction(String callId) {
        Intent rejectIntent = new Intent(this, NotificationReceiver.class);
        rejectIntent.setAction(NotificationReceiver.NOTIFICATION_CALL_REJECT_CALL);
        rejectIntent.putExtra(NotificationReceiver.CALL_ID, callId);

        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_clear_black_24dp,
                getString(R.string.notification_action_reject),
                rejectPendingIntent);
    }

    /**
     * Broadcasts the end-call action, which NotificationReceiver turns into endCall on the call it
     * finds by id.
     */
    private NotificationCompat.Action generateHangUpAction(String callId) {
        Intent hangupIntent = new Intent(this, NotificationReceiver.class);
        hangupIntent.setAction(NotificationReceiver.NOTIFICATION_CALL_END_CALL);
        hangupIntent.putExtra(NotificationReceiver.CALL_ID, callId);

        PendingIntent hangupPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp,
                getString(R.string.notification_action_hangup),
                hangupPendingIntent);
    }

    /**
     * Fetched on first use and cached; the constructor's channel registration is usually the first
     * use.
     */
    private NotificationManager getManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Derives an int notification id from the most significant bits of a meeting UUID string; null
     * or empty input gives 0, and a string that UUID.fromString cannot parse throws
     * IllegalArgumentException, which postChatNotification catches.
     */
    public int generateNotificationIdFromMeetingId(
            String meetingId) throws IllegalArgumentException {
        int notificationId;
        if (meetingId == null || TextUtils.isEmpty(meetingId)) {
            notificationId = 0;
        } else {
            notificationId = (int) UUID.fromString(meetingId).getMostSignificantBits() >> SHIFT_RIGHT_ID_VALUE;
        }
        return notificationId;
    }

    /**
     * Any id other than CHAT_ID, including an unknown one, gets the call icon.
     */
    @DrawableRes
    private int getSmallIcon(int id) {
        switch (id) {
            case CALL_ID:
                return R.drawable.ic_call_24dp;
            case CHAT_ID:
                return R.drawable.ic_message_24dp;
            default:
                return R.drawable.ic_call_24dp;
        }
    }
}
