/*
 * Abstract chat screen that reads a chat id from its launching intent, opens that chat room while
 * started and closes it when stopped. Chat-room events are reposted to abstract UI hooks on the UI
 * thread. The wasChatClosed flag records whether a room is open; openChat sets it false and
 * closeChat or a deletion sets it true, so each open is paired with one close. Members are
 * resolved in two steps. The chat room list gives the member ids of this room, then the roster
 * supplies the matching RosterUser entries. Each source is taken from its provider's cached value
 * or fetched asynchronously. Listeners registered in onStart reopen the chat on reconnect or
 * re-add and drop it when it is deleted.
 */
package io.summa.coligo.grid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import io.summa.coligo.grid.R;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chatroom.ChatListenerAdapter;
import io.summa.coligo.grid.chatroom.ChatMember;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomAdapterListener;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GridChatActivity extends AppCompatGridActivity {

    /**
     * Intent extra key holding the chat id; onCreate finishes the activity when it is missing or
     * null.
     */
    public static final String CHAT_ID = "chat_id";
    private String chatId;
    /**
     * Members of the current room, set by populateMembers and read by populateRosterMembers.
     */
    private List<ChatMember> memberIds;

    /**
     * Starts true, so the first openChat subscribes and opens the room. It stays false while the
     * room is open.
     */
    private Boolean wasChatClosed = true;

    /**
     * Subclasses read this list through getMembers while populateRosterMembers clears and refills
     * it. A copy-on-write list lets such iteration run over a snapshot without a concurrent
     * modification error.
     */
    private final CopyOnWriteArrayList<RosterUser> members = new CopyOnWriteArrayList<>();

    private final String TAG = GridChatActivity.class.getSimpleName();

    /**
     * On connect the chat is reopened through openChat. That call leaves the room alone if it is
     * already open, but still checks the connection.
     */
    AuthListener authListener = new AuthListener() {
        @Override
        public void onConnected() {
            connectionStateUpdate();
            openChat(chatId);
        }

        @Override
        public void onConnecting() {
            connectionStateUpdate();
        }

        @Override
        public void onDisconnected() {
            connectionStateUpdate();
        }

        @Override
        public void onError(GridError error) {
            Log.e(TAG, "onError: " + error.getErrorMessage());
        }
    };

    /**
     * Handles only events whose chat id equals this activity's id, and stops at the first match.
     */
    ChatListenerAdapter chatListener = new ChatListenerAdapter() {
        @Override
        public void onChatAdd(ChatRoom... chats) {
            for (ChatRoom chat : chats) {
                if (Objects.equals(chat.getChatId(), getChatId())) {
                    // Opens the room only if wasChatClosed is true, for example after an earlier
                    // delete set it.
                    openChat(chatId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatAdded();
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public void onChatDelete(ChatRoom... chats) {
            for (ChatRoom chat : chats) {
                if (Objects.equals(chat.getChatId(), getChatId())) {
                    // Marks the room closed and drops the room listener without calling closeChat
                    // on the manager. A later onChatAdd for the same id then reopens it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatDeleted();
                            getGrid().getChatRoomManager().unsubscribe(chatRoomListener);
                            wasChatClosed = true;
                        }
                    });
                    break;
                }
            }
        }

    };

    /**
     * Result of ChatRoomProvider.obtain; the data is passed to the UI thread before members are
     * built.
     */
    DataProviderObtainingCallback<ChatRoomList> dataProviderObtainingCallback = new DataProviderObtainingCallback<ChatRoomList>() {
        @Override
        public void onSuccess(final ChatRoomList data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateMembers(data);
                }
            });
        }

        @Override
        public void onError(String message) {
            Log.d(TAG, "onError() called with: message = [" + message + "]");
        }
    };

    /**
     * Subscribed only while a room is open; each event is reposted to the UI thread before
     * reaching a subclass hook.
     */
    ChatRoomAdapterListener chatRoomListener = new ChatRoomAdapterListener() {
        @Override
        public void onChatOpened(String chatId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Members are rebuilt before the subclass hears the room is open.
                    populateChatMembers();
                    chatOpened();
                }
            });
        }

        @Override
        public void onChatClosed(String chatId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatClosed();
                }
            });
        }

        @Override
        public void onChatError(final GridError error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A chat error shows the error and closes the activity.
                    handleFinish(error);
                }
            });
        }

        @Override
        public void onError(final GridError error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Three codes show fixed toast texts, 11308 is ignored, 11306 goes to
                    // chatHistoryReceivedError, and any other code shows the error's own message.
                    switch (error.getErrorCode()) {
                        case "11300":
                            Toast.makeText(GridChatActivity.this,
                                    R.string.chat_media_send_error, Toast.LENGTH_LONG).show();
                            break;
                        case "11314":
                            Toast.makeText(GridChatActivity.this,
                                    R.string.chat_media_file_type_not_supported, Toast.LENGTH_LONG).show();
                            break;
                        case "11315":
                            Toast.makeText(GridChatActivity.this,
                                    R.string.chat_media_file_size_not_supported, Toast.LENGTH_LONG).show();
                            break;
                        case "11308":
                            break;
                        case "11306":
                            chatHistoryReceivedError(error.getErrorMessage());
                            break;
                        default:
                            showError(error);
                            break;
                    }
                }
            });
        }

        // The lock covers only posting the runnable; the history itself is handled later on the UI
        // thread.
        @Override
        public synchronized void onChatHistory(final List<ChatMessage> messages) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    chatHistoryReceived(messages);
                }
            };
            runOnUiThread(runnable);
        }

        @Override
        public void onChatHistoryOlder(final List<ChatMessage> messages) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatHistoryReceivedOlder(messages);
                }
            });
        }

        @Override
        public void onChatMessageAdded(final ChatMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessageAdded(message);
                }
            });
        }

        @Override
        public void onChatMessageRemoved(final ChatMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessageRemoved(message);
                }
            });
        }

        @Override
        public void onChatMessageUpdated(final ChatMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessageUpdated(message);
                }
            });
        }

        @Override
        public void onChatMessageStatusUpdated(final ChatMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatMessageStatusUpdated(message);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate has already registered receivers and bound the service before this
        // check, and the base onDestroy releases them if the activity finishes here.
        if (getIntent() != null &&
                getIntent().hasExtra(CHAT_ID) &&
                getIntent().getStringExtra(CHAT_ID) != null) {
            chatId = getIntent().getStringExtra(CHAT_ID);
        } else {
            // A null error makes showError use its generic message.
            handleFinish(null);
        }
    }

    /**
     * Does nothing when no room is open, so onStop after a delete does not close or unsubscribe
     * twice.
     */
    private void closeChat() {
        if (!wasChatClosed) {
            getGrid().getChatRoomManager().closeChat(chatId);
            getGrid().getChatRoomManager().unsubscribe(chatRoomListener);
            wasChatClosed = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A different id closes the current room and opens the new one; the same id is ignored.
        if (intent.hasExtra(CHAT_ID)) {
            String newChatId = intent.getStringExtra(CHAT_ID);
            if (!newChatId.equals(chatId)) {
                closeChat();
                openChat(newChatId);
            }
        }
    }

    /**
     * Opens a chat if none is open, and reconnects when not connected.
     */
    private void openChat(String chatId) {
        if (wasChatClosed) {
            // Without an id there is nothing to show, so the activity shows a generic error and
            // finishes.
            if (chatId != null) {
                Log.d(TAG, "openChat() called with: chatId  = [" + chatId + "]");
                // The listener is subscribed before openChat, so events that follow the open reach
                // it.
                getGrid().getChatRoomManager().subscribe(chatRoomListener);
                // The field is updated so later closeChat calls and event filters use the new id.
                this.chatId = chatId;
                getGrid().getChatRoomManager().openChat(this.chatId);
                wasChatClosed = false;
            } else {
                handleFinish(null);
            }
        }

        // Runs even when the room was already open, so every call also reconnects a dropped
        // connection.
        if (!getConnectionManager().isConnected()) {
            getGrid().getConnectionManager().reconnect();
        }
    }

    public String getChatId() {
        return chatId;
    }

    public CopyOnWriteArrayList<RosterUser> getMembers() {
        return members;
    }

    /**
     * Uses the cached room list when it exists and is not empty. Otherwise it fetches the list,
     * and dataProviderObtainingCallback calls populateMembers later on the UI thread.
     */
    protected void populateChatMembers() {
        if (ChatRoomProvider.INSTANCE.get() != null &&
                !ChatRoomProvider.INSTANCE.get().getChatRooms().isEmpty()) {
            populateMembers(ChatRoomProvider.INSTANCE.get());
        } else {
            ChatRoomProvider.INSTANCE.obtain(dataProviderObtainingCallback);
        }
    }

    private void populateMembers(ChatRoomList data) {
        // memberIds is reset on each call. If no room matches, it stays null and roster loading
        // is skipped.
        memberIds = null;
        // Takes the first room whose id equals chatId; rooms with a null id are skipped.
        for (ChatRoom chat : data.getChatRooms()) {
            if (chat.getChatId() != null && chat.getChatId().equals(chatId)) {
                memberIds = chat.getMembers();
                break;
            }
        }

        if (memberIds != null) {
            // Follows the same cached-or-fetch pattern for the roster. A fetched roster with no
            // users is ignored, so members stays unchanged and chatMembersLoaded is not called.
            if (RosterProvider.INSTANCE.get() != null &&
                    !RosterProvider.INSTANCE.get().getUsers().isEmpty()) {
                populateRosterMembers(RosterProvider.INSTANCE.get());
            } else {
                RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                    @Override
                    public void onSuccess(final Roster data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (data.getUsers().size() > 0) {
                                    populateRosterMembers(data);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError() called with: message = [" + message + "]");
                    }
                });
            }
        }
    }

    /**
     * Result order follows the roster. For example, member ids [a, b] and roster users with IDs
     * [c, a] give members = [user a]. chatMembersLoaded runs even when nothing matches.
     */
    private void populateRosterMembers(Roster rosterData) {
        members.clear();
        for (RosterUser rosterUser : rosterData.getUsers()) {
            for (ChatMember memberId : memberIds) {
                // Matches on the roster user's RosterUser.ID field; each ChatMember id must be
                // non-null for equals to be called.
                if (memberId.getId().equals(rosterUser.getFieldValue(RosterUser.ID))) {
                    members.add(rosterUser);
                    break;
                }
            }
        }
        chatMembersLoaded();
    }

    /**
     * A null error shows a generic text instead of the error's message.
     */
    private void showError(GridError error) {
        if (error == null) {
            Toast.makeText(this, "Error occurred.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error.getErrorMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from listener threads as well as from lifecycle
     * methods.
     */
    private void handleFinish(final GridError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(error);
                finish();
            }
        });
    }

    /**
     * The room is opened and members are requested before the listeners subscribe. onStop undoes
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        connectionStateUpdate();
        openChat(chatId);
        populateChatMembers();
        getConnectionManager().subscribe(authListener);
        getGrid().getChatManager().subscribe(chatListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing in onStop means a stopped activity holds no open room; the next onStart opens it
        // again.
        closeChat();
        getConnectionManager().unsubscribe(authListener);
        getGrid().getChatManager().unsubscribe(chatListener);
    }

    public abstract void chatOpened();

    public abstract void chatAdded();

    public abstract void chatDeleted();

    /**
     * Called directly from the auth listener callbacks and from onStart, not reposted to the UI
     * thread like the other hooks.
     */
    public abstract void connectionStateUpdate();

    /**
     * Called after members has been rebuilt, also when no roster user matched.
     */
    public abstract void chatMembersLoaded();

    public abstract void chatMessageAdded(ChatMessage message);

    public abstract void chatMessageRemoved(ChatMessage message);

    public abstract void chatMessageUpdated(ChatMessage message);

    public abstract void chatMessageStatusUpdated(ChatMessage message);

    public abstract void chatHistoryReceived(List<ChatMessage> messages);

    public abstract void chatHistoryReceivedOlder(List<ChatMessage> messages);

    /**
     * Receives the message of error code 11306 from the room listener.
     */
    public abstract void chatHistoryReceivedError(String errorMessage);

    public abstract void chatClosed();


}
