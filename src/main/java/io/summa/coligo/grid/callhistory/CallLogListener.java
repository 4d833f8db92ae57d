/*
 * Notified of call-log additions, removals, updates, a list refresh and errors.
 */
package io.summa.coligo.grid.callhistory;

public interface CallLogListener {

    void onCallLogAdded(CallLog callLog);
    void onCallLogRemoved(CallLog callLog);
    void onCallLogUpdated(CallLog callLog);

    void onCallLogList();

    void onError();

}
