/*
 * Runs one chat room over a socket channel. Opening it sends a join, then CHAT:START, then
 * FILE:START. Once open, it sends text, location, edited and file-backed messages, pages history,
 * marks messages seen and downloads attachments one at a time. Each message is written to
 * ChatMessageProvider.INSTANCE through syncChatMessages before the server answers and again after,
 * and each outcome goes to ChatRoomListener subscribers as a ChatRoomEvent. The shared state is
 * the current chatRoomChannel, the isChatStarted flag and a download queue whose head is the
 * transfer in progress. Most public operations run on one single-threaded executor, while socket
 * and HTTP replies arrive through callbacks; registerGridController attaches the connection and
 * chat-list listeners that drive reconnects and room deletion.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.impl.chat.ChatRoomChannel;
import io.summa.coligo.grid.chat.ChatDeleteMessageCallback;
import io.summa.coligo.grid.chat.ChatFileTransferCallback;
import io.summa.coligo.grid.chat.ChatMediaDownloadItem;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chat.ChatMessageData;
import io.summa.coligo.grid.chat.ChatMessageStatus;
import io.summa.coligo.grid.chat.ChatRoomChannelListener;
import io.summa.coligo.grid.chat.FetchHistoryCallback;
import io.summa.coligo.grid.chat.client.ChatMessageProvider;
import io.summa.coligo.grid.chat.client.ChatMessageSyncResult;
import io.summa.coligo.grid.chatroom.ChatListenerAdapter;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomJoinCallback;
import io.summa.coligo.grid.chatroom.ChatRoomListener;
import io.summa.coligo.grid.chatroom.IChatRoomManager;
import io.summa.coligo.grid.configuration.Configuration;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.drive.DriveLinkCallback;
import io.summa.coligo.grid.drive.DriveLinkParams;
import io.summa.coligo.grid.drive.DriveLinkParamsMapper;
import io.summa.coligo.grid.drive.DriveLinkResponse;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.FileStorageHelper;
import io.summa.coligo.grid.helper.JodaTimeHelper;
import io.summa.coligo.grid.mapper.ChatHistoryMapper;
import io.summa.coligo.grid.mapper.ChatMapper;
import io.summa.coligo.grid.mapper.ChatMessageMapper;
import io.summa.coligo.grid.model.ChatRoomJoinPayload;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * At most one chat is open at a time: chatRoomChannel is null when none is open, and openChat
 * refuses a different chat id until closeChat clears it. Outgoing messages start with status
 * SENDING and become SENT or ERROR when the push is answered, while file transfers move a separate
 * state through UPLOADING, DOWNLOADING and COMPLETE.
 */
public class ChatRoomManager extends GridConnectedManager<ChatRoomListener, ChatRoomManager.ChatRoomEvent> implements IChatRoomManager {
    /**
     * Number of bytes moved per read in both the upload body and the download loop; a 5000-byte
     * file is uploaded in three reads of 2048, 2048 and 904 bytes, each followed by a progress
     * report.
     */
    private static final int CHUNK_SIZE = 2 * 1024;
    /**
     * Page size for CHAT:HISTORY requests and also the size of the message window that both
     * getLastMessages variants hand to listeners.
     */
    public static final int CHAT_HISTORY_LIMIT = 20;
    /**
     * Compared against storage.getFileSize(filepath) before any upload link is requested; a file
     * whose reported size is larger is rejected with an ERROR event and nothing reaches the
     * server.
     */
    public static final int MAX_FILE_SIZE_IN_BITES = 50000000;
    /**
     * Parses the "response" node of upload and download link replies into DriveLinkResponse.
     */
    private final Gson gson = new Gson();
    private final String tag = getClass().getSimpleName();
    /**
     * A single worker thread, so send, history, older-history and download-enqueue tasks run one
     * after another in the order they were submitted; each task ends once its push is issued, and
     * the replies come back through callbacks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * FIFO of pending attachment downloads. The head element is the one startDownloading is
     * working on, and later entries wait in state WAITING_FOR_DOWNLOAD until
     * removeDownloadQueueItem promotes them.
     */
    private final Queue<ChatMediaDownloadItem> mediaDownloadItemQueue = new ConcurrentLinkedQueue<>();
    /**
     * Handed to every ChatRoomChannel this manager creates, including the one rebuilt after a
     * reconnect.
     */
    private final SocketProvider socketProvider;
    /**
     * Channel of the currently open chat, or null when none is open; openChat and the reconnect
     * handler replace it and closeChat nulls it.
     */
    private ChatRoomChannel chatRoomChannel;
    /**
     * Becomes true only after both CHAT:START and FILE:START are acknowledged, and closeChat
     * clears it. The send, history and delete paths check it so nothing is pushed into a room that
     * is joined but not yet started.
     */
    private boolean isChatStarted;
    /**
     * Receives pushes from the open channel; openChat subscribes it to each new channel and
     * closeChat unsubscribes it before leaving.
     */
    private ChatRoomChannelListener chatRoomChannelListener = new ChatRoomChannelListener() {
        @Override
        public void onChatMessage(Envelope envelope) {
            Log.d(tag, "onChatMessage() called with: envelope = [" + envelope + "]");

            if (envelope == null) {
                return;
            }

            handleChatMessage(envelope);
        }

        @Override
        public void onChatMessageStatus(Envelope envelope) {
            Log.d(tag, "onChatMessageStatus() called with: envelope = [" + envelope + "]");

            if (envelope == null) {
                return;
            }

            handleChatMessageStatus(envelope);
        }
    };
    /**
     * Watches the chat list so that deleting the room that is currently open closes it here as
     * well; added rooms are ignored.
     */
    private final ChatListenerAdapter chatListener = new ChatListenerAdapter() {
        @Override
        public void onChatDelete(ChatRoom... chatRoom) {
            Log.d(tag, "onChatDelete() called");
            if (null == chatRoomChannel) {
                Log.d(tag, "onChatDelete() called chat channel is null.");
                return;
            }

            // Several rooms may be deleted in one call; the loop stops at the first whose id
            // matches the open chat, since only one chat is open.
            for (ChatRoom room : chatRoom) {
                if (Objects.equals(room.getChatId(), chatRoomChannel.getChatId())) {
                    Log.d(tag, "onChatDelete() called closing chat with id: [ " + ChatRoomManager.this.chatRoomChannel.getChatId() + " ]");
                    closeChat(chatRoomChannel.getChatId());
                    break;
                }
            }
        }

        @Override
        public void onChatAdd(ChatRoom... chatRooms) {
        }
    };
    /**
     * Follows the websocket connection. A reconnect rebuilds and rejoins the open chat, while a
     * disconnect or error only reports CHAT_CLOSED and keeps chatRoomChannel, so the later
     * onConnected still knows which chat to reopen.
     */
    private AuthListener authListener = new AuthListener() {
        @Override
        public void onConnected() {
            Log.d(tag, "onConnected() called");
            //Websocket is reconnected.
            if (null != chatRoomChannel) {
                // The chat id is read before the field is cleared; openChat then creates a new
                // ChatRoomChannel for it and repeats the whole join sequence.
                final String chatId = chatRoomChannel.getChatId();
                chatRoomChannel = null;
                openChat(chatId);
            }
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onDisconnected() {
            Log.d(tag, "onDisconnected() called");

            // setChatConnectionState only checks that the event is CHAT_OPENED or CHAT_CLOSED;
            // listeners learn of the closure through the notifyObservers call that follows, and
            // only when a chat was open.
            setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            if (null != ChatRoomManager.this.chatRoomChannel) {
                notifyObservers(ChatRoomEvent.CHAT_CLOSED, ChatRoomManager.this.chatRoomChannel.getChatId());
            }
        }

        @Override
        public void onError(final GridError error) {
            Log.d(tag, "onError() called with: error = [" + error + "]");

            // Handled the same way as a disconnect: the channel is kept for a later onConnected.
            ChatRoomManager.this.setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            if (null != ChatRoomManager.this.chatRoomChannel) {
                notifyObservers(ChatRoomEvent.CHAT_CLOSED, ChatRoomManager.this.chatRoomChannel.getChatId());
            }
        }
    };

    /**
     * Package-private; the socket provider is stored for the channels that openChat creates.
     */
    ChatRoomManager(final SocketProvider socketProvider) {
        this.socketProvider = socketProvider;
    }

    /**
     * Calls the base registration first, then subscribes the internal connection and chat-list
     * listeners on the grid controller it provides.
     */
    @Override
    public void registerGridController(final Grid gridController) throws GeneralSecurityException {
        super.registerGridController(gridController);
        this.grid.getConnectionManagerInternal().subscribeInternal(authListener);
        this.grid.getChatManagerInternal().subscribeInternal(chatListener);
    }

    /**
     * Synchronized with closeChat and the download queue methods. If another chat is already open
     * it reports CHAT_ERROR and leaves that chat untouched; reopening the same chat id replaces
     * the channel object. On success it joins, checks that the payload's meeting id equals chatId,
     * sends CHAT:START and then FILE:START, sets isChatStarted, reports CHAT_OPENED and loads
     * history. A failure at any step closes the chat and reports CHAT_ERROR.
     */
    @Override
    public synchronized void openChat(final String chatId) {
        if (null != chatRoomChannel && !chatRoomChannel.getChatId().equals(chatId)) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11311"));
            return;
        }

        // The listener is attached before join is sent, so incoming pushes are routed to
        // handleChatMessage from the moment the channel exists.
        chatRoomChannel = new ChatRoomChannel(chatId, socketProvider);
        chatRoomChannel.subscribeInternal(chatRoomChannelListener);

        // if websocket was not connected before we opened a chat, don't try to join a room
        if (grid.getConnectionManager().getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            // Without a connection isChatStarted stays false, so getChatHistory only publishes
            // cached messages; the onConnected handler later runs openChat again to join.
            getChatHistory();
            return;
        }

        // The rest of the open sequence is nested in join's callbacks, one step per
        // acknowledgement.
        chatRoomChannel.join(new ChatRoomJoinCallback() {
            @Override
            public void onSuccess(final ChatRoomJoinPayload payload) {
                Log.v(tag, "Command JOIN [ OK ]: " + payload.getMeetingId());
                // A join answered for a different meeting counts as a failure: the chat is closed
                // and a client error is reported.
                if (payload.getMeetingId().equals(chatId)) {
                    startChat(new PushCallback() {
                        @Override
                        public void onSuccess() {
                            Log.v(tag, "Command FILE:START [ START ]");
                            // after we joined the room, we have to send FILE:START command
                            final ObjectNode objectNode = new ObjectMapper().createObjectNode();
                            final String command = "file:start";
                            // Pushed with an empty JSON object as payload; the chat counts as
                            // started only once this second command is acknowledged.
                            chatRoomChannel.push(command, objectNode, new PushCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.v(tag, "Command FILE:START [ OK ]");
                                    // Set before getChatHistory is called, so its task, which runs
                                    // later on the executor, takes the branch that fetches from
                                    // the server.
                                    isChatStarted = true;
                                    setChatConnectionState(ChatRoomEvent.CHAT_OPENED);
                                    notifyObservers(ChatRoomEvent.CHAT_OPENED, payload.getMeetingId());
                                    getChatHistory();
                                }

                                @Override
                                public void onError(final GridError error) {
                                    Log.v(tag, "Command FILE:START [ FAILURE ]");
                                    Log.e(tag, "onError: " + error.toString());
                                    // closeChat runs first, so listeners receive CHAT_CLOSED
                                    // before the CHAT_ERROR below; every failure branch of
                                    // openChat keeps this order.
                                    closeChat(chatId);
                                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
                                }
                            });
                        }

                        @Override
                        public void onError(final GridError error) {
                            Log.e(tag, "onError: " + error.toString());
                            closeChat(chatId);
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
                        }
                    });
                } else {
                    closeChat(chatId);
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11500"));
                }
            }

            @Override
            public void onError(final GridError error) {
                Log.e(tag, "onError: " + error.toString());
                closeChat(chatId);
                notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
            }
        });
    }

    /**
     * Sends CHAT:START command to Phoenix.
     */
    private void startChat(final PushCallback callback) {
        // Called only when openChat's join succeeds. Without a channel the callback fails at once,
        // which makes openChat close the chat and report an error.
        if (null == chatRoomChannel) {
            Log.w(tag, "startChat: chat room channel is null");
            callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11500"));
            return;
        }

        Log.v(tag, "Command CHAT:START [ START ]");

        // CHAT:START carries no payload.
        chatRoomChannel.push("chat:start", null, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(tag, "Command CHAT:START [ OK ]");
                callback.onSuccess();
            }

            @Override
            public void onError(final GridError error) {
                Log.v(tag, "Command CHAT:START [ FAILURE ]");
                Log.e(tag, "onError: " + error.toString());
                callback.onError(error);
            }
        });
    }

    /**
     * Empties the waiting part of the download queue before any check, even when no chat is open
     * or the id differs. For the open chat it unsubscribes the channel listener, fires CHAT:STOP
     * and phx_leave without waiting for their replies, closes and drops the channel, resets
     * isChatStarted, clears the provider cache and reports CHAT_CLOSED. A chatId that differs from
     * the open chat changes nothing else.
     */
    @Override
    public synchronized void closeChat(final String chatId) {
        //Clear download queue, since user left a chat room.
        clearDownloadQueue();

        if (null == chatRoomChannel) {
            Log.w(tag, "closeChat: chat room channel is null");
            return;
        }

        if (chatRoomChannel.getChatId().equals(chatId)) {

            // After this, messages that arrive while the room is being left are no longer handled.
            chatRoomChannel.unsubscribe(chatRoomChannelListener);

            Log.v(tag, "Command CHAT:STOP [ START ]");

            // The replies to both leave pushes are only logged; the channel is closed right after
            // both pushes are issued.
            chatRoomChannel.push("chat:stop", null, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(tag, "Command CHAT:STOP [ OK ]");
                }

                @Override
                public void onError(final GridError error) {
                    Log.v(tag, "Command CHAT:STOP [ FAILURE ]");
                    Log.e(tag, "onError: " + error.toString());
                }
            });

            Log.v(tag, "Command CHAT:PHX_LEAVE [ START ]");

            chatRoomChannel.push("phx_leave", null, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(tag, "Command CHAT:PHX_LEAVE [ OK ]");
                }

                @Override
                public void onError(final GridError error) {
                    Log.v(tag, "Command CHAT:PHX_LEAVE [ FAILURE ]");
                    Log.e(tag, "onError: " + error.toString());
                }
            });

            if (null != chatRoomChannel) {
                chatRoomChannel.close();
                chatRoomChannel = null;
                isChatStarted = false;
                ChatMessageProvider.INSTANCE.clearCache();
            }

            // The CHAT_CLOSED notification carries the closed chat id and is sent even if the
            // leave pushes later fail.
            setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            notifyObservers(ChatRoomEvent.CHAT_CLOSED, chatId);
        }
    }

    /**
     * Runs on the executor. The message is created with status SENDING, synced to
     * ChatMessageProvider and announced as CHAT_MESSAGE_ADDED before any network traffic. The
     * CHAT:SEND reply then sets SENT or ERROR on the same object, which is synced again and
     * announced as CHAT_MESSAGE_UPDATED. A missing channel or a chat that is not started is
     * reported as CHAT_ERROR, and nothing is stored.
     */
    @Override
    public void sendMessage(final String text) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These checks run when the task runs, not when sendMessage is called, so a chat
                // closed in between is reported here.
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setText(text);

                final ChatMessage message;

                try {
                    // generateChatMessage reads chatRoomChannel for the room id, so it depends on
                    // the null check above.
                    message = generateChatMessage(chatMessageData, "text");
                } catch (final GeneralSecurityException e) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                messages.add(message);
                // A one-element list is built because syncChatMessages takes a batch; the same
                // pattern repeats for every status change in this class.
                ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                // ChatMessageMapper builds the CHAT:SEND payload from the message; the callbacks
                // change that same object, so listeners holding it see the new status.
                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        // The reply only changes the status; the object was already added, so
                        // listeners get CHAT_MESSAGE_UPDATED rather than a second ADDED.
                        message.setStatus(ChatMessage.Status.SENT);
                        final CopyOnWriteArrayList<ChatMessage> msgs = new CopyOnWriteArrayList<>();
                        msgs.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(msgs);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        message.setStatus(ChatMessage.Status.ERROR);
                        final CopyOnWriteArrayList<ChatMessage> msgs = new CopyOnWriteArrayList<>();
                        msgs.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(msgs);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                    }
                });
            }
        });
    }

    /**
     * Unlike the other send methods, this runs on the calling thread. The text, flags and status
     * are changed on the message object before the server answers, and the message is not
     * re-synced to ChatMessageProvider here.
     */
    @Override
    public void sendEditedMessage(final ChatMessage message, final String newTextMessage) {
        if (null == chatRoomChannel) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }
        if (!isChatStarted) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            return;
        }
        message.getChatMessageData().setText(newTextMessage);
        // Messages may arrive with no flags list. The list is created before 'edited' is appended,
        // and each call appends another 'edited' entry.
        if (message.getFlags() == null) {
            message.setFlags(new CopyOnWriteArrayList<>());
        }
        message.getFlags().add("edited");
        message.setStatus(ChatMessage.Status.SENDING);
        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
        // mapEditMessageToJson receives both the already-updated message and the new text.
        chatRoomChannel.push("chat:edit", ChatMessageMapper.mapEditMessageToJson(message, newTextMessage), new PushCallback() {
            @Override
            public void onSuccess() {
                message.setStatus(ChatMessage.Status.SENT);
                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
            }

            @Override
            public void onError(final GridError error) {
                Log.e(tag, "onError: " + error.toString());
                // On failure the edited text and flag stay on the message; only the status reports
                // the error.
                message.setStatus(ChatMessage.Status.ERROR);
                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
            }
        });
    }

    /**
     * Same flow as sendMessage with message type "location"; longitude, latitude, zoom and the
     * caption text travel in ChatMessageData.
     */
    @Override
    public void sendLocationMessage(final double longitude, final double latitude, final float zoom, final String text) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setLongitude(longitude);
                chatMessageData.setLatitude(latitude);
                chatMessageData.setZoom(zoom);
                chatMessageData.setText(text);

                final ChatMessage message;

                try {
                    // A GeneralSecurityException while building the message ends the send with a
                    // CHAT_ERROR, and nothing is stored.
                    message = generateChatMessage(chatMessageData, "location");
                } catch (final GeneralSecurityException e) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                messages.add(message);
                ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        message.setStatus(ChatMessage.Status.SENT);
                        final CopyOnWriteArrayList<ChatMessage> msgs = new CopyOnWriteArrayList<>();
                        msgs.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(msgs);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        message.setStatus(ChatMessage.Status.ERROR);
                        final CopyOnWriteArrayList<ChatMessage> msgs = new CopyOnWriteArrayList<>();
                        msgs.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(msgs);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor in the five numbered steps. Validation failures are reported as ERROR
     * events, not through the callback. Once the message exists, copy, configuration and HTTP
     * failures set status ERROR and go to callback.onError, while later push results go to
     * observers as CHAT_MESSAGE_UPDATED. The copy and failure paths call the callback without a
     * null check, so a callback must be passed.
     */
    @Override
    public void sendImageMessage(final String filepath, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                // The storage helper provides MIME detection, file size, the list of allowed MIME
                // types and the place where the local copy is kept.
                final FileStorageHelper storage = grid.getFileStorageHelperInternal();

                // 1. Validate file MIME type
                final String mimeType = storage.getMimeType(filepath);

                // A null MIME type is rejected the same way as one missing from
                // getSupportedMimeTypes().
                if (mimeType == null || !storage.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                if (storage.getFileSize(filepath) > MAX_FILE_SIZE_IN_BITES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                // 2. Get an upload link
                getUploadLink(new DriveLinkCallback() {
                    // The message is built only now because its fileServiceId comes from the
                    // upload link, so no local message exists if the link request fails.
                    @Override
                    public void onSuccess(final DriveLinkResponse driveLinkResponse) {
                        final ChatMessageData chatMessageData = new ChatMessageData();
                        // The size is read a second time here, after the link arrives, and stored
                        // in the message data.
                        final long fileSize = storage.getFileSize(filepath);
                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(driveLinkResponse.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        // 3. Insert a new image message to the local DB
                        final ChatMessage message;

                        try {
                            message = generateChatMessage(chatMessageData, "image");
                        } catch (final GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                            return;
                        }

                        // UPLOADING is the transfer state, kept apart from the SENDING status that
                        // generateChatMessage set; later steps update the two separately.
                        message.setState(ChatMessage.State.UPLOADING);

                        final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                        messages.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                        final File fileFrom = new File(filepath);
                        // The local copy is named from the file service id and the MIME type.
                        // getFile, startDownloading and unwrapChatMessageEnvelope derive the same
                        // name for a message without a filename, as this image message is, so the
                        // sender finds its own image locally later.
                        final String localFileName = storage.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            // The whole source file is read into memory and written through the
                            // storage helper; the upload then streams from this copy, not from
                            // filepath.
                            storage.createFile(localFileName, FileUtils.readFileToByteArray(fileFrom));
                        } catch (final IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages1 = new CopyOnWriteArrayList<>();
                            messages1.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages1);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = storage.getFile(localFileName);

                        // 4. Upload the file to Drive with progress
                        final MultipartBody multipartBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(message, MediaType.parse(mimeType), file, callback))
                                .build();
                        // The POST goes to the URL generated from the link response and carries
                        // one multipart form part named "file", whose body reports progress while
                        // OkHttp writes it.
                        final Request request = new Request.Builder()
                                .url(driveLinkResponse.generateLink())
                                .post(multipartBody)
                                .build();
                        // The HTTP client is chosen by the main endpoint of the current Grid
                        // configuration; without a configuration the message is marked ERROR and
                        // the upload never starts.
                        Endpoint endpoint = null;
                        final Configuration configuration = GridProvider.INSTANCE.getConfiguration();
                        if (configuration == null) {
                            Log.e(tag, "No Grid configuration available");
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = configuration.getMainEndpoint();
                        }

                        // FirebasePerfOkHttpClient.enqueue runs the call asynchronously with
                        // performance tracing, so this task returns at once and both callbacks
                        // below arrive later from OkHttp.
                        FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request), new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");

                                message.setStatus(ChatMessage.Status.ERROR);
                                final CopyOnWriteArrayList<ChatMessage> messagesFail = new CopyOnWriteArrayList<>();
                                messagesFail.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messagesFail);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) throws IOException {
                                final ResponseBody body = response.body();
                                // The body is read in full, with a missing body treated as an
                                // empty string, before the status code is checked; it is only used
                                // in the log line.
                                final String stringBody = body != null ? body.string() : "";
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + stringBody + "]");

                                if (callback != null) {
                                    // Only 200 continues. Any other code reports 11300.
                                    if (response.code() == 200) {
                                        // The caller hears of success as soon as the upload
                                        // returns 200, before FILE:ADD and CHAT:SEND; the message
                                        // stays SENDING and UPLOADING until CHAT:SEND is
                                        // acknowledged.
                                        callback.onSuccess(message, chatMessageData.getFileServiceId(), file);

                                        // 5. Attach the image to the message
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            // CHAT:SEND is pushed only after FILE:ADD is
                                            // acknowledged. A FILE:ADD failure goes to the
                                            // callback, and the message keeps its SENDING status.
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        message.setStatus(ChatMessage.Status.SENT);
                                                        message.setState(ChatMessage.State.COMPLETE);
                                                        final CopyOnWriteArrayList<ChatMessage> messagesSuccessful = new CopyOnWriteArrayList<>();
                                                        messagesSuccessful.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messagesSuccessful);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }

                                                    @Override
                                                    public void onError(final GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        message.setStatus(ChatMessage.Status.ERROR);
                                                        final CopyOnWriteArrayList<ChatMessage> messagesFail = new CopyOnWriteArrayList<>();
                                                        messagesFail.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messagesFail);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final GridError error) {
                                                callback.onError(message, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        // Any other code, such as 201 or 413, reports the same
                                        // error without changing the message status.
                                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        // An upload link failure is reported to observers with the error type of
                        // that failure; no message has been created at this point.
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    /**
     * Maps a CHAT:HISTORY reply, reverses the mapped order, stamps each message with the open chat
     * id and marks attachment messages COMPLETE when their file is already stored locally.
     * Example: a mapped page [m3, m2, m1] is returned as [m1, m2, m3]. Messages whose file is
     * missing keep the state the mapper gave them.
     */
    private CopyOnWriteArrayList<ChatMessage> unwrapChatMessageEnvelope(final Envelope envelope) {
        final CopyOnWriteArrayList<ChatMessage> mapMessage = ChatMessageMapper.mapChatHistory(envelope);

        if (mapMessage.isEmpty()) {
            return mapMessage;
        }

        final LinkedList<ChatMessage> arrayList = new LinkedList<>(mapMessage);
        Collections.reverse(arrayList);
        mapMessage.clear();
        mapMessage.addAll(arrayList);
        for (final ChatMessage message : mapMessage) {
            // The room id is set on deleted messages too; only the local-file check below is
            // skipped for them.
            message.setRoomId(chatRoomChannel.getChatId());
            if (message.isDeleted()) {
                continue;
            }
            final String messageType = message.getMessageType();
            // Only these four message types carry attachments; text and location messages are left
            // as mapped.
            if ("audio".equals(messageType)
                    || "file".equals(messageType)
                    || "image".equals(messageType)
                    || "video".equals(messageType)) {
                final ChatMessageData chatMessageData = message.getChatMessageData();
                final FileStorageHelper storage = grid.getFileStorageHelperInternal();
                final String storedFileName = toLocalFileName(chatMessageData.getFilename());
                // Two names are tried: first the sanitized server filename, then the name built
                // from the file service id and MIME type, which is how this client stores image,
                // audio and video uploads. Example: the filename "docs/report.pdf" is checked as
                // "report.pdf".
                if (storedFileName != null && storage.fileExists(storedFileName)) {
                    message.setState(ChatMessage.State.COMPLETE);
                } else {
                    final String filename = storage.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                    if (storage.fileExists(filename)) {
                        message.setState(ChatMessage.State.COMPLETE);
                    }
                }
            }
        }
        return mapMessage;
    }

    /**
     * Loads the cached messages of the open chat and, if the chat is started, fetches the history with CHAT:HISTORY.
     */
    @Override
    public void getChatHistory() {
        // Runs on the executor and does nothing without a channel or a room id. For a started chat
        // with cached messages, it pages forward from the newest cached message and tops the
        // result up with older ones to reach CHAT_HISTORY_LIMIT; with no cached messages it
        // fetches the newest page. For a chat that is not started, only the cached window is
        // published. Each branch ends with CHAT_HISTORY carrying getLastMessages(), or with
        // CHAT_ERROR.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == ChatRoomManager.this.chatRoomChannel) {
                    return;
                }

                // fetchMessagesFromDb only rejects an empty room id; it asks the provider to load
                // that room's messages before the cache is read below.
                if (!fetchMessagesFromDb(ChatRoomManager.this.chatRoomChannel.getChatId())) {
                    return;
                }

                if (ChatRoomManager.this.isChatStarted) {
                    final CopyOnWriteArrayList<ChatMessage> chatMessages = ChatMessageProvider.INSTANCE.getChatMessages();
                    if (chatMessages.size() > 0) {
                        // The last element is taken as the newest cached message, and its server
                        // id is where the fetch of later messages starts.
                        final ChatMessage lastChatMessage = chatMessages.get(chatMessages.size() - 1);
                        // merge is true here and false for the top-up request; result starts empty
                        // and each page is appended to it.
                        getChatMessagesRecursively(CHAT_HISTORY_LIMIT, lastChatMessage.getServerId(), new CopyOnWriteArrayList<>(), new FetchHistoryCallback() {
                            @Override
                            public void onSuccess(final CopyOnWriteArrayList<ChatMessage> result) {
                                // Example: 7 new messages give requestSize 13, so 13 older
                                // messages are requested starting from result.get(0); 27 new
                                // messages give a negative size, and only the new ones are synced.
                                final int requestSize = CHAT_HISTORY_LIMIT - result.size();

                                String lastServerId = null;
                                // With no new messages lastServerId stays null, the same start
                                // value used for a first fetch.
                                if (result.size() > 0) {
                                    lastServerId = result.get(0).getServerId();
                                }

                                if (requestSize > 0) {
                                    getChatMessages(requestSize, lastServerId, false, new FetchHistoryCallback() {
                                        @Override
                                        public void onSuccess(final CopyOnWriteArrayList<ChatMessage> olderMessages) {
                                            // In the synced batch the older messages come first,
                                            // then the new ones.
                                            final CopyOnWriteArrayList<ChatMessage> newList = new CopyOnWriteArrayList<>();
                                            newList.addAll(olderMessages);
                                            newList.addAll(result);
                                            ChatMessageProvider.INSTANCE.syncChatMessages(newList);
                                            notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                                        }

                                        @Override
                                        public void onError(final GridError error) {
                                            notifyObservers(ChatRoomEvent.CHAT_ERROR, error);
                                        }
                                    });
                                } else {
                                    ChatMessageProvider.INSTANCE.syncChatMessages(result);
                                    notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                                }
                            }

                            @Override
                            public void onError(final GridError error) {
                                notifyObservers(ChatRoomEvent.CHAT_ERROR, error);
                            }
                        });
                    } else {
                        final FetchHistoryCallback callback = new FetchHistoryCallback() {
                            @Override
                            public void onSuccess(final CopyOnWriteArrayList<ChatMessage> chatMessages) {
                                ChatMessageProvider.INSTANCE.syncChatMessages(chatMessages);
                                final CopyOnWriteArrayList<ChatMessage> lastMessages = getLastMessages();
                                notifyObservers(ChatRoomEvent.CHAT_HISTORY, lastMessages);
                            }

                            @Override
                            public void onError(final GridError error) {
                                notifyObservers(ChatRoomEvent.CHAT_ERROR, error);
                            }
                        };
                        // No cached messages: the newest page is requested with a null start id.
                        getChatMessages(CHAT_HISTORY_LIMIT, null, false, callback);
                    }
                } else {
                    // Also reached when the chat was opened without a connection; the published
                    // window is whatever the cache holds.
                    notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                }
            }
        });
    }

    /**
     * Returns up to CHAT_HISTORY_LIMIT cached messages that come before lastMessageId, not
     * including that message. The probe ChatMessage carries only the local id and is found with
     * ChatMessage.equals. Examples: index 45 gives indexes 25 to 44, index 10 gives 0 to 9, and an
     * id not found (-1) gives an empty list.
     */
    private CopyOnWriteArrayList<ChatMessage> getLastMessages(final String lastMessageId) {
        final CopyOnWriteArrayList<ChatMessage> messagesCopyList = ChatMessageProvider.INSTANCE.getChatMessages();
        final ChatMessage filterMessage = new ChatMessage();
        filterMessage.setLocalId(lastMessageId);
        final int indexOf = messagesCopyList.indexOf(filterMessage);
        int start = indexOf - ChatRoomManager.CHAT_HISTORY_LIMIT;
        if (start < 0) {
            start = 0;
        }
        int end = indexOf;
        if (indexOf < 0) {
            end = 0;
        }
        // subList is a view of the provider's list; copying it into a new CopyOnWriteArrayList
        // gives listeners a snapshot.
        return new CopyOnWriteArrayList<>(messagesCopyList.subList(start, end));
    }

    /**
     * Returns the newest CHAT_HISTORY_LIMIT cached messages in cache order. Example: 35 cached
     * messages give indexes 15 to 34, while 8 give all 8.
     */
    private CopyOnWriteArrayList<ChatMessage> getLastMessages() {
        final CopyOnWriteArrayList<ChatMessage> allMessages = ChatMessageProvider.INSTANCE.getChatMessages();
        int startIndex = allMessages.size() - ChatRoomManager.CHAT_HISTORY_LIMIT;
        final int fromIndex = Math.max(0, startIndex);
        return new CopyOnWriteArrayList<>(allMessages.subList(fromIndex, allMessages.size()));
    }

    /**
     * Returns false only for a null or empty room id, which stops getChatHistory. Otherwise it
     * starts the provider's lazy load for the room and returns true whatever that load does.
     */
    private boolean fetchMessagesFromDb(final String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return false;
        }

        ChatMessageProvider.INSTANCE.getChatMessagesLazy(roomId);

        return true;
    }

    /**
     * Get messages from server. If amount of data is less than request, try to get used before.
     *
     * @param startFrom The last query message id
     * @param result The current array of messages received.
     */
    private void getChatMessagesRecursively(final int limit, final String startFrom, final CopyOnWriteArrayList<ChatMessage> result, final FetchHistoryCallback callback) {
        // Requests pages of limit messages from startFrom with merge true and appends each page to
        // result, until a page comes back smaller than limit. Then result is sorted by
        // ChatMessage's natural order and passed to callback. Example with limit 20: pages of 20,
        // 20 and 5 take three requests and give a result of 45. A failed page passes its error
        // straight through, dropping the pages already collected.
        getChatMessages(limit, startFrom, true, new FetchHistoryCallback() {
            @Override
            public void onSuccess(final CopyOnWriteArrayList<ChatMessage> newValues) {
                // Append a query array to messages array
                result.addAll(newValues);

                // A short page, including an empty one, is taken as the end of the newer messages.
                if (newValues.size() < limit) {
                    final LinkedList<ChatMessage> arrayList = new LinkedList<>(result);
                    Collections.sort(arrayList);
                    result.clear();
                    result.addAll(arrayList);
                    callback.onSuccess(result);
                } else {
                    // After the reversal in unwrapChatMessageEnvelope, element 0 is the first
                    // message of this page, and its server id becomes the next start point.
                    final ChatMessage chatMessage = newValues.get(0);
                    getChatMessagesRecursively(limit, chatMessage.getServerId(), result, callback);
                }
            }

            @Override
            public void onError(final GridError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Checks the channel and the started flag, reporting through callback when one is given, then
     * pushes CHAT:HISTORY with the limit, start id and merge flag built by ChatHistoryMapper.
     * Replies are unwrapped with unwrapChatMessageEnvelope, and any error reply becomes a
     * SERVER_ERROR. The callback may be null, in which case results are dropped.
     */
    private void getChatMessages(final int limit, final String startFrom, final boolean merge, final FetchHistoryCallback callback) {
        if (null == ChatRoomManager.this.chatRoomChannel) {
            if (callback != null) {
                callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            }
            return;
        }
        if (!ChatRoomManager.this.isChatStarted) {
            if (callback != null) {
                callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            }
            return;
        }

        ChatRoomManager.this.chatRoomChannel.push("chat:history", ChatHistoryMapper.mapGetHistory(limit, startFrom, merge), new EnvelopeCallback() {
            @Override
            public void onSuccess(final Envelope envelope) {
                Log.d(tag, "onSuccess() called with: envelope = [" + envelope.toString() + "]");

                final CopyOnWriteArrayList<ChatMessage> messages = unwrapChatMessageEnvelope(envelope);
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            }

            @Override
            public void onError(final Envelope envelope) {
                if (callback != null) {
                    callback.onError(ErrorBuilder.build(ErrorType.SERVER_ERROR, "11306"));
                }
            }
        });
    }

    /**
     * Gets older chat messages according CHAT_HISTORY_LIMIT
     *
     * @param lastMessage The lowest message seen
     */
    @Override
    public void getOlderChatMessages(final ChatMessage lastMessage) {
        // Runs on the executor. If the chat is started, one page older than lastMessage is fetched
        // and synced. In both branches listeners get CHAT_HISTORY_OLDER with up to
        // CHAT_HISTORY_LIMIT cached messages that come before lastMessage, found by its local id.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isChatStarted) {
                    getChatMessages(CHAT_HISTORY_LIMIT, lastMessage.getServerId(), false, new FetchHistoryCallback() {
                        @Override
                        public void onSuccess(final CopyOnWriteArrayList<ChatMessage> chatMessages) {
                            Log.e(tag, "getOlderMessages before manipulation: " + chatMessages.size());
                            ChatMessageProvider.INSTANCE.syncChatMessages(chatMessages);
                            // The window is rebuilt from the cache after syncing, so it holds
                            // whatever part of the new page the provider placed before
                            // lastMessage.
                            notifyObservers(ChatRoomEvent.CHAT_HISTORY_OLDER, getLastMessages(lastMessage.getLocalId()));
                        }

                        @Override
                        public void onError(final GridError error) {
                            notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11306"));
                        }
                    });
                } else {
                    notifyObservers(ChatRoomEvent.CHAT_HISTORY_OLDER, getLastMessages(lastMessage.getLocalId()));
                }
            }
        });
    }

    /**
     * Sends CHAT:SET_SEEN command to Phoenix.
     */
    @Override
    public void setChatMessageSeen(final String messageServerId) {
        // Needs only a channel; unlike the send paths, it does not check isChatStarted. Success is
        // announced as CHAT_SET_SEEN with no argument.
        if (null == chatRoomChannel) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }

        chatRoomChannel.push("chat:set_seen", ChatMessageMapper.mapSetSeen(messageServerId), new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatRoomEvent.CHAT_SET_SEEN);
            }

            @Override
            public void onError(final GridError error) {
                notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11308"));
            }
        });
    }

    /**
     * Gets the local storage file of the message.
     *
     * @return File from the local storage.
     */
    @Override
    public File getFile(final ChatMessage message) {
        // Finds the local file by the same rule as startDownloading and unwrapChatMessageEnvelope:
        // the sanitized stored filename if the message has one, otherwise the name built from the
        // file service id and MIME type. This method does not check that the file exists.
        final FileStorageHelper storage = grid.getFileStorageHelperInternal();
        final ChatMessageData data = message.getChatMessageData();
        File file = null;
        final String storedFileName = toLocalFileName(data.getFilename());
        if (storedFileName != null) {
            file = storage.getFile(storedFileName);
        } else {
            file = storage.getFile(storage.createFileName(data.getFileServiceId(), data.getType()));
        }

        return file;
    }

    /**
     * Reduces a file name to its last path component, so that it names a file directly inside the storage folder.
     *
     * @return The plain file name, or null if there is none.
     */
    private String toLocalFileName(final String filename) {
        // Null and empty names give null, which callers take to mean "use the generated name".
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        // The greedy pattern removes everything up to the last slash or backslash. Examples:
        // "a/b/c.png" becomes "c.png", "..\\x.txt" becomes "x.txt", and "dir/" becomes empty.
        final String name = filename.replaceAll(".*[/\\\\]", "");
        // Empty, "." and ".." do not name a file inside the storage folder, so they also give
        // null.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    /**
     * Works on the head of the queue without removing it. The item stays at the head until one of
     * the completion paths calls removeDownloadQueueItem, which then starts the next one. The
     * queue must not be empty, because element() throws on an empty queue.
     */
    private void startDownloading() {
        //First get first download item in the queue
        final ChatMediaDownloadItem chatMediaDownloadItem = mediaDownloadItemQueue.element();
        final ChatMessage message = chatMediaDownloadItem.getMessage();
        final ChatFileTransferCallback callback = chatMediaDownloadItem.getCallback();
        final FileStorageHelper storage = grid.getFileStorageHelperInternal();
        final ChatMessageData data = message.getChatMessageData();
        final String fileServiceId = data.getFileServiceId();
        final String messageType = data.getType();

        File tempFile = null;
        final File finalFile;
        // The target file is chosen as in getFile; if it resolves to null for a "file" message,
        // its name is taken from the response below.
        final String storedFileName = toLocalFileName(data.getFilename());
        if (storedFileName != null) {
            tempFile = storage.getFile(storedFileName);
        } else {
            tempFile = storage.getFile(storage.createFileName(data.getFileServiceId(), data.getType()));
        }
        finalFile = tempFile;
        // DOWNLOADING is set, synced and announced before the link is requested;
        // clearDownloadQueue relies on this state to keep the head item.
        message.setState(ChatMessage.State.DOWNLOADING);

        final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
        messages.add(message);
        ChatMessageProvider.INSTANCE.syncChatMessages(messages);

        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);

        // Each callback path below ends with removeDownloadQueueItem, so the queue moves on after
        // success and failure alike.
        getDownloadLink(fileServiceId, new DriveLinkCallback() {
            @Override
            public void onSuccess(final DriveLinkResponse driveLinkResponse) {
                // A plain GET on the generated download link.
                final Request request = new Request.Builder()
                        .url(driveLinkResponse.generateDownloadLink())
                        .build();

                Endpoint endpoint = null;
                final Configuration configuration = GridProvider.INSTANCE.getConfiguration();
                if (configuration == null) {
                    Log.e(tag, "No Grid configuration available");
                    message.setState(ChatMessage.State.DEFAULT);
                    final CopyOnWriteArrayList<ChatMessage> msgs = new CopyOnWriteArrayList<>();
                    msgs.add(message);
                    ChatMessageProvider.INSTANCE.syncChatMessages(msgs);
                    callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                    // Download failures reset the state to DEFAULT and leave the message status
                    // unchanged.
                    removeDownloadQueueItem(chatMediaDownloadItem);
                    return;
                } else {
                    endpoint = configuration.getMainEndpoint();
                }

                FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request), new Callback() {
                    @Override
                    public void onResponse(final Call call, final Response response) {
                        ResponseBody body = null;
                        BufferedSink sink = null;
                        try {
                            File newFile = finalFile;
                            // Only "file" messages without a target file get a name from the
                            // response; the other types already have one.
                            if (message.getMessageType().equals("file") && newFile == null) {
                                String newFileName = null;
                                final String contentDispositionHeader = response.header("Content-Disposition");
                                if (contentDispositionHeader != null && !"".equals(contentDispositionHeader)) {
                                    // Captures the filename parameter up to the first quote or
                                    // whitespace. Example: attachment; filename="report.pdf" gives
                                    // report.pdf, which is then sanitized and stored on the
                                    // message data so that getFile finds it later.
                                    final Pattern compiledPattern = Pattern.compile("filename=['\"]?([^'\"\\s]+)['\"]?");
                                    final Matcher matcher = compiledPattern.matcher(contentDispositionHeader);
                                    if (matcher.find()) {
                                        newFileName = toLocalFileName(matcher.group(1));
                                        if (newFileName != null) {
                                            message.getChatMessageData().setFilename(newFileName);
                                        }
                                    }
                                }
                                // Without a usable name from the header, the generated id-and-type
                                // name is used.
                                if (newFileName == null) {
                                    newFileName = storage.createFileName(fileServiceId, messageType);
                                }
                                newFile = storage.getFile(newFileName);
                            }

                            body = response.body();
                            // A missing body ends the download as an error; the finally block
                            // still moves the queue on.
                            if (body == null) {
                                message.setState(ChatMessage.State.DEFAULT);
                                final CopyOnWriteArrayList<ChatMessage> messages1 = new CopyOnWriteArrayList<>();
                                messages1.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messages1);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                                return;
                            }

                            // contentLength is -1 when the server sends no length, and progress is
                            // then not reported.
                            final long contentLength = body.contentLength();
                            final BufferedSource source = body.source();

                            if (newFile == null) {
                                Log.e(tag, "downloadFile: failed to create a file.");
                                return;
                            }
                            // Okio.sink opens newFile for writing and replaces what it held
                            // before.
                            sink = Okio.buffer(Okio.sink(newFile));

                            long bytesRead = 0;
                            long progress = 0;

                            // Each pass reads at most CHUNK_SIZE bytes straight into the sink's
                            // buffer and reports progress after it when the length is known.
                            for (long readCount; (readCount = source.read(sink.buffer(), CHUNK_SIZE)) != -1; ) {
                                bytesRead += readCount;
                                if (contentLength > 0) {
                                    // Example: with contentLength 10000, reads of 2048 bytes
                                    // report 20, 40, 61 and 81, and finally 100 after the last
                                    // 1808 bytes.
                                    progress = 100 * bytesRead / contentLength;
                                    message.setProgress((int) progress);
                                    callback.onProgress(message, (int) progress);
                                }
                            }

                            sink.writeAll(source);
                            // flush writes the bytes held in the sink's buffer to newFile before
                            // the sink is closed.
                            sink.flush();
                            sink.close();
                            source.close();

                            // COMPLETE is synced before callback.onSuccess, so the callback sees
                            // the stored state.
                            message.setState(ChatMessage.State.COMPLETE);

                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onSuccess(message, fileServiceId, newFile);
                            Log.d(tag, "onResponse() downloadList called with: message.fileId = [" + fileServiceId + "], response = [" + response + "]");
                        } catch (final IOException e) {
                            Log.e(tag, e.getMessage(), e);
                            message.setState(ChatMessage.State.DEFAULT);
                            final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                            messages3.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                        } finally {
                            // Closing the body here, and the sink quietly, covers the early
                            // returns and exceptions above; the queue is moved on last.
                            if (body != null) {
                                body.close();
                            }
                            IOUtils.closeQuietly(sink);
                            Log.d(tag, "downloadFile: response.body.close()");
                            //Remove item from queue and notify items that are waiting to be downloaded.
                            removeDownloadQueueItem(chatMediaDownloadItem);
                        }
                    }

                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        // A network failure before any response gets the same reset and callback
                        // as the other errors.
                        message.setState(ChatMessage.State.DEFAULT);
                        final CopyOnWriteArrayList<ChatMessage> messages4 = new CopyOnWriteArrayList<>();
                        messages4.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messages4);
                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                        //Remove item from queue and notify items that are waiting to be downloaded.
                        removeDownloadQueueItem(chatMediaDownloadItem);
                    }
                });
            }

            @Override
            public void onError(final GridError error) {
                // A failed link request passes the channel's error to the callback unchanged.
                message.setState(ChatMessage.State.DEFAULT);
                final CopyOnWriteArrayList<ChatMessage> messages5 = new CopyOnWriteArrayList<>();
                messages5.add(message);
                ChatMessageProvider.INSTANCE.syncChatMessages(messages5);
                callback.onError(message, error);
                //Remove item from queue and notify items that are waiting to be downloaded.
                removeDownloadQueueItem(chatMediaDownloadItem);
            }
        });
    }

    /**
     * Adds the message's file to the download queue asynchronously.
     */
    @Override
    public void downloadFile(final ChatMessage message, final ChatFileTransferCallback callback) {
        // A null message is ignored; otherwise the item is queued on the executor, so
        // addDownloadQueueItem runs after any earlier executor tasks.
        if (message == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                addDownloadQueueItem(new ChatMediaDownloadItem(message, callback));
            }
        });
    }

    /**
     * Synchronized, so listener callbacks run while this manager's lock is held. Each event fixes
     * the type of args[0]: the chat id String for CHAT_OPENED and CHAT_CLOSED, a GridError for
     * CHAT_ERROR and ERROR, a ChatMessage for the message events, a list for the history events,
     * and nothing for CHAT_SET_SEEN. Passing another type fails with ClassCastException, and a
     * missing argument with ArrayIndexOutOfBoundsException.
     */
    @Override
    protected synchronized void notifyObservers(final ChatRoomEvent what, final Object... args) {
        for (final ChatRoomListener listener : mSubscriberList) {
            switch (what) {
                case CHAT_OPENED:
                    listener.onChatOpened((String) args[0]);
                    break;
                case CHAT_CLOSED:
                    listener.onChatClosed((String) args[0]);
                    break;
                case CHAT_ERROR:
                    listener.onChatError((GridError) args[0]);
                    break;
                case CHAT_MESSAGE_ADDED:
                    listener.onChatMessageAdded((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_UPDATED:
                    listener.onChatMessageUpdated((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_REMOVED:
                    listener.onChatMessageRemoved((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_STATUS_UPDATED:
                    listener.onChatMessageStatusUpdated((ChatMessage) args[0]);
                    break;
                case CHAT_HISTORY:
                    listener.onChatHistory((CopyOnWriteArrayList<ChatMessage>) args[0]);
                    break;
                case CHAT_HISTORY_OLDER:
                    listener.onChatHistoryOlder((CopyOnWriteArrayList<ChatMessage>) args[0]);
                    break;
                case CHAT_SET_SEEN:
                    listener.onChatSetSeen();
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
                default:
                    Log.e(tag, "Event not supported: " + what);
            }
        }
    }

    /**
     * Same dispatch for internal subscribers, but not synchronized. CHAT_ERROR has no case here
     * and falls to the default branch, which only logs.
     */
    @Override
    protected void notifyInternalObservers(final ChatRoomEvent what, final Object... args) {
        for (final ChatRoomListener listener : mSubscriberInternalList) {
            switch (what) {
                case CHAT_OPENED:
                    listener.onChatOpened((String) args[0]);
                    break;
                case CHAT_CLOSED:
                    listener.onChatClosed((String) args[0]);
                    break;
                case CHAT_MESSAGE_ADDED:
                    listener.onChatMessageAdded((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_UPDATED:
                    listener.onChatMessageUpdated((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_REMOVED:
                    listener.onChatMessageRemoved((ChatMessage) args[0]);
                    break;
                case CHAT_MESSAGE_STATUS_UPDATED:
                    listener.onChatMessageStatusUpdated((ChatMessage) args[0]);
                    break;
                case CHAT_HISTORY:
                    listener.onChatHistory((CopyOnWriteArrayList<ChatMessage>) args[0]);
                    break;
                case CHAT_HISTORY_OLDER:
                    listener.onChatHistoryOlder((CopyOnWriteArrayList<ChatMessage>) args[0]);
                    break;
                case CHAT_SET_SEEN:
                    listener.onChatSetSeen();
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
                default:
                    Log.e(tag, "Event not supported: " + what);
            }
        }
    }

    /**
     * Sends FILE:ADD command to Phoenix.
     */
    private void addFile(final String fileId, final PushCallback callback) {
        // Registers an uploaded file with the room by its file service id. The upload paths call
        // it only after HTTP 200 and push CHAT:SEND only once it succeeds; without a channel the
        // callback fails at once.
        Log.d(tag, "addFile() called with: fileId = [" + fileId + "], callback = [" + callback + "]");

        if (null == chatRoomChannel) {
            Log.w(tag, "addFile: chat room channel is null");
            callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }

        final DriveLinkParams params = new DriveLinkParams(fileId);
        chatRoomChannel.push("file:add", DriveLinkParamsMapper.MAP.toJson(params), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "addFile onSuccess: fileId = [" + fileId + "]");
                callback.onSuccess();
            }

            @Override
            public void onError(final GridError error) {
                Log.d(tag, "addFile onError: " + error.toString());
                callback.onError(error);
            }
        });
    }

    /**
     * Builds the body of the multipart upload part. Its content type is the detected MIME type and
     * its length is file.length(), so OkHttp sends an exact size; writeTo streams the file and
     * reports progress on both the message and the callback.
     */
    private RequestBody uploadRequestBody(final ChatMessage message, final MediaType contentType, final File file, final ChatFileTransferCallback callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(final BufferedSink bufferedSink) {
                try (final Source source = Okio.source(file); Buffer buffer = new Buffer()) {
                    // Example: a 5000-byte file reports 40, 81 and 100. A zero-length file ends
                    // the loop on the first read, before any division.
                    long uploadedBytesSize = 0L, totalBytesSize = contentLength();
                    try {
                        for (long readCount; (readCount = source.read(buffer, CHUNK_SIZE)) != -1; ) {
                            // Each chunk read into buffer is moved to bufferedSink, which leaves
                            // the buffer empty for the next read.
                            bufferedSink.write(buffer, readCount);
                            uploadedBytesSize += readCount;
                            final long progress = 100 * uploadedBytesSize / totalBytesSize;
                            message.setProgress((int) progress);
                            callback.onProgress(message, (int) progress);
                        }
                    } catch (final Exception e) {
                        Log.e(tag, "writeTo: ", e);
                    }
                } catch (final Exception e) {
                    Log.e(tag, "writeTo: ", e);
                }
            }
        };
    }

    /**
     * Sends FILE:GET_UPLOAD_LINK command to Phoenix.
     */
    private void getUploadLink(final DriveLinkCallback callback) {
        // Asks for an upload slot with an empty JSON object as payload. The reply's "response"
        // node is turned into text with toString and parsed by Gson into DriveLinkResponse, whose
        // id becomes the message's fileServiceId.
        Log.d(tag, "getUploadLink() called with: callback = [" + callback + "]");

        if (null == chatRoomChannel) {
            Log.w(tag, "getUploadLink: chat room channel is null");
            return;
        }

        final ObjectNode objectNode = new ObjectMapper().createObjectNode();

        chatRoomChannel.push("file:get_upload_link", objectNode, new EnvelopeCallback() {
            @Override
            public void onSuccess(final Envelope envelope) {
                Log.d(tag, "getUploadLink: onSuccess() called with: envelope = [" + envelope + "]");
                final String response = envelope.getPayload().get("response").toString();
                final DriveLinkResponse driveLinkResponse = gson.fromJson(response, DriveLinkResponse.class);
                if (callback != null) {
                    callback.onSuccess(driveLinkResponse);
                }
            }

            @Override
            public void onError(final GridError error) {
                Log.d(tag, "getUploadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Sends FILE:GET_DOWNLOAD_LINK command to Phoenix.
     */
    private void getDownloadLink(final String fileServiceId, final DriveLinkCallback callback) {
        // Same request and parsing as getUploadLink, except that the payload carries the file
        // service id, built by DriveLinkParamsMapper.
        Log.d(tag, "getDownloadLink() called with: callback = [" + callback + "]");

        if (null == chatRoomChannel) {
            Log.w(tag, "getDownloadLink: chat room channel is null");
            return;
        }

        final DriveLinkParams params = new DriveLinkParams(fileServiceId);
        chatRoomChannel.push("file:get_download_link", DriveLinkParamsMapper.MAP.toJson(params), new EnvelopeCallback() {
            @Override
            public void onSuccess(final Envelope envelope) {
                Log.d(tag, "getDownloadLink: onSuccess() called with: envelope = [" + envelope + "]");
                final String response = envelope.getPayload().get("response").toString();
                final DriveLinkResponse driveLinkResponse = gson.fromJson(response, DriveLinkResponse.class);
                if (callback != null) {
                    callback.onSuccess(driveLinkResponse);
                }
            }

            @Override
            public void onError(final GridError error) {
                Log.d(tag, "getDownloadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Handles a message the server pushes for the open room. The mapped message is synced first,
     * then looked up in the provider's list so that listeners receive the stored instance. A
     * non-empty added set means CHAT_MESSAGE_ADDED; otherwise the push changed a known message and
     * CHAT_MESSAGE_UPDATED is sent. A failed sync produces no event.
     */
    private void handleChatMessage(final Envelope envelope) {
        final ChatMessage message = ChatMessageMapper.mapIncomingMessage(envelope.getPayload());

        // Payloads the mapper cannot turn into a message are dropped.
        if (null == message) {
            return;
        }

        message.setRoomId(chatRoomChannel.getChatId());

        final CopyOnWriteArrayList<ChatMessage> newMessages = new CopyOnWriteArrayList<>();
        newMessages.add(message);
        final ChatMessageSyncResult result = ChatMessageProvider.INSTANCE.syncChatMessages(newMessages);

        if (!result.isSuccess()) {
            return;
        }

        final CopyOnWriteArrayList<ChatMessage> chatMessageList = ChatMessageProvider.INSTANCE.getChatMessages();
        final ChatMessage item = chatMessageList.get(chatMessageList.indexOf(message));

        if (!result.getAdded().isEmpty()) {
            notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, item);
        } else {
            notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, item);
        }
    }

    /**
     * Marks each cached message whose server id equals the status id as SEEN, then syncs and
     * announces it. Messages without a server id never match, and the mapped status is read only
     * for its id.
     */
    private void handleChatMessageStatus(final Envelope envelope) {
        final ChatMessageStatus status = ChatMessageMapper.mapIncomingStatus(envelope.getPayload());

        for (final ChatMessage chatMessage : ChatMessageProvider.INSTANCE.getChatMessages()) {
            if (chatMessage.getServerId() != null && chatMessage.getServerId().equals(status.getStatusId())) {
                chatMessage.setStatus(ChatMessage.Status.SEEN);
                final CopyOnWriteArrayList<ChatMessage> newMessages = new CopyOnWriteArrayList<>();
                newMessages.add(chatMessage);
                ChatMessageProvider.INSTANCE.syncChatMessages(newMessages);
                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_STATUS_UPDATED, chatMessage);
            }
        }
    }

    /**
     * Builds an outgoing message with a random UUID local id, the open chat as room, OUTGOING
     * direction, the active user's id, status SENDING and the current UTC time. It needs an open
     * channel, and callers treat the GeneralSecurityException it declares as a failed send.
     */
    private ChatMessage generateChatMessage(final ChatMessageData chatMessageData, String type) throws GeneralSecurityException {
        final ChatMessage message = new ChatMessage();
        message.setLocalId(generateChatMessageId());
        message.setRoomId(chatRoomChannel.getChatId());
        message.setDirection(ChatMessage.Direction.OUTGOING);
        message.setFromId(AuthModelProvider.INSTANCE.getActiveModel().getUserId());
        message.setMessageType(type);
        message.setStatus(ChatMessage.Status.SENDING);
        message.setCreatedAt(JodaTimeHelper.getCurrentTimeUTC());
        message.setChatMessageData(chatMessageData);

        return message;
    }

    private String generateChatMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Records nothing. It only checks that the event is CHAT_OPENED or CHAT_CLOSED, and throws
     * IllegalStateException for any other ChatRoomEvent.
     */
    private void setChatConnectionState(final ChatRoomEvent connectionState) {
        switch (connectionState) {
            case CHAT_OPENED:
                break;
            case CHAT_CLOSED:
                break;
            default:
                throw new IllegalStateException("Chat connection state can be only CHAT_OPENED or CHAT_CLOSED");
        }
    }

    /**
     * Same five steps as sendImageMessage with type "video"; the size is also logged once
     * validation passes.
     */
    @Override
    public void sendVideoMessage(final String filepath, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper storage = grid.getFileStorageHelperInternal();

                // 1. Validate file MIME type
                final String mimeType = storage.getMimeType(filepath);

                if (mimeType == null || !storage.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                if (storage.getFileSize(filepath) > MAX_FILE_SIZE_IN_BITES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }
                Log.e(tag, "sendVideoMessage fileSize: " + storage.getFileSize(filepath));

                // 2. Get an upload link
                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(final DriveLinkResponse driveLinkResponse) {
                        final ChatMessageData chatMessageData = new ChatMessageData();
                        final long fileSize = storage.getFileSize(filepath);
                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(driveLinkResponse.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        // 3. Insert a new video message to the local DB
                        final ChatMessage message;

                        try {
                            message = generateChatMessage(chatMessageData, "video");
                        } catch (final GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            // sendImageMessage reports an ERROR event at this point, while video
                            // reports CHAT_ERROR.
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            return;
                        }

                        message.setState(ChatMessage.State.UPLOADING);

                        final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                        messages.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                        final File fileFrom = new File(filepath);
                        // Stored under the id-and-type name, which is the name getFile resolves
                        // for a message without a filename.
                        final String localFileName = storage.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            storage.createFile(localFileName, FileUtils.readFileToByteArray(fileFrom));
                        } catch (final IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = storage.getFile(localFileName);

                        // 4. Upload the file to Drive with progress
                        final MultipartBody multipartBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(message, MediaType.parse(mimeType), file, callback))
                                .build();
                        final Request request = new Request.Builder()
                                .url(driveLinkResponse.generateLink())
                                .post(multipartBody)
                                .build();

                        Endpoint endpoint = null;
                        final Configuration configuration = GridProvider.INSTANCE.getConfiguration();
                        if (configuration == null) {
                            Log.e(tag, "No Grid configuration available");
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = configuration.getMainEndpoint();
                        }

                        FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request), new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                message.setStatus(ChatMessage.Status.ERROR);
                                final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                                messages2.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) throws IOException {
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                final String stringBody = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + stringBody + "]");

                                if (callback != null) {
                                    // As for images, only status 200 leads on to FILE:ADD and
                                    // CHAT:SEND; the message keeps UPLOADING until CHAT:SEND is
                                    // acknowledged.
                                    if (response.code() == 200) {
                                        callback.onSuccess(message, chatMessageData.getFileServiceId(), file);

                                        // 5. Attach the video to the message
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        message.setStatus(ChatMessage.Status.SENT);
                                                        message.setState(ChatMessage.State.COMPLETE);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }

                                                    @Override
                                                    public void onError(final GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        message.setStatus(ChatMessage.Status.ERROR);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final GridError error) {
                                                callback.onError(message, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    /**
     * Same five steps as sendVideoMessage with type "audio".
     */
    @Override
    public void sendAudioMessage(final String filepath, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper storage = grid.getFileStorageHelperInternal();

                // 1. Validate file MIME type
                final String mimeType = storage.getMimeType(filepath);

                if (mimeType == null || !storage.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                if (storage.getFileSize(filepath) > MAX_FILE_SIZE_IN_BITES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                // 2. Get an upload link
                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(final DriveLinkResponse driveLinkResponse) {
                        final ChatMessageData chatMessageData = new ChatMessageData();
                        final long fileSize = storage.getFileSize(filepath);
                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(driveLinkResponse.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        // 3. Insert a new audio message to the local DB
                        final ChatMessage message;

                        try {
                            message = generateChatMessage(chatMessageData, "audio");
                        } catch (final GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            return;
                        }

                        message.setState(ChatMessage.State.UPLOADING);

                        final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                        messages.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                        final File fileFrom = new File(filepath);
                        final String localFileName = storage.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            storage.createFile(localFileName, FileUtils.readFileToByteArray(fileFrom));
                        } catch (final IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = storage.getFile(localFileName);

                        // 4. Upload the file to Drive with progress
                        final MultipartBody multipartBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(message, MediaType.parse(mimeType), file, callback))
                                .build();
                        final Request request = new Request.Builder()
                                .url(driveLinkResponse.generateLink())
                                .post(multipartBody)
                                .build();

                        Endpoint endpoint = null;
                        final Configuration configuration = GridProvider.INSTANCE.getConfiguration();
                        if (configuration == null) {
                            Log.e(tag, "No Grid configuration available");
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = configuration.getMainEndpoint();
                        }

                        FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request), new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                message.setStatus(ChatMessage.Status.ERROR);
                                final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                                messages2.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) throws IOException {
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                final String stringBody = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + stringBody + "]");

                                if (callback != null) {
                                    if (response.code() == 200) {
                                        // The caller is told of success when the upload returns
                                        // 200, before the room has received the message through
                                        // CHAT:SEND.
                                        callback.onSuccess(message, chatMessageData.getFileServiceId(), file);

                                        // 5. Attach the audio to the message
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        message.setStatus(ChatMessage.Status.SENT);
                                                        message.setState(ChatMessage.State.COMPLETE);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }

                                                    @Override
                                                    public void onError(final GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        message.setStatus(ChatMessage.Status.ERROR);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final GridError error) {
                                                callback.onError(message, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    /**
     * Same five steps as the other uploads with type "file", but the message keeps a file name.
     * storage.getFileName(filename) serves both as the filename stored on the message and as the
     * name of the local copy, and the size comes from the source File rather than from the storage
     * helper.
     */
    @Override
    public void sendFileMessage(final String filepath, final String filename, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "sendFileMessage() called with: filepath = [" + filepath + "], text = [" + text +
                        "], callback = [" + String.valueOf(callback) + "]");
                if (null == chatRoomChannel) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper storage = grid.getFileStorageHelperInternal();

                // 1. Validate file MIME type
                final String mimeType = storage.getMimeType(filepath);

                if (mimeType == null || !storage.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                if (storage.getFileSize(filepath) > MAX_FILE_SIZE_IN_BITES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                // 2. Get an upload link
                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(final DriveLinkResponse driveLinkResponse) {
                        final File fileFrom = new File(filepath);
                        final ChatMessageData chatMessageData = new ChatMessageData();
                        // Because the message has a filename, getFile and startDownloading find
                        // this copy through toLocalFileName(fileName) and not through the
                        // generated id-and-type name.
                        final String fileName = storage.getFileName(filename);
                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(driveLinkResponse.getId());
                        chatMessageData.setFilename(fileName);
                        // File.length() gives 0 for a missing file; the validation above used the
                        // helper's size instead.
                        chatMessageData.setSize(fileFrom.length());
                        chatMessageData.setType(mimeType);

                        // 3. Insert a new file message to the local DB
                        final ChatMessage message;

                        try {
                            message = generateChatMessage(chatMessageData, "file");
                        } catch (final GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            return;
                        }

                        message.setState(ChatMessage.State.UPLOADING);

                        final CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();
                        messages.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messages);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, message);

                        try {
                            storage.createFile(fileName, FileUtils.readFileToByteArray(fileFrom));
                        } catch (final IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = storage.getFile(fileName);

                        Log.d(tag, "onSuccess() called with: response = [" + driveLinkResponse + "]");

                        // 4. Upload the file to Drive with progress
                        final MultipartBody multipartBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(message, MediaType.parse(mimeType), file, callback))
                                .build();
                        final Request request = new Request.Builder()
                                .url(driveLinkResponse.generateLink())
                                .post(multipartBody)
                                .build();

                        Endpoint endpoint = null;
                        final Configuration configuration = GridProvider.INSTANCE.getConfiguration();
                        if (configuration == null) {
                            Log.e(tag, "No Grid configuration available");
                            message.setStatus(ChatMessage.Status.ERROR);
                            final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                            messages2.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = configuration.getMainEndpoint();
                        }

                        FirebasePerfOkHttpClient.enqueue(OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request), new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");

                                message.setStatus(ChatMessage.Status.ERROR);
                                final CopyOnWriteArrayList<ChatMessage> messages2 = new CopyOnWriteArrayList<>();
                                messages2.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messages2);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) throws IOException {
                                //noinspection ConstantConditions Let's do NPE here if something went wrong
                                final String stringBody = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "]," +
                                        " response = [" + response.code() + " : " + stringBody + "]");

                                if (callback != null) {
                                    if (response.code() == 200) {
                                        callback.onSuccess(message, chatMessageData.getFileServiceId(), file);

                                        // 5. Attach the file to the message
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(message), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        message.setStatus(ChatMessage.Status.SENT);
                                                        message.setState(ChatMessage.State.COMPLETE);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }

                                                    @Override
                                                    public void onError(final GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        message.setStatus(ChatMessage.Status.ERROR);
                                                        final CopyOnWriteArrayList<ChatMessage> messages3 = new CopyOnWriteArrayList<>();
                                                        messages3.add(message);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messages3);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final GridError error) {
                                                callback.onError(message, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }
                                // The body was already consumed by string() above; closing it
                                // releases the response's resources.
                                final ResponseBody body = response.body();
                                if (body != null) {
                                    body.close();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    /**
     * Runs on the calling thread and needs an open, started chat and a message with a server id; a
     * message known only locally is skipped after a log line. Success and failure go to the given
     * callback, and failures also go to observers as ERROR. ChatMessageProvider is not updated
     * here.
     */
    @Override
    public void deleteChatMessage(final ChatMessage chatMessage, final ChatDeleteMessageCallback callback) {
        if (null == chatRoomChannel) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }
        if (!isChatStarted) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            return;
        }

        if (chatMessage.getServerId() == null || chatMessage.getServerId().isEmpty()) {
            Log.e(tag, "deleteChatMessage: could not delete the message, no server id.");
            return;
        }
        // The payload holds only the message's server id.
        final ChatMapper mapper = new ChatMapper();
        chatRoomChannel.push(
                "chat:delete",
                mapper.mapChatMessageDelete(chatMessage.getServerId()),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess(chatMessage);
                    }

                    @Override
                    public void onError(final GridError error) {
                        callback.onError(chatMessage, error);
                        notifyObservers(ChatRoomEvent.ERROR, error);
                    }
                });
    }

    /**
     * Adds item to download queue.
     */
    private synchronized void addDownloadQueueItem(final ChatMediaDownloadItem chatMediaDownloadItem) {
        // Synchronized with removeDownloadQueueItem, so the empty check and the add cannot
        // interleave with a removal. Duplicates are detected with ChatMediaDownloadItem.equals and
        // dropped. An empty queue means nothing is downloading, so the item becomes the head and
        // starts at once; otherwise it waits, marked WAITING_FOR_DOWNLOAD.
        Log.d(tag, "addDownloadItem() called with: item = [" + chatMediaDownloadItem + "]");
        // contains decides; the ternary only turns the result into a nullable reference.
        final ChatMediaDownloadItem existingItem = mediaDownloadItemQueue.contains(chatMediaDownloadItem) ? chatMediaDownloadItem : null;
        if (existingItem != null) {
            Log.d(tag, "addDownloadItem(): Item is already in download queue.");
            return;
        }
        if (mediaDownloadItemQueue.peek() == null) {
            mediaDownloadItemQueue.add(chatMediaDownloadItem);
            startDownloading();
        } else {
            // WAITING_FOR_DOWNLOAD is announced to listeners but not synced to
            // ChatMessageProvider.
            chatMediaDownloadItem.getMessage().setState(ChatMessage.State.WAITING_FOR_DOWNLOAD);
            notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMediaDownloadItem.getMessage());
            mediaDownloadItemQueue.add(chatMediaDownloadItem);
        }
    }

    /**
     * Removes item from download queue.
     */
    private synchronized void removeDownloadQueueItem(final ChatMediaDownloadItem chatMediaDownloadItem) {
        // Removes the finished item and starts the new head if there is one, so downloads run one
        // at a time. Example: with A downloading and B and C queued, A's completion removes A and
        // starts B, while C stays WAITING_FOR_DOWNLOAD.
        Log.d(tag, "removeDownloadQueueItem() called with: item = [" + chatMediaDownloadItem + "]");

        mediaDownloadItemQueue.remove(chatMediaDownloadItem);
        //Check if queue is not empty to start next item download.
        if (mediaDownloadItemQueue.peek() != null) {
            startDownloading();
        }

        Log.d(tag, "removeDownloadQueueItem() called with: media download queue size = [" + mediaDownloadItemQueue.size() + "]");
    }

    /**
     * Clears items that are waiting for downloading in queue.
     */
    private void clearDownloadQueue() {
        // Called from closeChat, whose lock covers it. Waiting items go back to DEFAULT and are
        // dropped. The head is kept if it is still DOWNLOADING, so a download queued afterwards
        // finds the queue non-empty and waits behind it instead of starting alongside it.
        Log.d(tag, "clearDownloadQueue() called");

        // Read before the loop and the clear, because clear loses the head.
        final ChatMediaDownloadItem currentItem = mediaDownloadItemQueue.peek();

        for (final ChatMediaDownloadItem item : mediaDownloadItemQueue) {
            if (!item.getMessage().getState().equals(ChatMessage.State.DOWNLOADING)) {
                item.getMessage().setState(ChatMessage.State.DEFAULT);
            }
        }

        mediaDownloadItemQueue.clear();

        //Adds the current item back to the queue if it is still being downloaded.
        if (currentItem != null && currentItem.getMessage().getState().equals(ChatMessage.State.DOWNLOADING)) {
            mediaDownloadItemQueue.add(currentItem);
        }
        Log.d(tag, "clearDownloadQueue() called with: media download queue size = [" + mediaDownloadItemQueue.size() + "]");
    }

    /**
     * Event kinds for notifyObservers and notifyInternalObservers; CHAT_OPENED and CHAT_CLOSED are
     * also the only values setChatConnectionState accepts.
     */
    enum ChatRoomEvent {
        CHAT_ERROR,
        CHAT_OPENED,
        CHAT_CLOSED,
        CHAT_MESSAGE_ADDED,
        CHAT_MESSAGE_UPDATED,
        CHAT_MESSAGE_REMOVED,
        CHAT_MESSAGE_STATUS_UPDATED,
        CHAT_HISTORY,
        CHAT_HISTORY_OLDER,
        CHAT_SET_SEEN,
        ERROR
    }
}
