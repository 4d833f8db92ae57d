/*
 * Manages chat rooms over a grid chat-management channel. User actions such as create, update,
 * delete, role change and member changes are pushed as named requests, and each reply is reported
 * to public subscribers, then to internal subscribers, then to the optional per-call callback.
 * Server messages arrive through the two callbacks returned by getListenerMap and are handled one
 * at a time on a single background thread: a full list replaces the rooms stored in
 * ChatRoomProvider, and a diff adds, removes or updates single rooms. A join reply carries the
 * user id, which is saved into the active AuthModel.
 */
package io.summa.coligo.grid;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.auth.AuthModelProviderCallback;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.channel.impl.chat.ChatManagementJoinParams;
import io.summa.coligo.grid.channel.impl.chat.ChatManagementJoinParamsMapper;
import io.summa.coligo.grid.chat.client.ChatMessageProvider;
import io.summa.coligo.grid.chatroom.AddChatMemberCallback;
import io.summa.coligo.grid.chatroom.AddChatMembersCallback;
import io.summa.coligo.grid.chatroom.CHAT_TYPE;
import io.summa.coligo.grid.chatroom.ChatListener;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomChangeRoleCallback;
import io.summa.coligo.grid.chatroom.ChatRoomDeleteCallback;
import io.summa.coligo.grid.chatroom.ChatRoomLeaveCallback;
import io.summa.coligo.grid.chatroom.ChatRoomMapper;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.ChatRoomUpdateCallback;
import io.summa.coligo.grid.chatroom.CreateRoomChatCallback;
import io.summa.coligo.grid.chatroom.DiffChatRoomOperation;
import io.summa.coligo.grid.chatroom.GetChatRoomsCallback;
import io.summa.coligo.grid.chatroom.IChatManager;
import io.summa.coligo.grid.chatroom.RemoveChatMemberCallback;
import io.summa.coligo.grid.chatroom.client.ChatRoomDataClient;
import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.chatroom.client.ChatRoomListDefault;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.ChatDiffAddDeserializer;
import io.summa.coligo.grid.mapper.ChatMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves both as the IChatManager entry point and as the ChannelStackListener for its channel, so
 * onJoin and onError arrive here directly; GridConnectedManager supplies the subscriber lists that
 * are typed to ChatListener and ChatEvent.
 */
public class ChatManager extends GridConnectedManager<ChatListener, ChatManager.ChatEvent> implements IChatManager, ChannelStackListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Event names the server uses for incremental and full chat-room messages; getListenerMap keys
     * its callbacks by them.
     */
    private static final String ON_CHAT_DIFF = "meeting_diff";
    private static final String ON_CHAT_LIST = "meeting_list";

    /**
     * One worker thread runs every list, diff, register and unregister task in the order it was
     * submitted. A diff therefore never runs at the same time as a full list replacement, and this
     * class never interleaves its provider calls. Network callbacks return as soon as their task
     * is queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private IMessageCallback mChatListListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mChatListListener() called with: envelope = [" + envelope + "]");
            // Parsing and storing move off the callback's thread; the envelope is captured as
            // final so the queued task reads the same message later.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Makes up to three attempts, with a 300 ms pause after each failed one, the
                    // last included. Example: if the first two attempts fail and the third
                    // succeeds, the task spends 600 ms asleep. If all three fail, it sleeps 900 ms
                    // and then gives up, since chatListEvent has already reported each failure.
                    for (int i = 0; i < 3; i++) {
                        if (!chatListEvent(envelope)) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "mChatListListener retry wait unable to execute.", e);
                                // Restores the interrupt flag instead of swallowing it. While the
                                // flag is set, every later Thread.sleep throws at once, so the
                                // remaining attempts run back to back with no wait.
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Each diff is applied once, with no retry, on the same worker thread, so it follows any
     * earlier queued list in order of arrival.
     */
    private IMessageCallback mChatDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mChatDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    chatDiffEvent(envelope);
                }
            });
        }
    };

    /**
     * Channel errors are only logged; no ChatEvent is raised and no pending callback is told.
     */
    @Override
    public void onError(GridError gridError) {
        Log.e(TAG, "channel on error: " + gridError.getErrorMessage());
    }

    /**
     * Runs on the caller's thread, not on the executor.
     */
    @Override
    public void onJoin(Envelope envelope) {
        onJoinEvent(envelope);
    }

    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {
        super.registerGridController(grid);
    }

    /**
     * Builds a new map on each call, keyed by the two server event names, so a caller can
     * subscribe the callbacks to the channel; changing the map does not touch the fields.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listeners = new HashMap<>();
        listeners.put(ON_CHAT_LIST, mChatListListener);
        listeners.put(ON_CHAT_DIFF, mChatDiffListener);
        return listeners;
    }

    @Override
    public void createChat(final CHAT_TYPE chatType, final CreateRoomChatCallback callback) {
        // Passes a null user id on, which the next overload wraps into a one-element list holding
        // null for the mapper.
        createChat(chatType, null, callback);
    }

    @Override
    public void createChat(final CHAT_TYPE chatType, String userID, final CreateRoomChatCallback callback) {
        // Collections.singletonList gives an immutable one-element list, so a one-to-one chat
        // takes the same create path as a group chat with a null name.
        createGroupChat(chatType, Collections.singletonList(userID), null, callback);
    }

    @Override
    public void createGroupChat(final CHAT_TYPE chatType, List<String> userIDs, final String name, final CreateRoomChatCallback callback) {
        // The same ChatMapper builds the request body and later reads the reply, so onSuccess can
        // pull the new chat id out with mapChatCreateResponse.
        final ChatMapper mapper = new ChatMapper();
        final JsonNode joinParams = mapper.mapChatCreate(chatType, userIDs, name);
        // Only this request uses EnvelopeCallback, because its reply payload carries the created
        // chat id; the other requests only need success or failure.
        grid.getChatManagementChannelInternal().push("create_meeting", joinParams, new EnvelopeCallback() {

            @Override
            public void onSuccess(final Envelope envelope) {
                final String chatId = mapper.mapChatCreateResponse(envelope.getPayload());
                // Every listener receives the id in extras[0], which notifyObservers casts to
                // String for onChatCreate.
                notifyObservers(ChatEvent.CHAT_CREATE, chatId);
                notifyInternalObservers(ChatEvent.CHAT_CREATE, chatId);
                if (callback != null) {
                    callback.onChatCreate(chatId);
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                // The error manager turns the raw channel error into one GridError object, and
                // public observers, internal observers and the callback all receive that same
                // object.
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_CREATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_CREATE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatCreatedError(gridError);
                }
            }

        });
    }

    @Override
    public void updateChat(final String chatId, final Map<String, String> properties, final ChatRoomUpdateCallback callback) {
        // updateChat, updateChatName and updateChatFavorite differ only in how ChatMapper builds
        // the body. All three push "update_meeting" and report CHAT_UPDATE or CHAT_UPDATE_ERROR,
        // so a listener cannot tell which property changed.
        final ChatMapper mapper = new ChatMapper();
        final JsonNode joinParams = mapper.mapChatUpdate(chatId, properties);
        grid.getChatManagementChannelInternal().push("update_meeting", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                // CHAT_UPDATE carries no extras; the listener only learns that some update
                // succeeded.
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);
                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }

        });
    }

    @Override
    public void updateChatName(final String chatId, final String chatName, final ChatRoomUpdateCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // Maps only the chat id and the new name, whereas updateChat accepts an arbitrary property
        // map.
        final JsonNode joinParams = mapper.mapChatNameUpdate(chatId, chatName);
        grid.getChatManagementChannelInternal().push("update_meeting", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);
                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }

        });
    }

    @Override
    public void updateChatFavorite(final String chatId, final boolean favorite, final ChatRoomUpdateCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // Only the favorite flag is mapped; setting and clearing it both go through the same
        // update_meeting request.
        final JsonNode joinParams = mapper.mapChatFavoriteUpdate(chatId, favorite);
        grid.getChatManagementChannelInternal().push("update_meeting", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);
                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }

        });
    }

    @Override
    public void deleteChat(final String chatId, final ChatRoomDeleteCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        final JsonNode joinParams = mapper.mapChatDelete(chatId);
        // A successful delete sends CHAT_DELETE with no extras, so listeners get an empty ChatRoom
        // array here, whereas removeChats passes the rooms it removed.
        grid.getChatManagementChannelInternal().push("delete_meeting", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_DELETE);
                notifyInternalObservers(ChatEvent.CHAT_DELETE);
                if (callback != null) {
                    callback.onChatDelete();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatDeleteError(gridError);
                }
            }

        });
    }

    @Override
    public void leaveChat(final String chatId, final ChatRoomLeaveCallback callback) throws IllegalStateException {
        // Leaving means removing the active user as a member, so an active AuthModel must exist;
        // without one the call throws before anything is sent.
        AuthModel activeUser = AuthModelProvider.INSTANCE.getActiveModel();
        if (activeUser == null) {
            throw new IllegalStateException("no logged user found");
        }
        try {
            // getUserId can throw GeneralSecurityException, which is rethrown as
            // IllegalStateException with the same message. Because removeMember notifies observers
            // itself, listeners see CHAT_REMOVE_MEMBER events for a leave, and only the callback
            // receives onChatLeave or onChatLeaveError.
            removeMember(chatId, activeUser.getUserId(), new RemoveChatMemberCallback() {
                @Override
                public void onChatMemberRemoved() {
                    Log.d(TAG, "onChatMemberRemoved: ");
                    if (callback != null) {
                        callback.onChatLeave();
                    }
                }

                @Override
                public void onChatMemberRemovedError(GridError gridError) {
                    Log.e(TAG, "onChatMemberRemovedError: " + gridError);
                    if (callback != null) {
                        callback.onChatLeaveError(gridError);
                    }
                }
            });
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void setRole(final String chatId, final String memberId, final String newRole, final ChatRoomChangeRoleCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // The success is reported to observers as CHAT_UPDATE rather than as a member event, while
        // the callback gets onChatMemberRoleChanged.
        final JsonNode joinParams = mapper.mapSetRole(chatId, memberId, newRole);
        grid.getChatManagementChannelInternal().push("set_role", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);
                if (callback != null) {
                    callback.onChatMemberRoleChanged();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                if (callback != null) {
                    callback.onChatMemberRoleChangeError(gridError);
                }
            }

        });
    }

    @Override
    public void addMember(final String chatId, final String userId, final AddChatMemberCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // Adding and removing a single member use the same mapped body; only the event name,
        // "add_member" or "remove_member", tells the server which to do.
        final JsonNode joinParams = mapper.mapAddOrRemoveMember(chatId, userId);
        grid.getChatManagementChannelInternal().push("add_member", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER);
                if (callback != null) {
                    callback.onChatMemberAdded();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                if (callback != null) {
                    callback.onChatMemberAddedError(gridError);
                }
            }

        });
    }

    @Override
    public void addMembers(String chatId, List<String> memberIds, final AddChatMembersCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // The multi-member body from mapAddOrRemoveMultipleMembers is shared with removeMembers.
        // Observers get the same CHAT_ADD_MEMBER events as for a single member, and only the
        // callback method differs.
        final JsonNode joinParams = mapper.mapAddOrRemoveMultipleMembers(chatId, memberIds);
        grid.getChatManagementChannelInternal().push("add_members", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER);
                if (callback != null) {
                    callback.onChatMembersAdded();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                if (callback != null) {
                    callback.onChatMembersAddedError(gridError);
                }
            }

        });
    }

    /**
     * leaveChat also calls this with the active user's id, so changing its events or callback
     * order changes what a leave reports.
     */
    @Override
    public void removeMember(final String chatId, final String userId, final RemoveChatMemberCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        final JsonNode joinParams = mapper.mapAddOrRemoveMember(chatId, userId);
        grid.getChatManagementChannelInternal().push("remove_member", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                if (callback != null) {
                    callback.onChatMemberRemoved();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                if (callback != null) {
                    callback.onChatMemberRemovedError(gridError);
                }
            }

        });
    }

    @Override
    public void removeMembers(String chatId, List<String> memberIds, final RemoveChatMemberCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // Reuses RemoveChatMemberCallback, so its callback gets the same onChatMemberRemoved as a
        // single removal.
        final JsonNode joinParams = mapper.mapAddOrRemoveMultipleMembers(chatId, memberIds);
        grid.getChatManagementChannelInternal().push("remove_members", joinParams, new PushCallback() {

            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                if (callback != null) {
                    callback.onChatMemberRemoved();
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                if (callback != null) {
                    callback.onChatMemberRemovedError(gridError);
                }
            }

        });
    }

    @Override
    public void getAllChatRooms(final GetChatRoomsCallback callback) {
        final ChatMapper mapper = new ChatMapper();
        // No reply data is used here: success only calls the callback with true. Both outcomes
        // notify CHAT_HISTORY, and on failure the GridError is passed as an extra.
        final JsonNode getChats = mapper.mapGetChats();
        grid.getChatManagementChannelInternal().push("fetch_all", getChats, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_HISTORY);
                notifyInternalObservers(ChatEvent.CHAT_HISTORY);
                if (callback != null) {
                    callback.onGetChats(true);
                }
            }

            @Override
            public void onError(GridError e) {
                Log.e(TAG, "onError: " + e.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(e);
                notifyObservers(ChatEvent.CHAT_HISTORY, gridError);
                notifyInternalObservers(ChatEvent.CHAT_HISTORY, gridError);
                if (callback != null) {
                    callback.onGetChatsError(gridError);
                }
            }
        });
    }

    @Override
    public void registerClient(final ChatRoomDataClient client) {
        // Queued on the worker thread so it is ordered with list and diff handling. obtain() is
        // called first and its result discarded, so the provider is asked for its list before the
        // client is registered.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatRoomProvider.INSTANCE.obtain();
                ChatRoomProvider.INSTANCE.register(client);
            }
        });
    }

    @Override
    public void unregisterClient(final ChatRoomDataClient client) {
        // Also queued, so a client that is registered and then unregistered in quick succession is
        // handled in that order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatRoomProvider.INSTANCE.unregister(client);
            }
        });
    }

    @Override
    protected void notifyObservers(ChatEvent event, final Object... extras) {
        for (ChatListener listener : mSubscriberList) {
            switch (event) {
                case CHAT_CREATE:
                    listener.onChatCreate((String) extras[0]);
                    break;
                case CHAT_CREATE_ERROR:
                    listener.onChatCreatedError((GridError) extras[0]);
                    break;
                case CHAT_UPDATE:
                    listener.onChatUpdate();
                    break;
                case CHAT_UPDATE_ERROR:
                    listener.onChatUpdateError((GridError) extras[0]);
                    break;
                case CHAT_ADD:
                    // CHAT_ADD and CHAT_DELETE copy every extra into a ChatRoom array whose length
                    // equals the number of extras. Three rooms from insertChats give a
                    // three-element array, and deleteChat's call with no extras gives an empty
                    // one. The array is rebuilt for each listener.
                    ChatRoom[] chatsAdd = new ChatRoom[extras.length];
                    for (int j = 0; j < extras.length; j++) {
                        chatsAdd[j] = (ChatRoom) extras[j];
                    }
                    listener.onChatAdd(chatsAdd);
                    break;
                case CHAT_ADD_ERROR:
                    listener.onChatAddError((GridError) extras[0]);
                    break;
                case CHAT_DELETE:
                    ChatRoom[] chatRoomsDelete = new ChatRoom[extras.length];
                    for (int j = 0; j < extras.length; j++) {
                        chatRoomsDelete[j] = (ChatRoom) extras[j];
                    }
                    listener.onChatDelete(chatRoomsDelete);
                    break;
                case CHAT_DELETE_ERROR:
                    listener.onChatDeleteError((GridError) extras[0]);
                    break;
                case CHAT_ADD_MEMBER:
                    listener.onChatMemberAdded();
                    break;
                case CHAT_ADD_MEMBER_ERROR:
                    listener.onChatMemberAddedError((GridError) extras[0]);
                    break;
                case CHAT_REMOVE_MEMBER:
                    listener.onChatMemberRemoved();
                    break;
                case CHAT_REMOVE_MEMBER_ERROR:
                    listener.onChatMemberRemovedError((GridError) extras[0]);
                    break;
                case CHAT_USER_ID_UPDATED:
                    listener.onChatUserIdUpdated((String) extras[0]);
                    break;
                default:
                    Log.e(TAG, "Event not supported: " + event);
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(ChatEvent event, final Object... extras) {
        for (ChatListener listener : mSubscriberInternalList) {
            switch (event) {
                case CHAT_CREATE:
                    listener.onChatCreate((String) extras[0]);
                    break;
                case CHAT_CREATE_ERROR:
                    listener.onChatCreatedError((GridError) extras[0]);
                    break;
                case CHAT_UPDATE:
                    listener.onChatUpdate();
                    break;
                case CHAT_UPDATE_ERROR:
                    listener.onChatUpdateError((GridError) extras[0]);
                    break;
                case CHAT_ADD:
                    ChatRoom[] chatsAdd = new ChatRoom[extras.length];
                    for (int j = 0; j < extras.length; j++) {
                        chatsAdd[j] = (ChatRoom) extras[j];
                    }
                    listener.onChatAdd(chatsAdd);
                    break;
                case CHAT_ADD_ERROR:
                    listener.onChatAddError((GridError) extras[0]);
                    break;
                case CHAT_DELETE:
                    ChatRoom[] chatRoomsDelete = new ChatRoom[extras.length];
                    for (int j = 0; j < extras.length; j++) {
                        chatRoomsDelete[j] = (ChatRoom) extras[j];
                    }
                    listener.onChatDelete(chatRoomsDelete);
                    break;
                case CHAT_DELETE_ERROR:
                    listener.onChatDeleteError((GridError) extras[0]);
                    break;
                case CHAT_ADD_MEMBER:
                    listener.onChatMemberAdded();
                    break;
                case CHAT_ADD_MEMBER_ERROR:
                    listener.onChatMemberAddedError((GridError) extras[0]);
                    break;
                case CHAT_REMOVE_MEMBER:
                    listener.onChatMemberRemoved();
                    break;
                case CHAT_REMOVE_MEMBER_ERROR:
                    listener.onChatMemberRemovedError((GridError) extras[0]);
                    break;
                case CHAT_USER_ID_UPDATED:
                    listener.onChatUserIdUpdated((String) extras[0]);
                    break;
                default:
                    Log.e(TAG, "Event not supported: " + event);
                    break;
            }
        }
    }

    /**
     * Replaces the stored rooms with a full server list. delete(null) must succeed before the
     * payload is even mapped; if it fails, nothing is inserted. Returns true only when both the
     * delete and the insert succeed, which ends the retry loop in mChatListListener. Each retry
     * starts again from the delete.
     */
    protected boolean chatListEvent(Envelope envelope) {
        ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        if (provider.delete(null)) {
            // Mapping runs only after a successful delete. An exception from it is not caught
            // here, so it escapes the runnable and ends the retry loop; later queued tasks still
            // run, on a replacement worker thread.
            ChatRoomList rooms = ChatRoomMapper.MAP.fromJson(envelope.getPayload());
            // The second argument is false here, while insertChats passes true when a diff adds
            // rooms.
            if (provider.insert(rooms, false)) {
                Log.v(TAG, "Chats received: " + rooms.getChatRooms().size());
               return true;
            } else {
                String msg = "Couldn't insert chats." +
                        "\nAdditional payload: " + envelope.toString();
                Log.v(TAG, msg);
                // Each failed attempt is reported with the envelope text attached, so three failed
                // attempts produce three reports.
                LogNonFatalsHelper.log(ChatManager.class, "chatListEvent", new IllegalStateException(msg));
                return false;
            }
        } else {
            LogNonFatalsHelper.log(ChatManager.class, "chatListEvent", new IllegalStateException("Couldn't delete chat list."));
            return false;
        }
    }

    /**
     * Applies one incremental change from a "meeting_diff" message to the list returned by
     * provider.obtain(). Only JSON syntax errors are caught here. A diff that the mapper reports as
     * unsuccessful is dropped without any notification.
     */
    protected void chatDiffEvent(Envelope envelope) {
        ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        ChatRoomListDefault dataAffected;
        // The current list is obtained before parsing. performChatDiffOperation applies the
        // operation to it and returns the affected rooms grouped by DIFF_TYPE.
        ChatRoomList chatList = provider.obtain();
        JsonNode payload = envelope.getPayload();
        try {
            // A new Gson is built for each diff, with ChatDiffAddDeserializer registered for
            // DiffChatRoomOperation. The Jackson payload is turned into text because Gson parses
            // strings.
            Gson gson = new GsonBuilder().registerTypeAdapter(DiffChatRoomOperation.class, new ChatDiffAddDeserializer()).create();
            DiffChatRoomOperation operation = gson.fromJson(payload.toString(), DiffChatRoomOperation.class);
            DiffResult<ChatRoom> diffOutput = ChatRoomMapper.MAP.performChatDiffOperation(operation, chatList);
            if (diffOutput.isSuccess()) {
                // dataAffected is created anew for each ADDED or REMOVED entry of diffMap.
                Map<DiffResult.DIFF_TYPE, Collection<ChatRoom>> diffMap; dataAffected = new ChatRoomListDefault();
                diffMap = diffOutput.getAffected();
                // joined keeps insertion order, drops duplicates and collects rooms from every
                // entry visited so far, not only the current one. Example: if the map yields ADDED
                // with room a and then UPDATED with room b, notifyChatsAffected receives a and b;
                // if UPDATED comes first, it receives only b. The visiting order follows the map
                // returned by getAffected.
                final Set<ChatRoom> joined = new LinkedHashSet<>();
                for (Map.Entry<DiffResult.DIFF_TYPE, Collection<ChatRoom>> entry : diffMap.entrySet()) {
                    joined.addAll(entry.getValue());
                    // ADDED and REMOVED entries are stored at once through insertChats and
                    // removeChats, and each of those sends its own observer events.
                    switch (entry.getKey()) {
                        case ADDED:
                            dataAffected = new ChatRoomListDefault();
                            dataAffected.addChats(entry.getValue());
                            insertChats(dataAffected);
                            break;
                        case REMOVED:
                            dataAffected = new ChatRoomListDefault();
                            dataAffected.addChats(entry.getValue());
                            removeChats(dataAffected);
                            break;
                        case UPDATED:
                            // When provider.update() fails, joined is not handed to the provider,
                            // and a fetch of all rooms is sent with no callback attached.
                            if (updateChats())
                                notifyChatsAffected(joined);
                            else {
                                getAllChatRooms(null); /* data has to be fetched to update properly chatlist */
                            }
                            break;
                        default: /* do nothing */
                            break;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "chatDiffEvent: ", e);
            // The report carries the raw payload, so the malformed JSON can be inspected.
            LogNonFatalsHelper.log(ChatManager.class, "chatDiffEvent", new JsonSyntaxException(e.getMessage() + " JSON:\n" + envelope.getPayload()));
        }
    }

    /**
     * Stores the rooms from an ADDED diff with the insert flag set to true. On success it sends
     * them as CHAT_ADD extras, so listeners receive a ChatRoom array. On failure it sends a
     * locally built CLIENT_ERROR GridError as CHAT_ADD_ERROR and records a non-fatal; nothing is
     * retried.
     */
    private void insertChats(final ChatRoomList chats) {
        final ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        if (provider.insert(chats, true)) {
            Log.d(TAG, "insertChats() [ SUCCESS ]");
            notifyObservers(ChatEvent.CHAT_ADD, chats.getChatRooms().toArray());
            notifyInternalObservers(ChatEvent.CHAT_ADD, chats.getChatRooms().toArray());
        } else {
            Log.d(TAG, "insertChats() [ FAILURE ]");
            GridError error = ErrorBuilder.transform(ErrorType.CLIENT_ERROR, "insertChats() [ FAILURE ]");
            notifyObservers(ChatEvent.CHAT_ADD_ERROR, error);
            notifyInternalObservers(ChatEvent.CHAT_ADD_ERROR, error);
            LogNonFatalsHelper.log(ChatManager.class, "insertChats", new IllegalStateException("insertChats() [ FAILURE ]"));
        }
    }

    /**
     * Removes the rooms from a REMOVED diff, then deletes each room's messages. Message deletion
     * runs for every room even when the room delete failed, and its result only affects logging,
     * never which event is sent. Example: three rooms with messages deleted for two gives 2 != 3,
     * so a non-fatal is logged while CHAT_DELETE still goes out if provider.delete succeeded. An
     * empty list gives 0 == 0 and counts as success.
     */
    private void removeChats(final ChatRoomList chats) {
        final ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        final ChatMessageProvider messageLogProvider = ChatMessageProvider.INSTANCE;
        int removedChatMessages = 0;
        boolean removalResult = false;

        removalResult = provider.delete(chats);
        for (ChatRoom chat : chats.getChatRooms()) {
            if (messageLogProvider.deleteChatMessages(chat.getChatId())) {
                ++removedChatMessages;
            }
        }
        boolean removedChatMessagesResult = removedChatMessages == chats.getChatRooms().size();

        if (removalResult) {
            Log.d(TAG, "removeChats() [ SUCCESS ]");
            notifyObservers(ChatEvent.CHAT_DELETE, chats.getChatRooms().toArray());
            notifyInternalObservers(ChatEvent.CHAT_DELETE, chats.getChatRooms().toArray());
        } else {
            Log.d(TAG, "removeChats() [ FAILURE ]");
            GridError error = ErrorBuilder.transform(ErrorType.CLIENT_ERROR, "removeChats() [ FAILURE ]");
            notifyObservers(ChatEvent.CHAT_DELETE_ERROR, error);
            notifyInternalObservers(ChatEvent.CHAT_DELETE_ERROR, error);
            LogNonFatalsHelper.log(ChatManager.class, "removeChats", new IllegalStateException("removeChats() [ FAILURE ]"));
        }
        if (removedChatMessagesResult) {
            Log.d(TAG, "removeChatMessages() [ SUCCESS ]");
        } else {
            LogNonFatalsHelper.log(ChatManager.class, "removeChatMessages", new IllegalStateException("removeChatMessages() [ FAILURE ]"));
        }
    }

    /**
     * Returns the result of provider.update(), which chatDiffEvent uses to choose between
     * notifying the affected rooms and fetching all rooms.
     */
    private boolean updateChats() {
        final ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        boolean result = provider.update();
        if (result) {
            Log.d(TAG, "updateChats() [ SUCCESS ]");
        } else {
            Log.d(TAG, "updateChats() [ FAILURE ]");
        }
        return result;
    }

    /**
     * Hands the rooms straight to provider.onDataUpdate; no ChatEvent is sent for UPDATED diffs.
     */
    private void notifyChatsAffected(Collection<ChatRoom> data) {
        final ChatRoomProvider provider = ChatRoomProvider.INSTANCE;
        provider.onDataUpdate(data);
    }

    /**
     * Saves the user id sent in the join reply. If no active model is cached, fetchActiveModel is
     * asked for one, the payload's id is set on it, and it is saved through updateModel. Listeners
     * are told only after the save succeeds, internal ones first, which is the reverse of the
     * order used elsewhere in this class.
     */
    private void onJoinEvent(Envelope envelope) {
        Log.d(TAG, "onJoinEvent: " + envelope.toString());

        AuthModel activeModel = AuthModelProvider.INSTANCE.getActiveModel();
        if(activeModel==null){
            activeModel = AuthModelProvider.INSTANCE.fetchActiveModel();
        }

        // The payload is mapped outside the try, so a mapping failure is not caught here and
        // escapes onJoin.
        ChatManagementJoinParams params = ChatManagementJoinParamsMapper.MAP.fromJson(envelope.getPayload());

        try {
            // Either this call or updateModel can throw GeneralSecurityException. The catch below
            // logs it as a non-fatal, and no listener is notified.
            activeModel.setUserId(params.getUserId());

            AuthModelProvider.INSTANCE.updateModel(activeModel, new AuthModelProviderCallback() {

                @Override
                public void onSuccess(AuthModel model) {
                    Log.d(TAG, "onJoinEvent() saving user id [ SUCCESS ]");
                    // getUserId may throw GeneralSecurityException here. That case is sent to
                    // onFailure, so a save that succeeded but whose id cannot be read is reported
                    // the same way as a failed save.
                    try {
                        notifyInternalObservers(ChatEvent.CHAT_USER_ID_UPDATED, model.getUserId());
                        notifyObservers(ChatEvent.CHAT_USER_ID_UPDATED, model.getUserId());
                    } catch (GeneralSecurityException e) {
                        Log.e(TAG, e.getMessage(), e);
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "onJoinEvent() saving user id [ FAILED ]");
                    LogNonFatalsHelper.log(ChatManager.class,"onJoinEvent",new IllegalStateException("onJoinEvent() saving user id [ FAILED ]"));
                }
            });
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage(), e);
            LogNonFatalsHelper.log(ChatManager.class,"onJoinEvent", e);
        }
    }

    /**
     * notifyObservers and notifyInternalObservers switch on these values; a value with no case
     * there is logged as not supported and reaches no listener.
     */
    enum ChatEvent {
        CHAT_CREATE,
        CHAT_CREATE_ERROR,
        CHAT_UPDATE,
        CHAT_UPDATE_ERROR,
        CHAT_ADD,
        CHAT_ADD_ERROR,
        CHAT_DELETE,
        CHAT_DELETE_ERROR,
        CHAT_ADD_MEMBER,
        CHAT_ADD_MEMBER_ERROR,
        CHAT_REMOVE_MEMBER,
        CHAT_REMOVE_MEMBER_ERROR,
        CHAT_OPENED,
        CHAT_CLOSED,
        CHAT_MESSAGE_ADDED,
        CHAT_MESSAGE_UPDATED,
        CHAT_MESSAGE_REMOVED,
        CHAT_HISTORY,
        CHAT_USER_ID_UPDATED,
        ERROR
    }
}
