package io.summa.coligo.grid.callhistory;

import io.summa.coligo.grid.callhistory.clients.CallLogDataClient;

/**
 * Public entry point for listening to call log events and for attaching external data clients that
 * receive the call history.
 */
public interface ICallLogManager {

    /**
     * Subscribes to all call log external calls.
     *
     * @param listener call log event listener
     */
    void subscribe(CallLogListener listener);

    /**
     * Removes existing subscription for the call log calls.
     *
     * @param listener call log event listener
     */
    void unsubscribe(CallLogListener listener);

    /**
     * Register new data client.
     *
     * @param client client for data management
     */
    void registerClient(CallLogDataClient client);

    /**
     * Unregister data client.
     *
     * @param client client for data management
     */
    void unregisterClient(CallLogDataClient client);

}
