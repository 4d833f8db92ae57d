/*
 * Authentication channel driven by socket lifecycle events. Each onOpen creates and joins a fresh
 * channel, while onClosing and onClose mark it not joined and report a SOCKET_ERROR to internal
 * observers. A successful join reply sets the joined flag that isJoined exposes and emits JOINED
 * without the envelope. push runs on the executor. On reply it hands the raw envelope to an
 * EnvelopeCallback, or gives any other PushCallback plain success or a transformed GridError.
 * Failures before any reply use this channel's codes 11400 and 11401.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.EmptyJoinParams;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.mapper.EmptyJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.socket.PhoenixSocketListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthChannel extends GridChannel implements PhoenixSocketListener {

    public static final String CHANNEL_NAME = "Summa.IAM.Api.Authenticate";

    /**
     * Set true only in the join ok handler and false on onClosing and onClose. It is an
     * AtomicBoolean, so the latest value written by these callbacks is visible to whichever thread
     * calls isJoined.
     */
    private AtomicBoolean joined;

    public AuthChannel() {
        // Log lines from this channel are labelled with the simple class name.
        tag = AuthChannel.class.getSimpleName();
        joined = new AtomicBoolean();
    }

    @Override
    public void onOpen() {
        Log.v(tag, "socket event: onOpen() called");
        // Every socket open triggers a join, so after a close the next open builds and joins a new
        // channel object.
        join();
    }

    @Override
    public void onClosing() {
        // The flag is cleared before observers are notified, so anything reacting to the error
        // already sees isJoined false.
        joined.set(false);
        Log.v(tag, "socket event: onClosing() called");
        // onClosing and onClose carry different socket error codes, 12100 and 10401, which lets
        // observers tell the two events apart.
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
    }

    @Override
    public void onClose() {
        joined.set(false);
        Log.v(tag, "socket event: onClose() called");
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
    }

    /**
     * Raw socket messages are not used. Replies reach this class through the receive handlers set
     * in join and push.
     */
    @Override
    public void onMessage(Object... message) {
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        // Sent as the version in the join params; the alerter and avatar channels join with 1.0
        // instead.
        return "2.0";
    }

    @Override
    protected String getErrorCode() {
        return "11400";
    }

    @Override
    protected String getIoErrorCode() {
        return "11401";
    }

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();
        // With no socket, observers get CHANNEL_ERROR 11400 and channel keeps its previous value.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        EmptyJoinParams joinParams = new EmptyJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), EmptyJoinParamsMapper.MAP.toJson(joinParams));
        try {
            // The ok handler runs registerListeners, then sets joined, then notifies. This order
            // means observers receiving JOINED already find isJoined true.
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            registerListeners();
                            joined.set(true);
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // Join rejections are converted from the reply envelope, which keeps
                            // the server's error rather than the local code 11400.
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Send failures during join, including IllegalStateException, become CHANNEL_ERROR
            // with the IO code 11401.
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);
        // Runs on the executor, so push returns immediately and its outcome reaches the callback
        // later.
        executor.execute(new Runnable() {

            @Override
            public void run() {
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

                Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");
                try {
                    Log.d(tag, "push() called with: = [" + node.toString() + "]");
                    channel.push(command, node).receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            if (callback != null) {
                                // An EnvelopeCallback needs the reply payload, so it receives the
                                // envelope. Any other callback only learns that the push
                                // succeeded.
                                if (callback instanceof EnvelopeCallback) {
                                    ((EnvelopeCallback) callback).onSuccess(envelope);
                                } else {
                                    callback.onSuccess();
                                }
                            }
                        }
                    }).receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            if (callback != null) {
                                // Error replies follow the same split: an EnvelopeCallback gets
                                // the raw envelope, and other callbacks get the envelope
                                // transformed into a GridError.
                                if (callback instanceof EnvelopeCallback) {
                                    ((EnvelopeCallback) callback).onError(envelope);
                                } else {
                                    callback.onError(ErrorBuilder.transform(envelope));
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    // A send failure is reported with the IO code 11401 and no reply handlers are
                    // registered.
                    Log.e(tag, "push() called with: call ioException", e);
                    if (callback != null) {
                        callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                    }
                }
            }
        });
    }

    private void registerListeners() {
    }

    /**
     * True once a join has succeeded and no socket closing or close has been seen since.
     */
    public boolean isJoined() {
        return joined.get();
    }
}
