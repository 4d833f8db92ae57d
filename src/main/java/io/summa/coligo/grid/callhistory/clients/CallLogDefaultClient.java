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
    private CallHistory callHistory;

    // Executor for database operations
    private Executor mExecutor = TaskExecutor.getNewInstance(1);

    @Override
    protected void insertImpl(final CallHistory data, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collection<CallLog> calls = data.getCalls();
                // Success requires every call to be written. With a smaller count the cached
                // history is left unchanged and an error is reported.
                if (DataManager.FILESYSTEM.insert(calls) == calls.size()) {
                    // The cached history is created on first successful insert if nothing was
                    // loaded before.
                    if (callHistory == null) {
                        callHistory = new CallHistoryDefault();
                    }
                    callHistory.addCalls(calls);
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
    protected boolean insertImpl(CallHistory data) {
        Collection<CallLog> calls = data.getCalls();
        if (DataManager.FILESYSTEM.insert(calls) == calls.size()) {
            if (callHistory == null) {
                callHistory = new CallHistoryDefault();
            }
            callHistory.addCalls(calls);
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
                // Requires a cached history from an earlier insert or load, because callHistory is
                // dereferenced directly. Only cached calls are written.
                Collection<CallLog> calls = callHistory.getCalls();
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
        Collection<CallLog> calls = callHistory.getCalls();
        return DataManager.FILESYSTEM.update(calls) == calls.size();
    }

    @Override
    protected void deleteImpl(final CallHistory data, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<CallLog> list = new LinkedList<>();
                if (data == null) {
                    // The result of clearing is not checked, so a full clear is always reported as
                    // success.
                    DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
                    if (callback != null) {
                        callHistory = null;
                        callback.onSuccess();
                    }
                } else {
                    list.addAll(data.getCalls());
                    if (DataManager.FILESYSTEM.delete(list) == list.size()) {
                        if (callback != null) {
                            callHistory = null;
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

    @Override
    protected boolean deleteImpl(CallHistory data) {
        List<CallLog> list = new LinkedList<>();
        if (data == null) {
            DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
            callHistory = null;
            return true;
        } else {
            list.addAll(data.getCalls());
            // After a successful partial delete the whole cache is dropped, so the next obtain
            // reloads the remaining calls from the file database.
            boolean result = DataManager.FILESYSTEM.delete(list) == list.size();
            if (result) {
                callHistory = null;
            }
            return result;
        }
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<CallHistory> callback) {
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

    // Reloads the history from the database when nothing is cached yet
    private synchronized CallHistory getCallHistoryLazy() {
        // An empty cache counts as not loaded, so an empty store is reread on every call.
        // Synchronized so overlapping obtain calls do not load twice.
        if (callHistory == null || callHistory.getCalls().isEmpty()) {
            List<CallLog> list = new LinkedList<>();
            for (GridEntityDTO model : DataManager.FILESYSTEM.select(CallLog.CALL_LOG_DB_NAME)) {
                CallLog log = new CallLog();
                log.populateWithData(model);
                list.add(log);
            }

            callHistory = new CallHistoryDefault();
            callHistory.addCalls(list);
            // Lets this client's entity listeners hear add and remove events on the reloaded
            // history.
            callHistory.attachEntityCallbacks(this);
        }
        return callHistory;
    }

    @Override
    protected boolean noDiffImpl() {
        // Always true, so noDiff always notifies insert listeners.
        return true;
    }
}
