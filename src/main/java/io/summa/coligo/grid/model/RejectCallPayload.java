/*
 * Mutable holder for a call rejection: call id, phrase and numeric code, with the key strings
 * "call_id", "code" and "phrase" as constants.
 */
package io.summa.coligo.grid.model;

public class RejectCallPayload {

    public static final String CALL_ID = "call_id";
    public static final String CODE = "code";
    public static final String PHRASE = "phrase";

    private String mCallId;
    private String mPhrase;
    /**
     * Primitive int, so an unset code reads as 0 rather than null.
     */
    private int mCode;

    public RejectCallPayload() {
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public void setPhrase(String phrase) {
        mPhrase = phrase;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }
}
