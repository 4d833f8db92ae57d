/*
 * Holds the state of one call: its id, both SIP parties, local and remote SDP, direction,
 * lifecycle state and a set of audio and hold flags. Instances come either from the public no-arg
 * constructor, which leaves everything at defaults, or from Builder, which passes every builder
 * value through the setters and stamps the creation time. setCallState and getDuration share
 * mStartTime: moving to ESTABLISHED stamps it, and the duration is counted from that stamp. The
 * boolean flags live in AtomicBoolean holders, so each can be read and written from different
 * threads without locking.
 */
package io.summa.coligo.grid.model;

import java.util.concurrent.atomic.AtomicBoolean;

public class Call {

    /**
     * Key names for call messages; SDP_OFFER is the plain key sdp.
     */
    public static final String CALL_ID       = "call_id";
    public static final String WITH          = "with";
    public static final String FROM          = "from";
    public static final String TO            = "to";
    public static final String ICE           = "ice";
    public static final String DESTINATION   = "destination";
    public static final String SDP_OFFER     = "sdp";

    /**
     * Which side started the call; null until set.
     */
    public enum     CallDirection {
        INCOMING,
        OUTGOING;
    }

    private String          mCallId;
    private SipUser         mLocal;
    private SipUser         mRemote;
    /**
     * Wall-clock milliseconds of the latest switch to ESTABLISHED; 0 means the call has never been
     * established.
     */
    private long            mStartTime;
    /**
     * Set only on the Builder path, so a call made with the no-arg constructor reports 0.
     */
    private long            mInitTime;
    private String          mSdpLocal;
    private String          mSdpRemote;
    /**
     * Starts as IDLE, but a Builder that never set a state overwrites this with null.
     */
    private CallState       mCallState  = CallState.IDLE;
    private CallDirection   mCallDirection;
    /**
     * Each holder is updated atomically on its own; reading several flags in a row is not one
     * atomic snapshot.
     */
    private AtomicBoolean   mIsMicMuted         = new AtomicBoolean();
    private AtomicBoolean   mIsSpeakerEnabled   = new AtomicBoolean();
    private AtomicBoolean   mIsLocalHeld        = new AtomicBoolean();
    private AtomicBoolean   mIsRemoteHeld       = new AtomicBoolean();
    private AtomicBoolean   mIsGsmHeld          = new AtomicBoolean();
    private AtomicBoolean   mIsActive           = new AtomicBoolean();

    public Call() {}

    /**
     * The flag holders must exist before the setters below write to them.
     */
    private Call(Builder builder) {
        this();

        mIsMicMuted                 = new AtomicBoolean();
        mIsSpeakerEnabled           = new AtomicBoolean();
        mIsLocalHeld                = new AtomicBoolean();
        mIsRemoteHeld               = new AtomicBoolean();
        mIsGsmHeld                  = new AtomicBoolean();
        mIsActive                   = new AtomicBoolean();

        // Values go through the setters rather than straight into the fields, so a builder state
        // of ESTABLISHED stamps mStartTime at build time.
        setCallId(builder.mCallId);
        setLocal(builder.mLocal);
        setRemote(builder.mRemote);
        setSdpLocal(builder.mSdpLocal);
        setSdpRemote(builder.mSdpRemote);
        setCallState(builder.mCallState);
        setCallDirection(builder.mCallDirection);
        setMicMuted(builder.mIsMicMuted);
        setSpeakerEnabled(builder.mIsSpeakerEnabled);
        setLocalHeld(builder.mIsLocalHeld);
        setRemoteHeld(builder.mIsRemoteHeld);
        setIsGsmHeld(builder.mIsGsmHeld);
        setActive(builder.mIsActive);

        // Stamped after the setters run, so it marks when the object finished building.
        mInitTime = System.currentTimeMillis();
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public SipUser getLocal() {
        return mLocal;
    }

    public void setLocal(SipUser local) {
        mLocal = local;
    }

    public SipUser getRemote() {
        return mRemote;
    }

    public void setRemote(SipUser remote) {
        mRemote = remote;
    }

    /**
     * Whole seconds since the call was established, truncated: a start at 10,000 ms and a current
     * time of 12,900 ms give 2. Returns 0 before establishment. No end time is kept, so the count
     * keeps running after the state moves on.
     */
    public long getDuration() {
        if(mStartTime == 0) {
            return 0;
        } else {
            return (System.currentTimeMillis() - mStartTime) / 1000;
        }
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getSdpLocal() {
        return mSdpLocal;
    }

    public void setSdpLocal(String sdpLocal) {
        mSdpLocal = sdpLocal;
    }

    public String getSdpRemote() {
        return mSdpRemote;
    }

    public void setSdpRemote(String sdpRemote) {
        mSdpRemote = sdpRemote;
    }

    public CallState getCallState() {
        return mCallState;
    }

    public void setCallState(CallState callState) {
        // Every switch to ESTABLISHED restamps the start, so setting it again restarts the
        // duration; other states leave the stamp alone.
        if (callState == CallState.ESTABLISHED) {
            mStartTime = System.currentTimeMillis();
        }
        mCallState = callState;
    }

    public CallDirection getCallDirection() {
        return mCallDirection;
    }

    public void setCallDirection(CallDirection callDirection) {
        mCallDirection = callDirection;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public boolean isMicMuted() {
        return mIsMicMuted.get();
    }

    public void setMicMuted(boolean isMicMuted) {
        mIsMicMuted.set(isMicMuted);
    }

    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled.get();
    }

    public void setSpeakerEnabled(boolean isSpeakerEnabled) {
        this.mIsSpeakerEnabled.set(isSpeakerEnabled);
    }

    public boolean isLocalHeld() {
        return mIsLocalHeld.get();
    }

    public void setLocalHeld(boolean isLocalHeld) {
        this.mIsLocalHeld.set(isLocalHeld);
    }

    public boolean isRemoteHeld() {
        return mIsRemoteHeld.get();
    }

    public void setRemoteHeld(boolean isRemoteHeld) {
        this.mIsRemoteHeld.set(isRemoteHeld);
    }

    /**
     * True when either side has put the call on hold; the GSM hold flag is not part of it.
     */
    public boolean isUniversalHeld() {
        return mIsLocalHeld.get() || mIsRemoteHeld.get();
    }

    public boolean isGsmHeld() {
        return mIsGsmHeld.get();
    }

    public void setIsGsmHeld(boolean isGsmHeld) {
        this.mIsGsmHeld.set(isGsmHeld);
    }

    public boolean isActive() {
        return mIsActive.get();
    }

    public void setActive(boolean active) {
        mIsActive.set(active);
    }

    /**
     * The duration shown depends on when toString is called; the flag holders print their current
     * values.
     */
    @Override
    public String toString() {
        return "Call{" +
            "mCallId='"         + mCallId           + '\'' +
            ", mLocal="         + mLocal            +
            ", mRemote="        + mRemote           +
            ", mDuration="      + getDuration()     +
            ", mSdpLocal='"     + mSdpLocal         + '\'' +
            ", mSdpRemote='"    + mSdpRemote        + '\'' +
            ", mCallState="     + mCallState        +
            ", mCallDirection=" + mCallDirection    +
            ", mIsMicMuted="    + mIsMicMuted       +
            ", mIsSpeakerEnabled="  + mIsSpeakerEnabled +
            ", mIsLocalHeld="   + mIsLocalHeld      +
            ", mIsRemoteHeld="  + mIsRemoteHeld     +
            ", mIsGsmHeld="     + mIsGsmHeld        +
            ", mIsActive="      + mIsActive         +
            '}';
    }

    /**
     * Plain mutable collector of call values; unset flags are false and unset references null.
     * build can run more than once, and each run makes a separate Call with its own flag holders.
     */
    public static final class Builder {
        private String mCallId;
        private SipUser mLocal;
        private SipUser mRemote;
        private String mSdpLocal;
        private String mSdpRemote;
        private CallState mCallState;
        private CallDirection mCallDirection;
        private boolean mIsMicMuted;
        private boolean mIsSpeakerEnabled;
        private boolean mIsLocalHeld;
        private boolean mIsRemoteHeld;
        private boolean mIsGsmHeld;
        private boolean mIsActive;

        public Builder() {
        }

        public Builder setCallId(String val) {
            mCallId = val;
            return this;
        }

        public Builder setLocal(SipUser val) {
            mLocal = val;
            return this;
        }

        public Builder setRemote(SipUser val) {
            mRemote = val;
            return this;
        }

        public Builder setSdpLocal(String val) {
            mSdpLocal = val;
            return this;
        }

        public Builder setSdpRemote(String val) {
            mSdpRemote = val;
            return this;
        }

        public Builder setCallState(CallState val) {
            mCallState = val;
            return this;
        }

        public Builder setCallDirection(CallDirection val) {
            mCallDirection = val;
            return this;
        }

        public Builder setMicMuted(boolean val) {
            mIsMicMuted = val;
            return this;
        }

        public Builder setSpeakerEnabled(boolean val) {
            mIsSpeakerEnabled = val;
            return this;
        }

        public Builder setLocalHeld(boolean val) {
            mIsLocalHeld = val;
            return this;
        }

        public Builder setRemoteHeld(boolean val) {
            mIsRemoteHeld = val;
            return this;
        }

        public Builder setIsGsmHeld(boolean val) {
            mIsGsmHeld = val;
            return this;
        }

        public Builder setActive(boolean val) {
            mIsActive = val;
            return this;
        }

        public Call build() {
            return new Call(this);
        }
    }

}
