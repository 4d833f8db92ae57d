/*
 * Shared provider that keeps call history in one built-in default client and mirrors each insert,
 * update, no-diff and delete to externally registered clients. The external clients are keyed by
 * their class, so one client per class is held. Each write goes to the default client first and
 * reaches the external clients only after it succeeds. The asynchronous variants collect the
 * external replies through DataProviderCallbackWrapper and report a single outcome to the caller.
 * Reads come from the default client, except getData with a class, which reads a registered
 * client; its callback form first fills an empty client from the default client's data.
 */
package io.summa.coligo.grid.callhistory;

import android.util.Log;

import io.summa.coligo.grid.callhistory.clients.CallHistory;
import io.summa.coligo.grid.callhistory.clients.CallLogDataClient;
import io.summa.coligo.grid.callhistory.clients.CallLogDefaultClient;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Actual implementation of the CallLog data provider.
 *
 * Provider communicates to default {@link CallLogDefaultClient} client and notifies
 * all external client on the data events.
 */
public enum CallLogProvider implements CallLogDataProvider, CallLogDataClientManagement {
    /**
     * Enum singleton: the one instance holds both the default client and the registry, so every
     * caller works on the same data and the same set of external clients.
     */
    INSTANCE;

    private final String TAG = CallLogProvider.class.getSimpleName();

    /**
     * Default client for CallLog data
     */
    private CallLogDefaultClient defaultClient = new CallLogDefaultClient();

    /**
     * External clients of the CallLogProvider
     */
    private ConcurrentHashMap<Class, CallLogDataClient> clients = new ConcurrentHashMap<>();

    @Override
    public void register(CallLogDataClient client) throws IllegalArgumentException {
        // Keeping the default client out of the registry matters because every operation calls it
        // directly; if it were also registered, the fan-out would reach it a second time.
        if (client instanceof CallLogDefaultClient)
            throw new IllegalArgumentException("Not allowed to register CallLog default data client.");
        // Keyed by class: registering a second instance of the same class replaces the first.
        // Unregister also removes by class, so any instance of that class removes the registered
        // one.
        clients.put(client.getClass(), client);
        // A newly registered client is seeded with the default client's current data, if there is
        // any, so it starts level with the provider; with no data yet it starts empty and only
        // receives later operations.
        CallHistory data = defaultClient.get();
        if (data != null) {
            client.insert(data, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String errorMessage) {
                    // If that initial insert fails, the error is logged and the client keeps its
                    // registration.
                    Log.e(TAG, "Initial insert into registered client failed: " + errorMessage);
                }
            });
        }
    }

    @Override
    public void unregister(CallLogDataClient client) throws IllegalArgumentException {
        if (client instanceof CallLogDefaultClient)
            throw new IllegalArgumentException("Not allowed to unregister CallLog default data client.");
        clients.remove(client.getClass());
    }

    @Override
    public void insert(final CallHistory callHistory, boolean isPartialInsert, final DataProviderCallback callback) {
        // Order matters: external clients get the data only after the default client reports
        // success. If the default client fails, the caller receives that error and no external
        // client is touched.
        this.defaultClient.insert(callHistory, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    // One wrapper is shared by all clients of this call, so the caller's callback
                    // fires once, after every client has answered. Example: with 3 registered
                    // clients, 2 successes and 1 error produce a single onError on the third
                    // reply.
                    DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                    for (CallLogDataClient client : clients.values())
                        client.insert(callHistory, callbackWrapper);
                } else {
                    // With no external clients there is nothing to wait for, so success is
                    // reported at once; a wrapper could never finish here, because it would expect
                    // zero replies and none would arrive.
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public boolean insert(CallHistory data, boolean isPartialInsert) {
        Log.d(TAG, "insert() called with: data = [" + data.getCalls().size() + "], partialInsert = [" + isPartialInsert + "]");
        boolean result = this.defaultClient.insert(data);
        // The result reflects only the default client. External clients' return values are not
        // checked, and when the default insert fails no external client is called and false is
        // returned.
        if (result) {
            if (clients.isEmpty()) return true;
            for (CallLogDataClient client : clients.values()) {
                client.insert(data);
            }
        }
        return result;
    }

    @Override
    public void update(final DataProviderCallback callback) {
        // Same pattern as the asynchronous insert: the default client goes first, then a fan-out
        // whose replies are gathered by one wrapper.
        this.defaultClient.update(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                    for (CallLogDataClient client : clients.values())
                        client.update(callbackWrapper);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public boolean update() {
        // The synchronous update, noDiff and delete follow the same rule as the synchronous
        // insert: only the default client's result is returned.
        boolean result = this.defaultClient.update();
        if (result) {
            if (clients.isEmpty()) return true;
            for (CallLogDataClient client : clients.values()) {
                client.update();
            }
        }
        return result;
    }


    @Override
    public boolean noDiff() {
        boolean result = this.defaultClient.noDiff();
        if (result) {
            if (clients.isEmpty()) return true;
            for (CallLogDataClient client : clients.values()) {
                client.noDiff();
            }
        }
        return result;
    }

    @Override
    public void delete(final CallHistory data, final DataProviderCallback callback) {
        // The default client's delete takes no data argument; the data is only handed to the
        // external clients once the default delete has succeeded.
        this.defaultClient.delete(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                if (!clients.isEmpty()) {
                    DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                    for (CallLogDataClient client : clients.values())
                        client.delete(data, callbackWrapper);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public boolean delete(CallHistory data) {
        boolean result = this.defaultClient.delete();
        if (result) {
            if (clients.isEmpty()) return true;
            for (CallLogDataClient client : clients.values()) {
                client.delete(data);
            }
        }
        return result;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<CallHistory> callback) {
        // Obtaining goes to the default client only; external clients are never asked.
        this.defaultClient.obtain(callback);
    }

    @Override
    public CallHistory obtain() {
        return this.defaultClient.obtain();
    }

    @Override
    public CallLogDataClient getDefaultDataClient() {
        return defaultClient;
    }

    @Override
    public CallHistory get() {
        return this.defaultClient.get();
    }

    @Override
    public CallHistory getData(Class clientClazz) {
        // Asking with the default client's class returns the default data even though that client
        // is never in the registry; an unregistered class returns null.
        if (clientClazz.equals(CallLogDefaultClient.class)) return this.getData();
        CallLogDataClient clientWrapper = this.clients.get(clientClazz);
        return (clientWrapper != null) ? clientWrapper.get() : null;
    }

    @Override
    public CallHistory getData() {
        return this.defaultClient.get();
    }

    @Override
    public void getData(Class clientClazz, final DataProviderObtainingCallback<CallHistory> callback) {
        // Unlike the synchronous form, this one has no special case for the default client's
        // class; since register refuses that client, such a request ends in the not-registered
        // error.
        final CallLogDataClient dataClient = this.clients.get(clientClazz);
        if (dataClient != null) {
            CallHistory data = dataClient.get();
            // A registered client that holds no data yet is filled lazily: the default client
            // obtains the data, the data is inserted into that client, and only then is it passed
            // to the caller. An error at either step goes to the caller instead.
            if (data != null)
                callback.onSuccess(data);
            else {
                this.defaultClient.obtain(new DataProviderObtainingCallback<CallHistory>() {
                    @Override
                    public void onSuccess(final CallHistory data) {
                        dataClient.insert(data, new DataProviderCallback() {
                            @Override
                            public void onSuccess() {
                                callback.onSuccess(data);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                callback.onError(errorMessage);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onError(errorMessage);
                    }
                });
            }
        } else {
            callback.onError("CallHistory client not registered: " + clientClazz);
        }
    }

    @Override
    public void onDataUpdate(Collection<? extends PersistableModel> updated) {
        // Storage change notifications go to the default client and then to each external client,
        // with no success check between them.
        this.defaultClient.onItemsUpdated(updated);
        for (CallLogDataClient client : clients.values()) {
            client.onItemsUpdated(updated);
        }
    }

    /**
     * Wrapper for communication with call log data clients
     */
    final class DataProviderCallbackWrapper implements DataProviderCallback {
        /**
         * Replies are counted against the registry size when the operation started, not the size
         * at the moment each reply arrives.
         */
        final AtomicInteger clientsSucceed = new AtomicInteger();
        final AtomicInteger clientsFailed = new AtomicInteger();
        final int expectedClients;
        DataProviderCallback callback;

        DataProviderCallbackWrapper(DataProviderCallback callback) {
            this.callback = callback;
            this.expectedClients = clients.size();
        }

        @Override
        public void onSuccess() {
            int success = clientsSucceed.incrementAndGet();
            int failed = clientsFailed.get();
            // Completion is detected when successes plus failures reach the expected count, and
            // the caller hears success only if no client failed. Example: with 2 expected, a first
            // success gives 1+0 and nothing fires; a following error gives 1+1 and onError fires.
            if (success + failed == expectedClients) {
                if (failed == 0) callback.onSuccess();
                else callback.onError("Not all clients succeed.");
            }
        }

        @Override
        public void onError(String errorMessage) {
            // A failure that arrives last also ends in onError, since at least one failure exists;
            // the message is generic and does not carry the individual client's error text.
            int failed = clientsFailed.incrementAndGet();
            int success = clientsSucceed.get();
            if (success + failed == expectedClients)
                callback.onError("Not all clients succeed.");
        }
    }
}
