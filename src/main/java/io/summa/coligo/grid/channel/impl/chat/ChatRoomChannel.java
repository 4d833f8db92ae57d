/*
 * Wraps one channel on topic Summa.Meeting.Api.Room for a single chat; the chatId is sent as
 * meeting_id when joining. join() opens the channel, and only after the server accepts it
 * subscribes to chat:message and chat:message_status, so each such event reaches internal
 * subscribers as an Envelope. push() sends commands on the joined channel and close() ends it.
 * Results of join and push go to the callbacks passed in, while public observers are never
 * notified.
 */
package io.summa.coligo.grid.channel.impl.chat;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.BaseManager;
import io.summa.coligo.grid.SocketProvider;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.chat.ChatRoomChannelListener;
import io.summa.coligo.grid.chatroom.ChatRoomJoinCallback;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.mapper.ChatRoomJoinPayloadMapper;
import io.summa.coligo.grid.model.ChatRoomJoinPayload;
import io.summa.coligo.grid.phoenix.Channel;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

public class ChatRoomChannel extends BaseManager<ChatRoomChannelListener, ChatRoomChannel.ChatRoomEvent> {

    /**
     * Internal event kinds, each matched to one server event name below and dispatched in
     * notifyInternalObservers.
     */
    enum ChatRoomEvent {ON_CHAT_MESSAGE, ON_CHAT_MESSAGE_STATUS}

    private final SocketProvider socketProvider;
    private final String chatId;
    private Channel channel;
    private final String tag;
    private static final String CHANNEL_NAME = "Summa.Meeting.Api.Room";
    /**
     * Set to 3.0 in the constructor; it is protected and not final, so it can be changed before
     * join() sends it with the chat id.
     */
    protected String apiVersion;

    private static final String ON_CHAT_MESSAGE = "chat:message";
    private static final String ON_CHAT_MESSAGE_STATUS = "chat:message_status";

    public ChatRoomChannel(String chatId, SocketProvider socketProvider) {
        this.chatId = chatId;
        this.socketProvider = socketProvider;

        apiVersion = "3.0";
        tag = getClass().getSimpleName();
    }

    /**
     * Reports to the given callback, not to observers. A missing socket gives CHANNEL_ERROR 11304,
     * a server error reply gives SERVER_ERROR 11304, and a send failure gives CHANNEL_ERROR 11305.
     */
    public void join(final ChatRoomJoinCallback callback) {
        final Socket socket = socketProvider.obtain();
        if (socket == null) {
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        ChatRoomJoinParameters params = new ChatRoomJoinParameters(apiVersion, chatId);
        channel = socket.chan(getName(), ChatRoomJoinParamsMapper.MAP.toJson(params));

        try {
            channel.join().receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                    // Listeners are attached only once the join succeeds, and before the callback
                    // runs, so events arriving afterwards already reach subscribers.
                    registerListeners();
                    // The reply envelope is mapped to a ChatRoomJoinPayload that is handed to the
                    // caller.
                    ChatRoomJoinPayload chatRoomJoinPayload = ChatRoomJoinPayloadMapper.mapToChatRoomJoinPayload(envelope);
                    callback.onSuccess(chatRoomJoinPayload);
                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    callback.onError(ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode()));
                }
            });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Closes the channel if one was created. The field is not cleared, so later push or canPush
     * calls still see the closed channel.
     */
    public void close() {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Requires join() to have created the channel; before that the field is null and this call
     * throws NullPointerException.
     */
    public boolean canPush() {
        return channel.canPush();
    }

    /**
     * Same checks as in ChatManagementChannel.push, run on the caller's thread. Here an
     * EnvelopeCallback gets the raw envelope on both success and error, while other callbacks get
     * onSuccess() or a GridError from ErrorBuilder.transform.
     */
    public void push(final String command, final JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }
        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + command + "], node = [" + payload + "], callback = [" + callback + "]");
        try {
            if (payload != null) {
                Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            }
            channel.push(command, payload).receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onSuccess(envelope);
                    } else {
                        callback.onSuccess();
                    }
                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onError(envelope);
                    } else {
                        callback.onError(ErrorBuilder.transform(envelope));
                    }

                }
            });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Each registration forwards the whole server envelope, which notifyInternalObservers casts
     * back from args[0].
     */
    private void registerListeners() {
        channel.on(ON_CHAT_MESSAGE, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                notifyInternalObservers(ChatRoomEvent.ON_CHAT_MESSAGE, envelope);
            }
        });
        channel.on(ON_CHAT_MESSAGE_STATUS, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                notifyInternalObservers(ChatRoomEvent.ON_CHAT_MESSAGE_STATUS, envelope);
            }
        });
    }

    public String getChatId() {
        return chatId;
    }

    protected String getErrorCode() {
        return "11304";
    }

    protected String getIoErrorCode() {
        return "11305";
    }

    public String getName() {
        return CHANNEL_NAME;
    }

    /**
     * Left empty, so nothing is delivered to public observers from this channel.
     */
    @Override
    protected void notifyObservers(ChatRoomEvent event, Object... args) {

    }

    @Override
    protected void notifyInternalObservers(ChatRoomEvent event, Object... args) {
        // Every internal subscriber gets each event. args[0] must be an Envelope, as
        // registerListeners passes, or the cast fails.
        for (ChatRoomChannelListener channelListener : mSubscriberInternalList) {
            switch (event) {
                case ON_CHAT_MESSAGE:
                    channelListener.onChatMessage((Envelope) args[0]);
                    break;
                case ON_CHAT_MESSAGE_STATUS:
                    channelListener.onChatMessageStatus((Envelope) args[0]);
                    break;
            }
        }
    }
}
