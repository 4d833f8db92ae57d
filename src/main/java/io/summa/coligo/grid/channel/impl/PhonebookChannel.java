/*
 * Joins the phonebook channel in the background and pushes commands on it. join() hands its work
 * to the inherited executor and returns at once. The task reads the locally stored diff versions
 * for groups, members and contacts from DiffVersionProvider, and sends them as join parameters
 * together with API version "2.0". When the local phonebook holds no groups, it also asks for a
 * full refresh. Outcomes reach internal observers as JOINED or ERROR, and onError passes errors
 * straight to them. The channel field is set inside that task, so a push() made before the task
 * runs fails through its callback with the general error code.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.PhonebookManager;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.PhonebookJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.phonebook.PhonebookJoinParams;
import io.summa.coligo.grid.phonebook.PhonebookProvider;

import java.io.IOException;

/**
 * Implements {@link GridAuthChannel} for version 2.0 PhonebookChannel.
 *
 */
public class PhonebookChannel extends GridAuthChannel {

    public static final String CHANNEL_NAME = "Summa.Contact.Api.Phonebook";

    /**
     * This replaces the base handling entirely. The error is only handed to observers as an ERROR
     * event, with no other step.
     */
    @Override
    public void onError(GridError error) {
        notifyInternalObservers(ChannelEvent.ERROR, error);
    }

    @Override
    public void join() {
        // Running on the executor means join() does not block its caller. The socket check, the
        // version reads and any exception report all happen on the executor's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

                final Socket socket = socketProvider.obtain();

                // Without a socket the task ends with an ERROR built from "11200", and no versions
                // are read.
                if (socket == null) {
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                    Log.e(tag, "Socket is null.");
                    return;
                }

                // The same DiffVersion instance supplies all three versions, each looked up under
                // PhonebookManager and its diff event key.
                final DiffVersion diffVersion = DiffVersionProvider.INSTANCE.obtain();

                final String groupsVersionAsString = diffVersion.getVersion(PhonebookManager.class, PhonebookManager.ON_GROUP_DIFF);
                final String membersVersionAsString = diffVersion.getVersion(PhonebookManager.class, PhonebookManager.ON_MEMBER_DIFF);
                final String contactsVersionAsString = diffVersion.getVersion(PhonebookManager.class, PhonebookManager.ON_CONTACT_DIFF);

                // Each stored version has to be a decimal integer string: "42" becomes 42, while a
                // null or non-numeric value makes Integer.parseInt throw. The argument order is
                // API version, then groups, members and contacts.
                final PhonebookJoinParams phonebookJoinParams = new PhonebookJoinParams(
                        getChannelApiVersion(),
                        Integer.parseInt(groupsVersionAsString),
                        Integer.parseInt(membersVersionAsString),
                        Integer.parseInt(contactsVersionAsString));

                // Ask for a full refresh when no groups are known locally
                phonebookJoinParams.setRefresh(PhonebookProvider.INSTANCE.obtain().getGroups().isEmpty());

                // PhonebookJoinParamsMapper turns the params, including the refresh flag, into the
                // JSON join payload. The new channel replaces the stored one.
                channel = socket.chan(getName(), PhonebookJoinParamsMapper.MAP.toJson(phonebookJoinParams));

                try {
                    channel.join()
                            .receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                                    notifyInternalObservers(ChannelEvent.JOINED);
                                }
                            })
                            .receive("error", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    // Unlike the other handlers, a join error reply is not
                                    // transformed. It always becomes a SERVER_ERROR with "11200",
                                    // whatever the server returned.
                                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode()));
                                }
                            });
                } catch (IOException | IllegalStateException io) {
                    // An IOException or IllegalStateException from join() is reported with the I/O
                    // code "11201".
                    Log.e(tag, "join exception: ", io);
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });

    }

    @Override
    public void push(String eventName, JsonNode payload, final PushCallback callback) {

        // A null channel usually means the join task has not run yet. The callback gets "11200"
        // and nothing is thrown.
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // A channel that cannot push is refused with the same general code.
        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + eventName + "], node = [" + payload + "], callback = [" + callback + "]");

        try {
            // The payload is dereferenced here, so callers have to pass a non-null node.
            Log.d(tag, "push() called with: = [" + payload.toString() + "]");
            // "ok" replies call onSuccess() without the envelope, and "error" replies reach
            // onError as a transformed GridError.
            channel.push(eventName, payload)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            callback.onSuccess();
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException io) {
            // I/O failures while pushing use "11201", which tells them apart from the "11200" used
            // for a channel that is missing or cannot push.
            Log.e(tag, "push() called with: call ioException", io);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getIoErrorCode() {
        return "11201";
    }

    @Override
    protected String getErrorCode() {
        return "11200";
    }

    @Override
    public String getChannelApiVersion() {
        return "2.0";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }
}
