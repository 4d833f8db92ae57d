/*
 * Mutable record for one entry in an AlerterCall's metas: start time, call state, session and
 * channel ids, the phx_ref pair, active URI and ctype. The constants give snake_case key strings
 * beside the camelCase fields.
 */
package io.summa.coligo.grid.model.alerter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson skips JSON keys that have no matching property here instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AlerterCallMeta {
    public static final String START = "start";
    public static final String STATE = "state";
    public static final String SESSION_ID = "session_id";
    public static final String PHX_REF = "phx_ref";
    public static final String PHX_REF_PREV = "phx_ref_prev";
    public static final String CHANNEL_UUID = "channel_uuid";
    public static final String ACTIVE_URI = "active_uri";
    public static final String CTYPE = "ctype";

    /**
     * Primitive long, so a missing start reads as 0.
     */
    private long start;
    /**
     * Typed as AlerterCallState; a raw state string can be turned into it with
     * AlerterUtils.resolveState, which maps anything unknown to CLEARED.
     */
    private AlerterCallState state; //NB! enum
    private String sessionId;
    private String phxRef;
    private String phxRefPrev;
    private String channelUuid;
    private String activeUri;
    private String cType;

    public AlerterCallMeta(){
    };

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * The accessor pair is spelled getcType and setcType; renaming them can change the property
     * name that Jackson binds.
     */
    public String getcType() {
        return cType;
    }

    public void setcType(String cType) {
        this.cType = cType;
    }

    public String getActiveUri() {
        return activeUri;
    }

    public void setActiveUri(String activeUri) {
        this.activeUri = activeUri;
    }

    public AlerterCallState getState() {
        return state;
    }

    public void setState(AlerterCallState state) {
        this.state = state;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPhxRef() {
        return phxRef;
    }

    public void setPhxRef(String phxRef) {
        this.phxRef = phxRef;
    }

    public String getPhxRefPrev() {
        return phxRefPrev;
    }

    public void setPhxRefPrev(String phxRefPrev) {
        this.phxRefPrev = phxRefPrev;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }
}
