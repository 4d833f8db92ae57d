/*
 * Handles incoming push messages by bringing up the app's services and then acting on each
 * message's service type. Every message is handled on a single-thread executor, so messages are
 * processed one at a time in arrival order: InitializationService.run, then base class handling,
 * then handleMessages. A chat push gets a title from the cached or fetched chat room list and
 * roster and is rebroadcast to the app. A call push records its call id with the time of handling
 * in shared preferences. Name resolution reports through ResolveNameCallback, either synchronously
 * or later from a provider callback.
 */
package io.summa.coligo.softphone;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import io.summa.coligo.grid.chatroom.ChatMember;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.notification.GridNotificationService;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.softphone.notification.PushNotificationChatModel;
import io.summa.coligo.softphone.notification.PushNotificationHelper;
import io.summa.coligo.softphone.util.BuildConfigAppExtensions;

import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class GridPushNotificationService extends GridNotificationService {
    public final String TAG = GridPushNotificationService.class.getSimpleName();
    /**
     * One worker thread, so the handling of two messages never overlaps within this service
     * instance.
     */
    private final ExecutorService executor = TaskExecutor.getNewInstance(1);

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // The catch only covers exceptions thrown by execute itself, such as the executor refusing
        // the task; exceptions thrown inside the task are not caught here.
        try {
            executor.execute(() -> {
                Log.d(TAG, "onMessageReceived() called with: remoteMessage -> " + remoteMessage);
                Log.w(TAG,"We are about to wake up the device");
                // run only hands the startup work to its own executor and returns, so
                // initialization may still be in progress while the message is handled below.
                InitializationService.run(getApplicationContext());
                super.onMessageReceived(remoteMessage);
                handleMessages(remoteMessage);
            });
        } catch (final NullPointerException | RejectedExecutionException e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public final void onNewToken(final String token) {
        super.onNewToken(token);
        Log.i(TAG, "New token received: " + token);
    }

    /**
     * Handle push messages depending on their service type
     */
    private void handleMessages(final RemoteMessage message) {
        // Types other than "chat" and "call" are ignored. The result is dereferenced directly, so
        // the helper must return a non-null type.
        final String serviceType = PushNotificationHelper.getServiceTypeFromPush(message);

        if (serviceType.equals("chat")) {
            final PushNotificationChatModel chatMessage = PushNotificationHelper.getChatMessageFromPush(thisContext(), message);
            final ChatRoomList data = ChatRoomProvider.INSTANCE.get();
            // A missing or empty cached list starts an asynchronous fetch. If that fetch fails, no
            // broadcast is sent for this message, and only release builds report the error.
            if (data == null || data.getChatRooms().size() == 0) {
                ChatRoomProvider.INSTANCE.obtain(new DataProviderObtainingCallback<ChatRoomList>() {
                    @Override
                    public void onSuccess(ChatRoomList data) {
                        resolveChatName(chatMessage, data);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (BuildConfigAppExtensions.isRelease() ) {
                            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("error obtaining chats - " + errorMessage));
                        }
                    }
                });
            } else {
                resolveChatName(chatMessage, data);
            }
        }

        if (serviceType.equals("call")) {
            final String callId = PushNotificationHelper.getCallIdFromPush(message);
            // The timestamp is this device's clock when the message is handled, not a value taken
            // from the push.
            final long timestamp = System.currentTimeMillis();
            SharedPreferencesManagerImpl preferencesManager = new SharedPreferencesManagerImpl(getApplicationContext());
            preferencesManager.addCallFromPushPreference(callId, timestamp);
        }
    }

    /**
     * Chat can be a direct chat or a group chat.
     * The chat name is resolved based on that.
     */
    public void resolvedChatNameForAppropriateType(final ChatRoom chatRoom, final ResolveNameCallback resolveNameCallback) {
        // Every path in both resolvers calls the callback exactly once, provided each provider
        // callback fires once; it may do so after this method has returned.
        if (chatRoom.isDirectChat()) {
            resolveDirectChatName(chatRoom, resolveNameCallback);
        } else {
            resolveGroupChatName(chatRoom, resolveNameCallback);
        }
    }

    /**
     * Resolve chat name from the given chat room list.
     */
    private void resolveChatName(final PushNotificationChatModel chatMessage,
                                 final ChatRoomList data) {
        // Only the first room whose chat id equals the push's meeting id is used, and
        // Objects.equals also matches when both ids are null. With no match, the generic new-chat
        // string becomes the title.
        boolean matched = false;
        for (final ChatRoom chatRoom : data.getChatRooms()) {
            if (chatRoom != null && Objects.equals(chatMessage.getMeetingId(), chatRoom.getChatId())) {
                matched = true;
                resolvedChatNameForAppropriateType(chatRoom, (callbackChatRoomName) -> setMessageTitleAndSendBroadcast(chatMessage, callbackChatRoomName));
                break;
            }
        }
        if (!matched) {
            setMessageTitleAndSendBroadcast(chatMessage, getString(R.string.chat_notification_new));
        }
    }

    /**
     * Resolve direct chat name from the roster
     */
    private void resolveDirectChatName(final ChatRoom chatRoom, final ResolveNameCallback callback) {
        // If reading members throws, the list stays empty and takes the "Empty chat" branch.
        // Exactly one member from getMembers(true) is required; zero or two members both give
        // "Empty chat".
        final List<ChatMember> members = new LinkedList<>();
        try {
            members.addAll(chatRoom.getMembers(true));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (members.size() != 1) {
            callback.chatNameResolved("Empty chat");
            return;
        }
        final String userId = members.get(0).getId();
        Roster roster = RosterProvider.INSTANCE.get();
        // A missing or empty cached roster starts a fetch. The cached and fetched paths match on
        // the same ID field and fall back to the same "no member found" string.
        if (roster == null || roster.getUsers().isEmpty()) {
            RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                @Override
                public void onSuccess(Roster data) {
                    for(final RosterUser rosterUser:data.getUsers()) {
                        if (userId.equals(rosterUser.getFieldValue(RosterUser.ID))) {
                            callback.chatNameResolved(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
                            return;
                        }
                    }
                    callback.chatNameResolved("Direct chat - no member found");
                }

                @Override
                public void onError(String errorMessage) {
                    callback.chatNameResolved("Direct chat - no roster found");
                }
            });
        } else {
            boolean matched = false;
            for(final RosterUser rosterUser:roster.getUsers()) {
                if (userId.equals(rosterUser.getFieldValue(RosterUser.ID))) {
                    matched = true;
                    callback.chatNameResolved(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
                    break;
                }
            }
            if (!matched) {
                callback.chatNameResolved("Direct chat - no member found");
            }
        }
    }

    /**
     * Resolve group chat name from its name or its members
     */
    private void resolveGroupChatName(final ChatRoom chatRoom, final ResolveNameCallback resolveNameCallback) {
        // A group with its own name keeps it; only unnamed groups are named from their members.
        // Unlike the direct-chat path, an empty but non-null cached roster is used here rather
        // than fetched again.
        if (TextUtils.isEmpty(chatRoom.getChatName())) {
            final Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                    @Override
                    public void onSuccess(Roster data) {
                        resolveNameCallback.chatNameResolved(chatRoom.constructNameFromMembers(data));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        resolveNameCallback.chatNameResolved("Group chat - no members found");
                    }
                });
            } else {
                resolveNameCallback.chatNameResolved(chatRoom.constructNameFromMembers(roster));
            }
        } else {
            resolveNameCallback.chatNameResolved(chatRoom.getChatName());
        }
    }

    /**
     * Set title for received message and send broadcast update
     */
    private void setMessageTitleAndSendBroadcast(PushNotificationChatModel chatMessage, final String callbackChatRoomName) {
        // The title is set before the model goes into the intent, so receivers see the resolved
        // name. The intent names no component or package, so it reaches receivers by action alone.
        chatMessage.setTitle(callbackChatRoomName);
        Intent chatIntent = new Intent("io.summa.coligo.softphone.push_notification_intent");
        chatIntent.putExtra("io.summa.coligo.softphone.push_notification_service", "chat");
        chatIntent.putExtra("io.summa.coligo.softphone.push_notification_extra", chatMessage);
        sendBroadcast(chatIntent);
    }

    /**
     * Returns the service itself as the Context used by handleMessages.
     */
    private Context thisContext() {
        return this;
    }

    /**
     * Receives the resolved display name; the only implementation here is the lambda in
     * resolveChatName.
     */
    interface ResolveNameCallback {
        void chatNameResolved(final String name);
    }
}
