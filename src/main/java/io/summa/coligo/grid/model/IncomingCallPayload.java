/*
 * Mutable holder for an incoming call's SDP, call id, session id, display name and user info,
 * filled through setters after the no-argument constructor. The public constants hold lowercase
 * key strings such as "call_id" and "display-name" that sit beside these fields. Nothing in this
 * class reads or writes data by those keys.
 */
package io.summa.coligo.grid.model;

public class IncomingCallPayload {

    public static final String USER_INFO = "userinfo";
    public static final String DISPLAY_NAME = "display-name";
    public static final String PARAMS = "params";
    public static final String SDP = "sdp";
    public static final String CALL_ID = "call_id";
    public static final String SESSION_ID = "session_id";
    public static final String FROM = "from";

    private String mSdp;
    private String mCallId;
    private String mSessionId;
    private String mDisplayName;
    private String mSipHFrom;
    private String mUserInfo;

    /**
     * Every field stays null until its setter runs, so callers must check getter results for null.
     */
    public IncomingCallPayload() {
    }

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String sdp) {
        mSdp = sdp;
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

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo;
    }

}
