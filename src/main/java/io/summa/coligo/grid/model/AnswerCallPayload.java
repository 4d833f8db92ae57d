/*
 * Mutable holder for the values of an answer call payload: call id, SDP, provision, endpoint
 * configuration, phrase and code. The string constants are the JSON key names for those values.
 * Unset text fields read as null.
 */
package io.summa.coligo.grid.model;

public class AnswerCallPayload {

    public static final String CALL_ID      = "call_id";
    public static final String SDP          = "sdp";
    public static final String PROVISION    = "provision";
    public static final String PHRASE       = "phrase";
    public static final String CODE         = "code";
    /**
     * Unlike the other keys, this one carries a priv: prefix.
     */
    public static final String PRIV_ENDPOINT_CFG = "priv:endpoint_cfg";

    private String mCallId;
    private String mSdp;
    private String mPrivEndpointCfg;
    private String mProvision;
    private String mPhrase;
    /**
     * Primitive, so an unset code reads as 0 rather than null.
     */
    private int    mCode;

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String sdp) {
        mSdp = sdp;
    }

    public String getPrivEndpointCfg() {
        return mPrivEndpointCfg;
    }

    public void setPrivEndpointCfg(String privEndpointCfg) {
        mPrivEndpointCfg = privEndpointCfg;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getProvision() {
        return mProvision;
    }

    public void setProvision(String provision) {
        mProvision = provision;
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
