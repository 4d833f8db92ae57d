/*
 * Keeps a locally stored call history in step with messages pushed over a channel, and tells
 * subscribers what changed. Two message callbacks, keyed by the strings that getListenerMap
 * returns, hand each envelope to a single-thread executor. Full replacements, diffs and client
 * registration therefore run one at a time, in the order they were queued. A full message deletes
 * the stored records and then inserts the decoded payload, while a diff inserts records and can
 * report one added log. Each outcome goes first to internal subscribers and then to public ones,
 * as CALL_LOG_FULL, CALL_LOG_ADDED or CALL_LOG_ERROR.
 */
package io.summa.coligo.grid;

import android.util.Log;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogListener;
import io.summa.coligo.grid.callhistory.CallLogMapper;
import io.summa.coligo.grid.callhistory.CallLogProvider;
import io.summa.coligo.grid.callhistory.ICallLogManager;
import io.summa.coligo.grid.callhistory.clients.CallHistory;
import io.summa.coligo.grid.callhistory.clients.CallHistoryDefault;
import io.summa.coligo.grid.callhistory.clients.CallLogDataClient;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallLogManager extends GridConnectedManager<CallLogListener, CallLogManager.CALL_LOG_EVENT>
        implements ICallLogManager, ChannelStackListener {
    /**
     * Events that notifyObservers and notifyInternalObservers turn into listener calls: FULL to
     * onCallLogList, ADDED to onCallLogAdded and ERROR to onError.
     */
    enum CALL_LOG_EVENT {
        /**
         * Call log list is replaced
         */
        CALL_LOG_FULL,
        /**
         * New call log is added
         */
        CALL_LOG_ADDED,
        /**
         * Error
         */
        CALL_LOG_ERROR
    }

    /**
     * Phoenix callback key
     */
    public static final String ON_CALL_HISTORY_ADD = "call_history_diff";

    /**
     * Phoenix callback key
     */
    public static final String ON_CALL_HISTORY_FULL  = "call_history";

    private String TAG = CallLogManager.class.getSimpleName();

    /**
     * Reads the executor field only when a message arrives, not at construction, so it does not
     * matter that the field is declared further down.
     */
    private IMessageCallback mCallFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mCallFullListener() called with: " + "envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callFullEvent(envelope);
                }
            });
        }
    };

    private IMessageCallback mCallDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mCallDiffListener() called with: " + "envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callDiffEvent(envelope);
                }
            });
        }
    };

    /**
     * A single worker thread means a diff queued just after a full list is applied only once the
     * replacement has finished.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onError(GridError e) {
        Log.d(TAG, "onError() called with: " + "error = [" + e + "]");
    }

    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin() called");
    }

    CallLogManager() {}

    /**
     * Builds a new map on each call, pairing each callback key with its handler.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> map = new HashMap<>();
        map.put(ON_CALL_HISTORY_FULL, mCallFullListener);
        map.put(ON_CALL_HISTORY_ADD, mCallDiffListener);
        return map;
    }

    private void callFullEvent(final Envelope envelope) {
        Log.d(TAG, "callFullEvent() called with: " + "envelope = [" + envelope + "]");
        CallLogProvider.INSTANCE.obtain(new DataProviderObtainingCallback<CallHistory>() {
            @Override
            public void onSuccess(CallHistory obj) {
                // The insert depends on this delete succeeding. If the delete fails, only a
                // non-fatal is logged, and no listener is told anything.
                boolean deleted = CallLogProvider.INSTANCE.delete(null);
                if (deleted) {
                    CallHistoryDefault callHistory = CallLogMapper.MAP.fromJson(envelope.getPayload());
                    boolean success = CallLogProvider.INSTANCE.insert(callHistory, false);
                    if (success) {
                        // Listeners get the list read back from the provider after the insert, not
                        // the decoded payload.
                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_FULL, (Object)CallLogProvider.INSTANCE.get());
                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_FULL, (Object)CallLogProvider.INSTANCE.get());
                    } else {
                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        LogNonFatalsHelper.log(CallLogManager.class, "callFullEvent", new
                                IllegalStateException("Unable to insert CallHistory data in database with this " +
                                "envelope: " + envelope.getPayload().toString()));
                    }

                } else {
                    LogNonFatalsHelper.log(CallLogManager.class, "callFullEvent", new
                            IllegalStateException("Unable to delete local CallHistory data from database"));
                }

            }

            @Override
            public void onError(String msg) {
                // A failed obtain is logged as a non-fatal and reported to listeners as
                // CALL_LOG_ERROR.
                LogNonFatalsHelper.log(CallLogManager.class, "callFullEvent",
                        new IllegalStateException("Couldn't update call list [2]: " + msg));
                notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
            }
        });

    }

    private void callDiffEvent(final Envelope envelope) {
        Log.d(TAG, "callDiffEvent() called with: " + "envelope = [" + envelope + "]");
        // Decoded before the insert and held final so the callback can read the same calls
        // afterwards.
        final CallHistory callHistory = CallLogMapper.MAP.fromJson(envelope.getPayload());
        CallLogProvider.INSTANCE.insert(callHistory, true, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                // Only a diff with exactly one call raises CALL_LOG_ADDED. With three calls, for
                // example, the insert succeeds but no listener is notified.
                if (callHistory.getCalls().size() == 1) {
                    CallLog callLog = callHistory.getCalls().iterator().next();
                    notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, (Object) callLog);
                    notifyObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, (Object) callLog);
                }
            }

            // A failed diff insert reaches both subscriber lists as CALL_LOG_ERROR, internal
            // first.
            @Override
            public void onError(String msg) {
                Log.e(TAG, "onError() called with: " + "message = [" + msg + "]");

                notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
            }

        });
    }

    /**
     * Does nothing beyond the inherited registration.
     */
    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {
        super.registerGridController(grid);
    }

    @Override
    public void registerClient(final CallLogDataClient client) {
        // Queued on the same executor as message handling, so the provider is obtained and the
        // client registered in order with the incoming envelopes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CallLogProvider.INSTANCE.obtain();
                CallLogProvider.INSTANCE.register(client);
            }
        });
    }

    @Override
    public void unregisterClient(final CallLogDataClient client) {
        // Runs after any registration queued before it, because both go through the one executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CallLogProvider.INSTANCE.unregister(client);
            }
        });
    }

    @Override
    protected void notifyObservers(CALL_LOG_EVENT name, Object... args) {
        // CALL_LOG_ADDED casts args[0] to CallLog, so callers must pass the log as the first
        // argument. CALL_LOG_FULL ignores its arguments, because onCallLogList takes none.
        for (CallLogListener listener: mSubscriberList) {
            switch (name) {
                case CALL_LOG_FULL:
                    listener.onCallLogList();
                    break;
                case CALL_LOG_ADDED:
                    listener.onCallLogAdded((CallLog)args[0]);
                    break;
                case CALL_LOG_ERROR:
                    listener.onError();
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(CALL_LOG_EVENT name, Object... args) {
        // Same event-to-callback mapping as notifyObservers, applied to the internal subscriber
        // list.
        for (CallLogListener listener : mSubscriberInternalList) {
            switch (name) {
                case CALL_LOG_FULL:
                    listener.onCallLogList();
                    break;
                case CALL_LOG_ADDED:
                    listener.onCallLogAdded((CallLog)args[0]);
                    break;
                case CALL_LOG_ERROR:
                    listener.onError();
                    break;
            }
        }
    }
}
