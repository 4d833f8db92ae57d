/*
 * Joins the contact roster topic and pushes commands on it, doing both on the inherited executor
 * so callers return before any socket work. The join payload combines the API version with the
 * stored group, member and user diff versions from DiffVersionProvider, plus a refresh flag set
 * when the local Roster has no groups. Observers hear JOINED or ChannelEvent.ERROR, while push()
 * reports only through PushCallback with onSuccess() or a transformed error. push() depends on the
 * channel field that the queued join task assigns.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.RosterManager;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.mapper.RosterJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.roster.RosterJoinParams;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.clients.Roster;

import java.io.IOException;

/**
 * Object representing Grid Phoenix channel for Contact Roster
 *
 * @see GridAuthChannel
 */
public class RosterChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.Contact.Api.Roster.Coligo";

    @Override
    public void join() {
        // join() only queues the work and returns; outcomes reach callers later through internal
        // observers.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

                final Socket socket = socketProvider.obtain();

                if (socket == null) {
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                    Log.e(tag, "Socket is null.");
                    return;
                }

                // The three stored diff versions are strings parsed with Integer.parseInt, so "42"
                // becomes 42, while a non-numeric or null value throws NumberFormatException
                // inside the task before any channel is created.
                final DiffVersion version = DiffVersionProvider.INSTANCE.obtain();

                String groupVersion = version.getVersion(RosterManager.class, RosterManager.ON_GROUP_DIFF);
                String memberVersion = version.getVersion(RosterManager.class, RosterManager.ON_MEMBER_DIFF);
                String userVersion = version.getVersion(RosterManager.class, RosterManager.ON_USER_DIFF);

                // Params carry getChannelApiVersion(), "2.0", followed by the group, member and
                // user versions in that order.
                final RosterJoinParams params = new RosterJoinParams(
                        getChannelApiVersion(),
                        Integer.parseInt(groupVersion), Integer.parseInt(memberVersion), Integer.parseInt(userVersion));

                // Ask for a full refresh when no groups are cached locally
                Roster roster = RosterProvider.INSTANCE.obtain();
                // Example: an empty cached group list sends refresh true; with one or more cached
                // groups it sends false alongside the stored versions.
                params.setRefresh(roster.getGroups().isEmpty());

                // channel is assigned on the executor thread, so it stays unset for push() until
                // this task has run.
                channel = socket.chan(getName(), RosterJoinParamsMapper.MAP.toJson(params));
                try {
                    // "ok" publishes JOINED without arguments, and "error" publishes
                    // ChannelEvent.ERROR with the reply converted by ErrorBuilder.transform.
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
                                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                                }
                            });
                } catch (IOException | IllegalStateException e) {
                    // Send failures and an IllegalStateException from the channel are reported
                    // with getIoErrorCode().
                    Log.e(tag, "join exception: ", e);
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) {
        // The whole push, including the null and canPush checks, is queued on executor, so channel
        // is read when the task runs rather than when push() is called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(tag, "We are about to channel [ PUSH ]: " + this.toString());
                // Before the join task has assigned channel, or when it can't push, the callback
                // fails with getErrorCode() and nothing is sent.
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
                    // node must be non-null: toString() throws NullPointerException here, outside
                    // the IOException catch.
                    Log.d(tag, "push() called with: = [" + node.toString() + "]");
                    channel.push(command, node)
                            .receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                                    // Success carries no reply data; the callback never receives
                                    // the envelope in this method, even if it is an
                                    // EnvelopeCallback.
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
                } catch (IOException e) {
                    Log.e(tag, "push() called with: call ioException", e);
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });
    }

    @Override
    public String getChannelApiVersion() {
        return "2.0";
    }

    @Override
    protected String getErrorCode() {
        return "11100";
    }

    @Override
    protected String getIoErrorCode() {
        return "11101";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

}
