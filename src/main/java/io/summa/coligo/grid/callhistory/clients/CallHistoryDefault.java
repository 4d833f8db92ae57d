/*
 * Plain in-memory call history that keeps calls in insertion order and skips any entry already
 * present, compared by equals.
 */
package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.callhistory.CallLog;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallHistoryDefault extends CallHistory {

    private CopyOnWriteArrayList<CallLog> callLogs = new CopyOnWriteArrayList<>();

    @Override
    public Collection<CallLog> getCalls() {
        return this.callLogs;
    }

    @Override
    public void addCalls(Collection<CallLog> calls) throws IllegalArgumentException, IllegalStateException {
        // A bulk add skips duplicates but fires no per-call events; the after-hook receives the
        // whole input, skipped entries included.
        for (CallLog call : calls)
            if (!this.callLogs.contains(call))
                this.callLogs.add(call);
        this.afterCallsAdd(calls);
    }

    @Override
    public void addCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException {
        // A single add notifies listeners only when the call is new, so a duplicate changes
        // nothing and triggers no event.
        if (!this.callLogs.contains(callLog)) {
            this.callLogs.add(callLog);
            onCallAdd(callLog);
        }
    }

    @Override
    public void removeCalls(Collection<CallLog> calls) throws IllegalArgumentException, IllegalStateException {
        for (CallLog call : calls)
            this.removeCall(call);
    }

    @Override
    public void removeCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException {
        // Listeners are notified even when the call was not in the list.
        this.callLogs.remove(callLog);
        onCallRemove(callLog);
    }

    @Override
    public void afterCallAdd(CallLog callLog) {
        // nothing to do
    }

    @Override
    public void afterCallsAdd(Collection<CallLog> callLogs) {
        // nothing to do
    }

    @Override
    public void afterCallRemove(CallLog callLog) {
        // nothing to do
    }
}
