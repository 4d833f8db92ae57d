package io.summa.coligo.grid.callhistory.clients;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.search.Searchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the {@link CallHistory} data client.
 *
 * It provides a {@link Searchable} interface that allows to search for a call logs.
 */
public class CallHistoryFiltered extends CallHistory implements Searchable<CallLog> {

    /**
     * Internal call logs collection
     */
    private final CopyOnWriteArrayList<CallLog> callLogs = new CopyOnWriteArrayList<>();

    /**
     * Flag of call log helper initialization state
     */
    private final AtomicBoolean helperInitialized = new AtomicBoolean();

    /**
     * Flag for initialization event of the call log helper
     */
    private final AtomicBoolean helperInitializing = new AtomicBoolean();

    /**
     * Executor for the background add and remove operations
     */
    private final Executor executor = TaskExecutor.getNewInstance(5);

    /**
     * Helper that resolves user names and phone numbers of call logs
     */
    private CallLogHelper callLogHelper = CallLogHelper.getInstance();

    private final String tag = CallHistoryFiltered.class.getSimpleName();

    @Override
    public Collection<CallLog> getCalls() {
        return this.callLogs;
    }

    /**
     * A batch of one goes through addCall, so subscribers get onCallAdd. Larger batches fire no
     * per-call events, only afterCallsAdd. The work runs on the executor, so this method returns
     * before the list changes.
     */
    @Override
    public synchronized void addCalls(final Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException {
        Log.v(tag, "Add calls: " + callsList.size());

        if (callsList.size() == 1) {
            this.addCall((CallLog) callsList.toArray()[0]);
            return;
        }

        // Every add re-sorts the whole list by CallLog natural order and rewrites it. Between
        // clear and addAll, readers of getCalls can briefly see an empty list.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (callLogs) {
                    callLogs.addAll(callsList);
                    LinkedList<CallLog> sorted = new LinkedList<>(callLogs);
                    Collections.sort(sorted);
                    callLogs.clear();
                    callLogs.addAll(sorted);
                }
                // The helper is seeded once with the full list after a bulk add. Single adds reach
                // it through addDataCallHistoryContact instead.
                initializeHelper();
                afterCallsAdd(callsList);
            }
        };

        // The synchronized modifier guards only the scheduling of the task, not the task itself.
        this.executor.execute(task);
    }

    /**
     * Add new {@link CallLog} call to the collection in the background thread.
     *
     * @param callLog - call to add to the history
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    @Override
    public synchronized void addCall(final CallLog callLog) throws IllegalArgumentException, IllegalStateException {
        Log.v(tag, "Add call: " + callLog);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (callLogs) {
                    callLogs.add(callLog);
                    LinkedList<CallLog> sorted = new LinkedList<>(callLogs);
                    Collections.sort(sorted);
                    callLogs.clear();
                    callLogs.addAll(sorted);
                }
                CallLogHelper.getInstance().addDataCallHistoryContact(callLog);
                onCallAdd(callLog);
            }
        };
        this.executor.execute(task);
    }

    @Override
    public synchronized void removeCalls(final Collection<CallLog> callLogs) throws IllegalArgumentException, IllegalStateException {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each removal is queued as its own separate task.
                for (CallLog call : callLogs)
                    removeCall(call);

            }
        };
        this.executor.execute(task);
    }

    /**
     * Remove a call from the history in the background thread.
     *
     * @param callLog {@link CallLog} call to remove from the history
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    @Override
    public synchronized void removeCall(final CallLog callLog) throws IllegalArgumentException, IllegalStateException {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The index is read before removal so subscribers get the former position. It is
                // -1 if the call is absent.
                int index = callLogs.indexOf(callLog);
                callLogs.remove(callLog);
                onCallRemove(callLog, index);
            }
        };
        this.executor.execute(task);
    }

    /**
     * Search the query inside of call log
     *
     * @param params query parameters
     * @return collection of resulted call logs
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    @Override
    public synchronized Collection<CallLog> search(Object... params) throws IllegalStateException, IllegalArgumentException {
        Collection<CallLog> result;
        // Null or empty params return a copy of every log in current order. One String param
        // filters by name or number, and the result is sorted.
        if (params != null && params.length > 0) {
            if (params.length > 1)
                throw new IllegalArgumentException("Only 1 argument acceptable");

            if (!(params[0] instanceof String))
                throw new IllegalArgumentException("Only String type argument acceptable");

            ArrayList<CallLog> tmpResult = new ArrayList<>();
            for (CallLog call : this.callLogs)
                if (this.validate(call, params))
                    tmpResult.add(call);

            Collections.sort(tmpResult);
            result = tmpResult;
        } else {
            result = new LinkedList<>(this.callLogs);
        }

        return result;
    }

    /**
     * Checks whether call log satisfies the query parameters
     *
     * @param call  call log that posible satisfies the parameters
     * @param query query params to verify
     * @return whether call satisfies the query parameters
     */
    @Override
    public boolean validate(CallLog call, Object... query) {

        boolean isMatch = false;

        // The query is trimmed and lower-cased, then matched as a substring. For example, "  Ann "
        // matches the name "Joanna". An empty query matches any call with a non-empty name or
        // number.
        String queryString = (String) query[0];
        queryString = queryString.toLowerCase();
        queryString = queryString.trim();

        String nameField = "";
        String numberField = "";

        CallLogHelper helper = this.callLogHelper;

        if (helper != null) {
            nameField = this.callLogHelper.resolveUserName(call);
            numberField = this.callLogHelper.resolvePhoneNumber(call);
        }

        // The name is checked first. The number is only checked when the name does not match.
        if (!TextUtils.isEmpty(nameField) && nameField.toLowerCase().contains(queryString))
            isMatch = true;
        else if (!TextUtils.isEmpty(numberField) && numberField.toLowerCase().contains(queryString))
            isMatch = true;

        return isMatch;
    }

    private synchronized void initializeHelper() {
        Log.v(tag, "initializeHelper:");
        // Two flags stop a second caller from seeding again while seeding is under way.
        if (!this.helperInitialized.get()) {
            if (this.helperInitializing.get()) return;
            this.helperInitializing.set(true);
            try {
                Log.d(tag, "Helper initialization started");
                this.callLogHelper.setData(callLogs);
            } catch (RuntimeException e) {
                Log.e(tag, e.getMessage(), e);
            }
            // Set after the try block, so the helper counts as initialized even when setData
            // threw.
            this.helperInitialized.set(true);
            this.helperInitializing.set(false);
            Log.d(tag, "Helper initialization done");
        } else {
            Log.v(tag, "Helper is ready");
        }
    }

    /**
     * Implementation of {@link CallHistory#afterCallsAdd(Collection)}
     *
     * @param callLogs collection of added {@link CallLog}
     */
    @Override
    public void afterCallsAdd(Collection<CallLog> callLogs) {
        Log.v(tag, "afterCallsAdd(): " + callLogs.size());
    }

    /**
     * Implementation of {@link CallHistory#afterCallAdd(CallLog)}
     *
     * @param callLog added {@link CallLog}
     */
    @Override
    public void afterCallAdd(CallLog callLog) {
        Log.v(tag, "afterCallAdd(): " + callLog);
    }

    /**
     * Implementation of {@link CallHistory#afterCallRemove(CallLog)}
     *
     * @param callLog removed {@link CallLog}
     */
    @Override
    public void afterCallRemove(CallLog callLog) {
        Log.v(tag, "afterCallRemove(): " + callLog);
    }
}
