/*
 * Base for call history containers: subclasses store the calls and implement adding and removing.
 * This class relays add and remove events to a set of CallLogEntityCallback listeners and then
 * runs the subclass's after-hook. The listener set starts as this object's own collection, but
 * attachEntityCallbacks replaces it with the collection a data client returns. From then on,
 * subscribe and unsubscribe act on that client's collection.
 */
package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.callhistory.CallLog;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CallHistory implements CallLogEntityCallback {

    /**
     * A CopyOnWriteArraySet lets events be dispatched while listeners subscribe or unsubscribe,
     * and it ignores a listener that is added twice.
     */
    private Collection<CallLogEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();

    public abstract Collection<CallLog> getCalls();

    public void attachEntityCallbacks(CallLogDataClient client) {
        this.entityCallbacks = client.getCallLogEntityCallbacks();
    }

    public abstract void addCalls(Collection<CallLog> calls) throws IllegalArgumentException, IllegalStateException;

    public abstract void addCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException;

    public abstract void removeCalls(Collection<CallLog> calls) throws IllegalArgumentException, IllegalStateException;

    public abstract void removeCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException;

    public abstract void afterCallAdd(CallLog callLog);

    public abstract void afterCallsAdd(Collection<CallLog> callLogs);

    public abstract void afterCallRemove(CallLog callLog);

    /// implementation of data callback to gridClient notifications

    public void subscribe(CallLogEntityCallback callback) {
        this.entityCallbacks.add(callback);
    }

    public void unsubscribe(CallLogEntityCallback callback) {
        this.entityCallbacks.remove(callback);
    }

    /**
     * Listeners hear the event before the subclass hook runs. The positional variants are final,
     * so subclasses cannot change that order; the variants without a position can be overridden.
     */
    @Override
    public final void onCallAdd(CallLog callLog, int position) {
        for (CallLogEntityCallback callback : this.entityCallbacks)
            callback.onCallAdd(callLog, position);
        this.afterCallAdd(callLog);
    }

    @Override
    public void onCallAdd(CallLog callLog) {
        for (CallLogEntityCallback callback : this.entityCallbacks)
            callback.onCallAdd(callLog);
        this.afterCallAdd(callLog);
    }

    @Override
    public final void onCallRemove(CallLog callLog, int position) {
        for (CallLogEntityCallback callback : this.entityCallbacks)
            callback.onCallRemove(callLog, position);
        this.afterCallRemove(callLog);
    }

    @Override
    public void onCallRemove(CallLog callLog) {
        for (CallLogEntityCallback callback : this.entityCallbacks)
            callback.onCallRemove(callLog);
        this.afterCallRemove(callLog);
    }
}
