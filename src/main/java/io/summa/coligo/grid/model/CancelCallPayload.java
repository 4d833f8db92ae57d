/*
 * Mutable holder for a cancel payload's call id, phrase and numeric code, with the JSON key names
 * as constants; an unset code reads 0 and unset text reads null.
 */
package io.summa.coligo.grid.model;

public class CancelCallPayload {

    public static final String CALL_ID = "call_id";
    public static final String PHRASE  = "phrase";
    public static final String CODE    = "code";

    private String mCallId;
    private String mPhrase;
    private int    mCode;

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
