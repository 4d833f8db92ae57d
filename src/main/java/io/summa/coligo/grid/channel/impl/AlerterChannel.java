/*
 * Joins the alerter channel on the socket, sending the API version as its join params, and reports
 * the join outcome to internal observers as a JOINED or ERROR event. push runs on the shared
 * executor and reports each outcome through its PushCallback: no channel, a channel that cannot
 * push, an IOException, or the ok/error reply. When onError receives error code 11802, the channel
 * sends phx_leave through its own push. That call passes a null payload, which push has to
 * tolerate. Before join has assigned channel, push reports this channel's code 10800 to the
 * callback.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.base.EmptyJoinParams;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.EmptyJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

public class AlerterChannel extends GridChannel {

    /**
     * Topic passed to socket.chan in join and returned by getName.
     */
    static final String CHANNEL_NAME = "Summa.Switch.Api.Alerter";

    @Override
    public void join() {
        // Without a socket the channel cannot be created, so observers get a CHANNEL_ERROR with
        // this channel's code 10800 and join stops before touching channel.
        Socket socket = socketProvider.obtain();
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        EmptyJoinParams joinParams = new EmptyJoinParams(getChannelApiVersion());
        // The join payload carries only the version from getChannelApiVersion ("1.0"). The new
        // channel replaces any earlier one, and later pushes go to it.
        channel = socket.chan(getName(), EmptyJoinParamsMapper.MAP.toJson(joinParams));
        try {
            // Replies arrive asynchronously. ok forwards the whole reply envelope with JOINED, and
            // error turns the envelope into a GridError via ErrorBuilder.transform.
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "onMessage() called with: envelope = [" + envelope.toString() + "]");
                            notifyInternalObservers(ChannelEvent.JOINED, envelope);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "onMessage: join error " + envelope.toString());
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // A failure while sending the join itself is reported with the IO code 10801 rather
            // than a server-derived error.
            Log.e(tag, "register: join io exception", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void onError(GridError error) {
        // The base handling runs first for every error. Only error code 11802 additionally makes
        // the channel leave.
        super.onError(error);
        if (error.getErrorCode().equals("11802")) {
            leave();
        }
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);
        // The work runs on the executor, so push returns at once and the callback fires later,
        // either from this task or from a reply handler.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // channel is still null if join has not run yet, or if join stopped early because
                // the socket was null.
                if (channel == null) {
                    Log.w(tag, "channel = [ null ]");
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                    return;
                }

                // A channel that exists but reports canPush false fails at once with code 10800
                // instead of sending.
                if (!channel.canPush()) {
                    Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                    return;
                }

                Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");
                try {
                    // leave sends phx_leave with a null node, so the payload is logged only when
                    // present.
                    if (node != null) {
                        Log.d(tag, "push() called with: = [" + node.toString() + "]");
                    }
                    channel.push(command, node).receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            callback.onSuccess();
                        }
                    }).receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
                } catch (IOException e) {
                    // An IOException while sending maps to the IO code 10801, and no reply
                    // handlers are registered for that push.
                    Log.e(tag, "push() called with: call ioException", e);
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });
    }

    /**
     * Sends the phx_leave event through push. Both outcomes are only logged, so the caller of
     * onError learns nothing about the result.
     */
    private void leave() {
        push("phx_leave", null, new PushCallback() {

            @Override
            public void onSuccess() {
                Log.d(tag, "onSuccess: leave alerter");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "leave alerter onError: " + error.getErrorMessage());
            }
        });
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        // Sent as the version in the join params built in join.
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "10800";
    }

    @Override
    protected String getIoErrorCode() {
        return "10801";
    }

}
