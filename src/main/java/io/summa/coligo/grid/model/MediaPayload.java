/*
 * Mutable holder for a media signalling message: a call id, a signal kind, an SDP string and an
 * ICE string. The SIGNAL_* constants give the signal values "bridge", "sdp-offer" and "sdp-answer"
 * that setSignal can take.
 */
package io.summa.coligo.grid.model;

public class MediaPayload {

    public static final String CALL_ID = "call_id";
    public static final String SIGNAL = "signal";
    public static final String SDP = "sdp";
    public static final String ICE = "ice";

    public static final String SIGNAL_BRIDGE = "bridge";
    public static final String SIGNAL_SDP_OFFER = "sdp-offer";
    public static final String SIGNAL_SDP_ANSWER = "sdp-answer";

    /**
     * These fields have package access, so other classes in this package can change them without
     * going through the setters.
     */
    String mCallId;
    String mSignal;
    String mSdp;
    String mIce;

    public MediaPayload() {
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getIce() {
        return mIce;
    }

    public void setIce(String ice) {
        mIce = ice;
    }

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String sdp) {
        mSdp = sdp;
    }

    public String getSignal() {
        return mSignal;
    }

    public void setSignal(String signal) {
        this.mSignal = signal;
    }
}
