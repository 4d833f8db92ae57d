/*
 * Holds a mutable snapshot of one call leg as the alerter reports it: the call's key in the
 * alerter call map, plus the channel, session, state, URI, type, start value and reference copied
 * from the matching meta. AlerterManager fills every field in one pass when it looks up a call by
 * session id, and nothing here validates or links the values.
 */
package io.summa.coligo.grid;

import io.summa.coligo.grid.model.alerter.AlerterCallState;

class AlerterCallControl {

    private String channel_uuid;
    private String ctype;
    private String active_uri;
    /**
     * This is the key of the call in AlerterManager's call map, not a meta field; every other
     * field is copied from the meta whose session id matched.
     */
    private String rc_id;
    private long start;
    private AlerterCallState state;
    private String sessionId;
    private String phxRef;

    public String getRcId() {
        return rc_id;
    }

    public void setRcId(String rc_id) {
        this.rc_id = rc_id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getActiveUri() {
        return active_uri;
    }

    public void setActiveUri(String active_uri) {
        this.active_uri = active_uri;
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

    public String getChannelUuid() {
        return channel_uuid;
    }

    public void setChannelUuid(String channel_uuid) {
        this.channel_uuid = channel_uuid;
    }

    public String getPhxRef() {
        return phxRef;
    }

    public void setPhxRef(String phxRef) {
        this.phxRef = phxRef;
    }
}
