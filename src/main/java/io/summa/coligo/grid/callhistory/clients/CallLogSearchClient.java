/*
 * Holds a filtered call history only in memory, with no database, and creates it on the first get
 * or insert. Callback inserts and deletes change that history and report success. The boolean
 * variants return false, so the base class fires no insert, update or delete listeners for them.
 */
package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;

/**
 * Provider for a filtered {@link CallHistory} kept in memory.
 */
public class CallLogSearchClient extends CallLogDataClient {
    private CallHistoryFiltered callHistoryFiltered;

    @Override
    public CallHistory get() {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        return callHistoryFiltered;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<CallHistory> callback) {
        // If no get or insert has created the history yet, obtain reports an error instead of
        // creating it.
        if (callHistoryFiltered != null) {
            callback.onSuccess(callHistoryFiltered);
        } else {
            callback.onError("No callHistory room initialized.");
        }
    }

    @Override
    public CallHistory obtain() {
        // May return null, unlike get, which creates the history.
        return callHistoryFiltered;
    }

    @Override
    protected void insertImpl(final CallHistory data, final DataProviderCallback callback) {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        // Attached on every insert, before the calls are added.
        callHistoryFiltered.attachEntityCallbacks(this);
        callHistoryFiltered.addCalls(data.getCalls());
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(CallHistory data) {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        callHistoryFiltered.attachEntityCallbacks(this);
        callHistoryFiltered.addCalls(data.getCalls());
        // The calls are still added, but false keeps the base insert from notifying insert
        // listeners.
        return false;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {

    }

    @Override
    protected boolean updateImpl() {
        return false;
    }

    @Override
    protected void deleteImpl(CallHistory data, DataProviderCallback callback) {
        // Null data or a missing history leaves everything unchanged, yet success is still
        // reported and the delete listeners fire.
        if (callHistoryFiltered != null && data != null) {
            callHistoryFiltered.removeCalls(data.getCalls());
        }
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(CallHistory data) {
        return false;
    }

    @Override
    protected boolean noDiffImpl() {
        // False, so the base noDiff fires no insert listeners.
        return false;
    }
}
