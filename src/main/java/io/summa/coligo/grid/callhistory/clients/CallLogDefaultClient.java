/*
 * Keeps call history in a file database and mirrors it in a lazily loaded in-memory CallHistory
 * that every read and write shares. Callback variants run their work as tasks on mExecutor and
 * report through the given callback, while boolean variants run on the caller's thread. Inserts
 * append the new calls to the cached history. Deletes drop the whole cache, so the next obtain or
 * update rebuilds it from the database. get returns the cache without loading it.
 */
package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Default provider for {@link CallHistoryDefault} object.
 * Uses the file database for persistable model handling.
 */
public class CallLogDefaultClient extends CallLogDataClient {
    /**
     * Null until first loaded and again after any delete; volatile so that get on another thread
     * sees the latest reference, while replacements happen under this object's lock.
     */
    private volatile CallHistory callHistory;

    // Executor for database operations
    private Executor mExecutor = TaskExecutor.getNewInstance(1);

    @Override
    protected void insertImpl(final CallHistory data, final DataProviderCallback callback) {
        // The caller returns before the insert runs; the outcome travels only through the
        // callback, which may be null.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collection<CallLog> calls = data.getCalls();
                // Success needs every call stored: inserting 3 calls with a returned count of 2
                // reports an error and leaves the cache unchanged.
                if (DataManager.FILESYSTEM.insert(calls) == calls.size()) {
                    // If nothing was cached before, the whole history, including these calls,
                    // is loaded from the file database.
                    synchronized (CallLogDefaultClient.this) {
                        if (callHistory == null) {
                            getCallHistoryLazy();
                        } else {
                            // Appends only the new calls instead of reading the whole database
                            // again.
                            callHistory.addCalls(calls);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to insert data.");
                    }
                }
            }
        });
    }

    @Override
    protected synchronized boolean insertImpl(CallHistory data) {
        Collection<CallLog> calls = data.getCalls();
        if (DataManager.FILESYSTEM.insert(calls) == calls.size()) {
            if (callHistory == null) {
                getCallHistoryLazy();
            } else {
                callHistory.addCalls(calls);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Loads the history from the file database first if nothing is cached. Only
                // cached calls are written.
                Collection<CallLog> calls = getCallHistoryLazy().getCalls();
                // Success requires the returned count to equal the number of cached calls.
                if (DataManager.FILESYSTEM.update(calls) == calls.size()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to update data.");
                    }
                }
            }
        });
    }

    @Override
    protected boolean updateImpl() {
        Collection<CallLog> calls = getCallHistoryLazy().getCalls();
        return DataManager.FILESYSTEM.update(calls) == calls.size();
    }

    @Override
    protected void deleteImpl(final CallHistory data, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<CallLog> list = new LinkedList<>();
                // Null data means clear everything: the call log store is wiped and success is
                // reported without checking any result.
                if (data == null) {
                    DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
                    clearCache();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    list.addAll(data.getCalls());
                    if (DataManager.FILESYSTEM.delete(list) == list.size()) {
                        // The whole cache is dropped, not just the deleted calls, so the remaining
                        // calls are reloaded from the database on next access.
                        clearCache();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError("Couldn't delete data.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Same steps as the callback variant on the caller's thread; null data always yields true.
     */
    @Override
    protected boolean deleteImpl(CallHistory data) {
        List<CallLog> list = new LinkedList<>();
        if (data == null) {
            DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
            clearCache();
            return true;
        } else {
            list.addAll(data.getCalls());
            boolean result = DataManager.FILESYSTEM.delete(list) == list.size();
            if (result) {
                clearCache();
            }
            return result;
        }
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<CallHistory> callback) {
        // The load also runs on the executor, so a first database read stays off the caller's
        // thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallHistory history = getCallHistoryLazy();
                if (callback != null) {
                    callback.onSuccess(history);
                }
            }
        });
    }

    @Override
    public CallHistory obtain() {
        return getCallHistoryLazy();
    }

    @Override
    public CallHistory get() {
        return callHistory;
    }

    private synchronized void clearCache() {
        callHistory = null;
    }

    // Reloads the history from the database when nothing is cached yet
    private synchronized CallHistory getCallHistoryLazy() {
        // An empty cache is treated like a missing one, so while no calls are stored, each call
        // runs the database select again.
        if (callHistory == null || callHistory.getCalls().isEmpty()) {
            List<CallLog> list = new LinkedList<>();
            // Each stored entity becomes a CallLog filled from its DTO, in the order that select
            // returns them.
            for (GridEntityDTO model : DataManager.FILESYSTEM.select(CallLog.CALL_LOG_DB_NAME)) {
                CallLog log = new CallLog();
                log.populateWithData(model);
                list.add(log);
            }

            CallHistory history = new CallHistoryDefault();
            history.addCalls(list);
            // Links the new history to this client before it is published in the field.
            history.attachEntityCallbacks(this);
            callHistory = history;
        }
        return callHistory;
    }

    @Override
    protected boolean noDiffImpl() {
        // There is no pending diff to skip here, so this always returns true and the base noDiff
        // then fires the insert listeners.
        return true;
    }
}
