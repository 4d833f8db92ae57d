/*
 * Keeps a local copy of reach status (the current status, the list of available statuses and the
 * device and forward overrides) in step with the reach channel, and tells listeners about each
 * change. Messages pushed by the server reach the callbacks returned by getListenerMap. Each
 * callback hands its envelope to a single-thread executor, so updates are applied one at a time
 * and in arrival order, and then subscribers are notified. onJoin replaces the whole ReachStatus
 * object on that same executor. startStatus and removeManualOverride only push a request on the
 * reach channel. Local state changes only when a matching event comes back. mStatusesLock guards
 * the lists and the swap of the status object.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.ReachMapper;
import io.summa.coligo.grid.model.ReachForwardModel;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.reach.IReachStatusManager;
import io.summa.coligo.grid.reach.ReachStatus;
import io.summa.coligo.grid.reach.ReachStatusUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReachManager extends GridConnectedManager<ReachStatusUpdateListener, ReachManager.StatusEvent> implements IReachStatusManager, ChannelStackListener {

    public static final String TAG = "ReachManager";

    /**
     * Message event names used as keys in getListenerMap. Each name is paired with exactly one
     * callback field below.
     */
    private static final String ON_STATUS_STOP = "status_stop";
    private static final String ON_STATUS_START = "status_start";
    private static final String ON_STATUS_ADDED = "status_added";
    private static final String ON_STATUS_DELETED = "status_deleted";
    private static final String ON_DEVICE_AND_FORWARD_OVERRIDES =
            "device_and_forward_overrides";

    /**
     * StatusEvent values passed to notifyObservers. STATUS_START, STATUS_ADDED and STATUS_DELETED
     * carry one String in data[0], while STATUS_STOP and STATUS_DEVICE_AND_FORWARD_OVERRIDES carry
     * no data.
     */
    enum StatusEvent {
        STATUS_STOP,
        STATUS_START,
        STATUS_ADDED,
        STATUS_DELETED,
        STATUS_DEVICE_AND_FORWARD_OVERRIDES
    }

    /**
     * Replaced as a whole on every join, so a reference taken before a join still points at the
     * previous object.
     */
    private ReachStatus mReachStatus;
    /**
     * A single worker thread runs every event handler and the join swap in submission order, so
     * two mutations never overlap.
     */
    private ExecutorService executor;
    /**
     * Guards the available-statuses list, the forwards list and the replacement of mReachStatus.
     * The current status string is read and written outside it.
     */
    private final Object mStatusesLock = new Object();

    public ReachManager() {
        executor = Executors.newSingleThreadExecutor();
        mReachStatus = new ReachStatus();
    }

    /**
     * Returns current reach status, or an empty string if none is set.
     */
    @Override
    public String getCurrentStatus() {
        // A null or empty current status comes back as "", so callers never receive null. For
        // example, after status_stop this returns "".
        return !TextUtils.isEmpty(mReachStatus.getCurrentStatus()) ? mReachStatus.getCurrentStatus() : "";
    }

    /**
     * Returns all reach statuses.
     */
    @Override
    public ArrayList<String> getAvailableStatuses() {
        // Returns a copy made under the lock, so a caller can iterate it while the executor adds
        // or removes entries. It returns null when no list is set.
        synchronized (mStatusesLock) {
            ArrayList<String> statuses = mReachStatus.getAvailableStatuses();
            return statuses != null ? new ArrayList<>(statuses) : null;
        }
    }

    /**
     * Returns all device and forward overrides.
     */
    @Override
    public List<ReachForwardModel> getForwards() {
        synchronized (mStatusesLock) {
            // Returns a snapshot taken under the lock, so the executor's clear-and-refill in
            // statusDeviceAndForwardOverridesEvent is never seen half done.
            return new ArrayList<>(mReachStatus.getForwards());
        }
    }

    /**
     * Start a specific reach status.
     *
     * @param statusName - Name of the reach status.
     *                   <br/>Can be fetched with getAvailableStatuses.
     */
    @Override
    public void startStatus(String statusName) {
        // Pushes set_override with the payload built from statusName. Both callbacks only defer to
        // the base class. mReachStatus is not touched here: the current status changes only in
        // statusStartEvent.
        grid.getReachChannelInternal().push("set_override", ReachMapper.mapStartStatusNode(statusName), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    /**
     * Removes the manual override.
     */
    @Override
    public void removeManualOverride() {
        // Pushes unset_override with no payload. As with startStatus, local state changes only
        // through later channel events.
        grid.getReachChannelInternal().push("unset_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    /**
     * Builds a new map on each call, but the values are always the same five callback fields, so
     * each event name always maps to the same instance.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(ON_STATUS_STOP, mStatusStopListener);
        listenerMap.put(ON_STATUS_START, mStatusStartListener);
        listenerMap.put(ON_STATUS_ADDED, mStatusAddedListener);
        listenerMap.put(ON_STATUS_DELETED, mStatusDeletedListener);
        listenerMap.put(ON_DEVICE_AND_FORWARD_OVERRIDES, mStatusDeviceAndForwardOverridesListener);
        return listenerMap;
    }

    /**
     * Logs on the thread that delivers the message, then defers the real work to the executor. The
     * envelope is final so the Runnable can capture it.
     */
    private IMessageCallback mStatusStopListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusStopListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statusStopEvent(envelope);
                }
            });
        }
    };

    private IMessageCallback mStatusStartListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusStartListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statusStartEvent(envelope);
                }
            });
        }
    };

    private IMessageCallback mStatusAddedListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusAddedListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statusAddedEvent(envelope);
                }
            });
        }
    };

    private IMessageCallback mStatusDeletedListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusDeletedListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statusDeletedEvent(envelope);
                }
            });
        }
    };


    private IMessageCallback mStatusDeviceAndForwardOverridesListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusDeviceAndForwardOverridesListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statusDeviceAndForwardOverridesEvent(envelope);
                }
            });
        }
    };

    /**
     * Clears the current status to "" so that getCurrentStatus reports no active status. Listeners
     * get onStatusStop with no argument.
     */
    private void statusStopEvent(Envelope envelope) {
        Log.d(TAG, "statusStopEvent: envelope" + envelope);
        mReachStatus.setCurrentStatus("");
        notifyObservers(StatusEvent.STATUS_STOP);
    }

    private void statusStartEvent(Envelope envelope) {
        Log.d(TAG, "statusStartEvent: envelope " + envelope);
        // The status name is taken from the payload and stored before listeners are told, so a
        // listener that calls getCurrentStatus sees the new value.
        String currentStatus = ReachMapper.mapStartStatusEvent(envelope.getPayload());
        mReachStatus.setCurrentStatus(currentStatus);
        notifyObservers(StatusEvent.STATUS_START, currentStatus);
    }

    private void statusAddedEvent(Envelope envelope) {
        Log.d(TAG, "statusAddedEvent: " + envelope);
        String status = ReachMapper.mapStatusEvent(envelope.getPayload());
        // Appends under the lock. ArrayList.add does not check for duplicates, so a repeated
        // status_added for the same name lists it twice.
        synchronized (mStatusesLock) {
            mReachStatus.getAvailableStatuses().add(status);
        }
        notifyObservers(StatusEvent.STATUS_ADDED, status);
    }

    private void statusDeletedEvent(Envelope envelope) {
        Log.d(TAG, "statusDeletedEvent: " + envelope);
        String status = ReachMapper.mapStatusEvent(envelope.getPayload());
        // ArrayList.remove(Object) drops only the first equal entry. A name that is not in the
        // list is ignored, but listeners are still notified.
        synchronized (mStatusesLock) {
            mReachStatus.getAvailableStatuses().remove(status);
        }
        notifyObservers(StatusEvent.STATUS_DELETED, status);
    }

    private void statusDeviceAndForwardOverridesEvent(Envelope envelope) {
        Log.d(TAG, "statusDeviceAndForwardOverridesEvent: " + envelope);
        // Clear and refill happen inside one lock, so readers see either the old list or the whole
        // new one. For example, if two overrides were held and the payload maps to three, the
        // result is exactly those three.
        synchronized (mStatusesLock) {
            mReachStatus.getForwards().clear();
            mReachStatus.getForwards().addAll(ReachMapper.mapForwardsEvent(envelope.getPayload()));
        }
        notifyObservers(StatusEvent.STATUS_DEVICE_AND_FORWARD_OVERRIDES);
    }

    @Override
    public void onError(GridError error) {
        // Only logs. Reach state and listeners are left unchanged.
        Log.e(TAG, "onError: " + error.getErrorMessage());
    }

    @Override
    public void onJoin(final Envelope envelope) {
        Log.d(TAG, "onJoin: " + envelope.toString());
        // Every join replaces the whole status object from the join payload. This runs on the
        // executor, after any events that arrived before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mStatusesLock) {
                    mReachStatus = ReachMapper.mapReachStatusFromJoinPayload(envelope.getPayload());
                }
                // Logs outside the lock. No listener is notified of the new state after a join.
                Log.d(TAG, "onJoin: data " + mReachStatus);
            }
        });
    }

    @Override
    protected void notifyObservers(final StatusEvent event, final Object... data) {
        // Dispatches to the public subscriber list, on the executor thread for the channel events
        // above. The String casts rely on the handlers passing the status name as data[0].
        for (final ReachStatusUpdateListener listener : mSubscriberList) {
            switch (event) {
                case STATUS_STOP:
                    listener.onStatusStop();
                    break;
                case STATUS_START:
                    listener.onStatusStart((String) data[0]);
                    break;
                case STATUS_ADDED:
                    listener.onStatusAdded((String) data[0]);
                    break;
                case STATUS_DELETED:
                    listener.onStatusDeleted((String) data[0]);
                    break;
                case STATUS_DEVICE_AND_FORWARD_OVERRIDES:
                    listener.onDeviceAndForwardOverrides();
                    break;
            }
        }

    }

    @Override
    protected void notifyInternalObservers(final StatusEvent event, final Object... data) {
        // Same dispatch for the internal subscriber list. None of the event handlers in this class
        // call this method, so internal subscribers receive nothing from them.
        for (final ReachStatusUpdateListener listener : mSubscriberInternalList) {
            switch (event) {
                case STATUS_STOP:
                    listener.onStatusStop();
                    break;
                case STATUS_START:
                    listener.onStatusStart((String) data[0]);
                    break;
                case STATUS_ADDED:
                    listener.onStatusAdded((String) data[0]);
                    break;
                case STATUS_DELETED:
                    listener.onStatusDeleted((String) data[0]);
                    break;
                case STATUS_DEVICE_AND_FORWARD_OVERRIDES:
                    listener.onDeviceAndForwardOverrides();
                    break;
            }
        }
    }
}
