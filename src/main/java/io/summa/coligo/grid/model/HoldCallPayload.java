/*
 * Holds the call id of a hold payload, with its JSON key name as a constant.
 */
package io.summa.coligo.grid.model;

public class HoldCallPayload {

    public static final String CALL_ID = "call_id";

    private String mCallId;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

}
