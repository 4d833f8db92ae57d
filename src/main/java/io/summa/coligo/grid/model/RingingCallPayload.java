/*
 * Mutable holder for the call id and session id of a ringing call, with their key strings
 * "call_id" and "session_id" as constants. Both stay null until set.
 */
package io.summa.coligo.grid.model;

public class RingingCallPayload {

    public static final String CALL_ID = "call_id";
    public static final String SESSION_ID = "session_id";

    private String mCallId;
    private String mSessionId;

    public RingingCallPayload() {
        //Nothing to do
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

}
