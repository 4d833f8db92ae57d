/*
 * Runs one audio call over a WebRTC peer connection and keeps its Call model in step with
 * signaling events and user commands. makeCall, or makeIncomingCall followed by answerCall,
 * creates the Call and then builds the peer connection, local stream and audio track in
 * setRTCParams. SDP is created and set locally, then a ThreadManager task calls lock(), checks
 * through canSetSuccessContinue that the local SDP has candidates, and reports onReadyToCall,
 * onReadyToAnswer, onReadyMedia or onError to the CallControlListener. The *Event and *Command
 * methods move CallState and call dispose at the end of the call; media events rebuild the
 * connection and renegotiate. Almost every method reads the call field, so makeCall or
 * makeIncomingCall must run first.
 */
package io.summa.coligo.grid;

import android.util.Log;

import io.summa.coligo.grid.concurrency.Lockable;
import io.summa.coligo.grid.helper.SdpObserverAdapter;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.AnswerCallPayload;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.IncomingCallPayload;
import io.summa.coligo.grid.model.MediaPayload;
import io.summa.coligo.grid.model.SipUser;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Extends Lockable for lock and unlock: the SDP success tasks call lock() before they read the
 * local SDP, and each gathered ICE candidate calls unlock().
 */
public class CallControl extends Lockable {

    public static final String TAG = "CallControl";

    /**
     * Four TURN endpoints, TLS ("turns") on 443 and plain on 3478, each over UDP and TCP;
     * setRTCParams adds all four in this order.
     */
    private static final String TURN_SERVER_1 = "turns:turn.example:443?transport=udp";
    private static final String TURN_SERVER_2 = "turns:turn.example:443?transport=tcp";
    private static final String TURN_SERVER_3 = "turn:turn.example:3478?transport=udp";
    private static final String TURN_SERVER_4 = "turn:turn.example:3478?transport=tcp";
    /**
     * One username and password pair that createIceServer applies to every TURN URL.
     */
    private static final String TURN_USERNAME = "TURN_USERNAME_PLACEHOLDER";
    private static final String TURN_PASS = "TURN_PASSWORD_PLACEHOLDER";

    /**
     * Passed to DtmfSender.insertDtmf as the per-tone duration and the gap between tones, both in
     * milliseconds.
     */
    private final int dtmfDuration = 1000;
    private final int dtmfInterToneGap = 50;

    /**
     * Prefix for the local audio track id; the call id is appended, so call "abc" gets the track
     * id "ARDAMSa0abc".
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    private PeerConnection.Observer peerConnectionObserver;
    private SdpObserver localSdpObserver;
    /**
     * Created by setRTCParams, disposed and replaced by resetPeerConnection, and nulled by
     * dispose; canSetSuccessContinue and dtmfSender check it for null before using it.
     */
    private PeerConnection mLocalPeerConnection;
    private PeerConnectionFactory mPeerConnectionFactory;
    private AudioTrack mLocalAudioTrack;
    private AudioSource mAudioSource;
    private CallControlListener mCallControlListener;
    private MediaStream mMediaStream;
    protected Call call;
    private DtmfSender dtmfSender;
    /**
     * Set to true by answerCall and to false by answerCommand; AtomicBoolean makes a change
     * visible to callers of isAnswerInProgress on other threads.
     */
    private AtomicBoolean mIsAnswerInProgress;
    private ThreadManager mThreadManager;

    /**
     * Null until setRTCParams builds it; after that it is reused for the audio source and for
     * every createOffer and createAnswer.
     */
    private MediaConstraints mediaConstraints;

    /**
     * Used for outgoing calls and for every onError report; an incoming Call takes its id from the
     * payload instead, so the two may differ.
     */
    private String mCallId;

    // Constructor
    public CallControl(String callId, PeerConnectionFactory factory,
                       CallControlListener callControlListener) {

        mThreadManager = ThreadManager.getThreadManager();

        // Most callbacks only log; onIceCandidate and onIceCandidatesRemoved are the two that act
        // on the connection.
        peerConnectionObserver = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG, "onSignalingChange() called with: signalingState = [" + signalingState + "]");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "onIceConnectionChange() called with: iceConnectionState = [" + iceConnectionState + "]");
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                Log.d(TAG, "onIceConnectionReceivingChange() called with: receiving = [" + receiving + "]");
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange() called with: iceGatheringState = [" + iceGatheringState + "]");
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(TAG, "onIceCandidate() called with: iceCandidate = [" + iceCandidate + "]");
                // Each new candidate may be added to the local SDP, so the lock() held by a
                // pending success task is released here to let it recheck for candidates.
                unlock();
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(TAG, "onIceCandidatesRemoved() called with: iceCandidates = [" + Arrays.toString(iceCandidates) + "]");
                // Removes the dropped candidates from the same connection that reported them.
                mLocalPeerConnection.removeIceCandidates(iceCandidates);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "onAddStream() called with: mediaStream = [" + mediaStream + "]");
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(TAG, "onRemoveStream() called with: mediaStream = [" + mediaStream + "]");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "onDataChannel() called with: dataChannel = [" + dataChannel + "]");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded() called");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                Log.d(TAG, "onAddTrack() called with: rtpReceiver = [" + rtpReceiver + "], mediaStreams = [" + Arrays.toString(mediaStreams) + "]");
            }
        };

        // Shared by makeCall's offer, answerCall's answer path and answerEvent's remote
        // description. It is also passed to setLocalDescription, so onSetSuccess fires for both
        // local and remote sets and must tell them apart.
        localSdpObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                Log.d(TAG, "onCreateSuccess() called with: sessionDescription = ["
                        + sessionDescription + "]");
                Log.d(TAG, "onCreateSuccess() called with: sessionDescription = ["
                        + sessionDescription.description + "]");
                Log.d(TAG, "onCreateSuccess() called with: sessionDescription = ["
                        + sessionDescription.type + "]");
                // Passing this same observer makes onSetSuccess run once the local description is
                // applied.
                mLocalPeerConnection.setLocalDescription(localSdpObserver, sessionDescription);
                // Stores the SDP text at once; the success task later overwrites it with the
                // connection's current local description, which can include gathered candidates.
                call.setSdpLocal(sessionDescription.description);
                Log.d(TAG, "onSetSuccess() mCall.getCallDirection(): " + call.getCallDirection());
            }

            @Override
            public void onSetSuccess() {
                // Incoming calls set the remote offer first. That set finds no local description
                // yet and returns here, so only the later set of the local answer goes on.
                if (call != null && call.getCallDirection().equals(Call.CallDirection.INCOMING)) {
                    if (mLocalPeerConnection.getLocalDescription() == null) {
                        return;
                    }
                    // The lock-and-check step runs through mThreadManager.execute rather than
                    // inline in the WebRTC callback.
                    mThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {

                            lock();

                            if (canSetSuccessContinue()) {
                                try {
                                    call.setSdpLocal(mLocalPeerConnection.getLocalDescription().description);
                                    // appendOffer is false because the local SDP here is an answer
                                    // to the remote offer.
                                    mCallControlListener.onReadyToAnswer(call.getCallId(), false);
                                } catch (NullPointerException npe) {
                                    // This error could be because candidates are blank or
                                    // because webrtc faulted. Fail
                                    Log.e(TAG, "peer connection local/description is null.", npe);
                                    mCallControlListener.onError(mCallId);
                                }

                            } else {
                                // Reached when the connection has been disposed or the local SDP
                                // has no candidate lines.
                                mCallControlListener.onError(mCallId);
                            }

                        }
                    });
                } else if (call != null && call.getCallDirection().equals(Call.CallDirection.OUTGOING)) {

                    // Outgoing calls set the local offer first, when no remote description exists.
                    // answerEvent's later set of the remote answer finds one and returns here, so
                    // onReadyToCall is reported only once.
                    if (mLocalPeerConnection.getRemoteDescription() != null) {
                        return;
                    }
                    mThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {

                            lock();

                            if (canSetSuccessContinue()) {
                                try {
                                    call.setSdpLocal(mLocalPeerConnection.getLocalDescription().description);
                                    mCallControlListener.onReadyToCall(call.getCallId());
                                } catch (NullPointerException npe) {
                                    // This error could be because candidates are blank or
                                    // because webrtc faulted. Fail
                                    Log.e(TAG, "peer connection local/description is null.", npe);
                                    mCallControlListener.onError(mCallId);
                                }
                            } else {
                                mCallControlListener.onError(mCallId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCreateFailure(String s) {
                // Creation failures are only logged; the listener gets no onError from this path.
                Log.d(TAG, "onCreateFailure: " + s);
            }

            @Override
            public void onSetFailure(String s) {
                Log.d(TAG, "onSetFailure: " + s);

                // On an incoming call, a set failure whose message mentions "actpass" triggers
                // actPassFix instead of negotiating further.
                if (call != null && call.getCallDirection().equals(Call.CallDirection.INCOMING) && s.contains("actpass")) {
                    actPassFix();
                }
            }
        };


        // The constructor only stores its inputs and builds the observers; no peer connection
        // exists until setRTCParams runs.
        mPeerConnectionFactory = factory;
        mCallControlListener = callControlListener;
        mIsAnswerInProgress = new AtomicBoolean();
        mCallId = callId;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId= callId;
    }

    /**
     * Delegates to the Call, so it requires that makeCall or makeIncomingCall has run.
     */
    boolean isActive() {
        return call.isActive();
    }

    void setActive(boolean active) {
        call.setActive(active);
    }

    public boolean isAnswerInProgress() {
        return mIsAnswerInProgress.get();
    }

    private void setAnswerInProgress(boolean mAnswerInProgress) {
        this.mIsAnswerInProgress.set(mAnswerInProgress);
    }

    /**
     * Needs mediaConstraints, so it is only valid inside setRTCParams. The track starts disabled
     * when the Call is universally held, so a rebuilt connection keeps a held call silent.
     */
    private AudioTrack createAudioTrack() {
        Log.d(TAG, "createAudioTrack() called");
        mAudioSource = mPeerConnectionFactory.createAudioSource(mediaConstraints);

        mLocalAudioTrack = mPeerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID + call.getCallId(), mAudioSource);
        mLocalAudioTrack.setEnabled((call == null || !call.isUniversalHeld()));
        return mLocalAudioTrack;
    }

    /**
     * Builds the ICE configuration, the constraints, a new peer connection, the audio-processing
     * flags and a local stream with one audio track. It overwrites mLocalPeerConnection;
     * resetPeerConnection disposes the old connection before calling it.
     */
    private synchronized void setRTCParams() {
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();

        PeerConnection.IceServer iceServer = createIceServer(TURN_SERVER_1);
        iceServers.add(iceServer);

        iceServer = createIceServer(TURN_SERVER_2);
        iceServers.add(iceServer);

        iceServer = createIceServer(TURN_SERVER_3);
        iceServers.add(iceServer);

        iceServer = createIceServer(TURN_SERVER_4);
        iceServers.add(iceServer);

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // ALL permits host, reflexive and relayed candidates, not only the TURN relays.
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL;

        mediaConstraints = new MediaConstraints();
        // The mandatory flag makes offers ask to receive audio; DTLS-SRTP key agreement is
        // requested as optional.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        mLocalPeerConnection = mPeerConnectionFactory.createPeerConnection(config, mediaConstraints, peerConnectionObserver);

        // For each of echo cancelling, gain control and noise suppression, a hardware effect turns
        // off the WebRTC software version, and its absence turns the software version on. These
        // are static settings, so they apply process-wide.
        if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        }

        if (WebRtcAudioUtils.isAutomaticGainControlSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        }

        if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        } else {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        }

        // Adding the stream is what gives the connection a sender, which dtmfSender later fetches
        // with getSenders().
        mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS" + call.getCallId());
        mMediaStream.addTrack(createAudioTrack());
        mLocalPeerConnection.addStream(mMediaStream);
    }

    private PeerConnection.IceServer createIceServer(String url) {
        PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder(url);
        iceServerBuilder.setUsername(TURN_USERNAME);
        iceServerBuilder.setPassword(TURN_PASS);
        return iceServerBuilder.createIceServer();
    }

    /**
     * Stops audio and frees the connection and the audio source. After this, canSetSuccessContinue
     * returns false, so any pending success task reports onError, and dtmfSender logs and returns.
     */
    synchronized void dispose() {
        GridAudioManager.INSTANCE.stop();
        Log.d(TAG, "resetRTCParams() called");
        if (mLocalPeerConnection != null) {
            mLocalPeerConnection.dispose();
            mLocalPeerConnection = null;
        }

        Log.d(TAG, "Closing audio source.");
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }

        mMediaStream = null;
    }

    /**
     * Builds the remote URI from the dialled number and domain, and creates an outgoing Call in
     * INVITING state with the mic unmuted under mCallId.
     */
    private Call createOutgoingCallParams(String number, String domain, String sipLocalUri) {

        SipUser remote = new SipUser(UriHelper.parseUriFromNumber(number, domain));
        remote.setNumber(number);
        SipUser local = new SipUser(sipLocalUri);

        Call.Builder builder = new Call.Builder();
        builder.setCallId(mCallId)
                .setRemote(remote)
                .setLocal(local)
                .setCallDirection(Call.CallDirection.OUTGOING)
                .setCallState(CallState.INVITING)
                .setMicMuted(false);


        return builder.build();
    }

    /**
     * Takes the remote number from the payload's user info, builds its URI with the domain, and
     * stores the remote SDP that answerCall will inspect.
     */
    private Call createIncomingCallParams(IncomingCallPayload incomingCallPayload, String domain, String sipLocalUri) {

        SipUser remote = new SipUser();

        remote.setName(incomingCallPayload.getDisplayName());
        remote.setNumber(incomingCallPayload.getUserInfo());
        remote.setSipUri(UriHelper.parseUriFromNumber(remote.getNumber(), domain));

        SipUser local = new SipUser(sipLocalUri);

        Call.Builder builder = new Call.Builder();
        builder.setCallId(incomingCallPayload.getCallId())
                .setRemote(remote)
                .setLocal(local)
                .setCallDirection(Call.CallDirection.INCOMING)
                .setCallState(CallState.INCOMING)
                .setSdpRemote(incomingCallPayload.getSdp())
                .setMicMuted(false);

        return builder.build();

    }

    /**
     * Only records the Call; no audio or peer connection is set up until answerCall.
     */
    void makeIncomingCall(IncomingCallPayload payload, String domain, String sipLocalUri) {
        call = createIncomingCallParams(payload, domain, sipLocalUri);
    }

    /**
     * The order matters: call must be set before setRTCParams reads its id, and the connection
     * must exist before createOffer. The result flows through localSdpObserver to onReadyToCall.
     */
    synchronized void makeCall(String number, String domain, String sipLocalUri) {
        call = createOutgoingCallParams(number, domain, sipLocalUri);

        // Set up resources for collecting/generating call data
        GridAudioManager.INSTANCE.start();
        setRTCParams();
        mLocalPeerConnection.createOffer(localSdpObserver, mediaConstraints);
    }


    /**
     * Chooses one of three answer paths based on the remote SDP stored by makeIncomingCall.
     */
    synchronized void answerCall() {

        GridAudioManager.INSTANCE.start();
        setAnswerInProgress(true);
        setRTCParams();

        // With no remote SDP there is nothing to negotiate, so an empty local SDP is reported at
        // once with appendOffer false.
        if (call.getSdpRemote().isEmpty()) {
            // Just answer based on current PC state. We have no SDP to process.
            call.setSdpLocal("");
            mCallControlListener.onReadyToAnswer(getCallId(), false);
        } else if (!call.getSdpRemote().contains("candidate")) {

            // The adapter is also the observer of setLocalDescription, so its onSetSuccess runs
            // after the local offer is applied.
            mLocalPeerConnection.createOffer(new SdpObserverAdapter() {

                @Override
                public void onCreateSuccess(SessionDescription mediaSessionDescription) {
                    mLocalPeerConnection.setLocalDescription(this, mediaSessionDescription);
                }

                @Override
                public void onSetSuccess() {
                    mThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {

                            lock();

                            if (canSetSuccessContinue()) {
                                call.setSdpLocal(mLocalPeerConnection.getLocalDescription().description);
                                mCallControlListener.onReadyToAnswer(getCallId(), true);
                            } else {
                                mCallControlListener.onError(mCallId);
                            }

                        }
                    });
                }
            }, mediaConstraints);

        } else {
            // A remote offer with candidates is applied, then an answer is created through
            // localSdpObserver, whose incoming branch reports onReadyToAnswer.
            SessionDescription sdpOffer =
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), call.getSdpRemote());


            mLocalPeerConnection.setRemoteDescription(localSdpObserver, sdpOffer);
            Log.d(TAG, "answerCall: remote sdp offer: " + sdpOffer.description);
            mLocalPeerConnection.createAnswer(localSdpObserver, mediaConstraints);
        }
    }

    /**
     * Stops ringing in all cases. A null SDP marks the call established directly; otherwise the
     * remote answer is stored and applied, and the call is marked established without waiting for
     * the set to succeed.
     */
    void answerEvent(AnswerCallPayload answerCallPayload) {
        GridAudioManager.INSTANCE.stopRinging();

        if (answerCallPayload.getSdp() == null) {
            onCallEstablished();
        } else {
            call.setSdpRemote(answerCallPayload.getSdp());

            SessionDescription sdpAnswer =
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), answerCallPayload.getSdp());

            mLocalPeerConnection.setRemoteDescription(localSdpObserver, sdpAnswer);

            onCallEstablished();
        }
    }

    /**
     * Fetches the first sender's DtmfSender once and caches it. For the tone "12#", each tone
     * plays for 1000 ms with a 50 ms gap.
     */
    void dtmfSender(String tone) {
        Log.d(TAG, "dtmfSender() called with: tone = [" + tone + "]");
        if (mLocalPeerConnection == null) {
            Log.e(TAG, "dtmfSender() called but Peer Connection has been destroyed.");
            return;
        }

        if (dtmfSender == null) {

            if (mLocalPeerConnection.getSenders().size() > 0) {
                dtmfSender = mLocalPeerConnection.getSenders().get(0).dtmf();
            } else {
                Log.d(TAG, "No active media track.");
                return;
            }
        }

        if (dtmfSender.canInsertDtmf()) {
            dtmfSender.insertDtmf(tone, dtmfDuration, dtmfInterToneGap);
        } else {
            Log.e(TAG, "Not capable of sending dtmf tones.");
        }
    }

    /**
     * Only INVITING moves to RINGING, so a duplicate ringing event, or one on an incoming call, is
     * ignored.
     */
    void ringingEvent() {
        // Should only accept RINGING events if user has started call.
        if (call.getCallState().equals(CallState.INVITING)) {
            call.setCallState(CallState.RINGING);
            GridAudioManager.INSTANCE.startRinging();
        }
    }

    /**
     * The busy sound plays for any state, but the state change and teardown happen only while
     * RINGING.
     */
    void rejectEvent() {
        GridAudioManager.INSTANCE.playBusySound();
        if (call.getCallState().equals(CallState.RINGING)) {
            call.setCallState(CallState.BUSY);
            dispose();
        }
    }
    
    /**
     * A bye is honoured only on an established call; in other states it is ignored.
     */
    void byeEvent() {
        if (call.getCallState().equals(CallState.ESTABLISHED)) {
            call.setCallState(CallState.BYE);
            dispose();
        }
    }

    /**
     * Cancels and tears down whatever the current state is.
     */
    void cancelEvent() {
        call.setCallState(CallState.CANCELED);
        dispose();
    }

    /**
     * Remote hold silences the local track without touching the local hold flag.
     */
    void holdEvent() {
        call.setRemoteHeld(true);
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(false);
        }
    }

    /**
     * Re-enables the track only if the Call is not universally held and the mic is not muted, so a
     * muted user stays silent after unhold.
     */
    void unholdEvent() {
        call.setRemoteHeld(false);
        if (mLocalAudioTrack != null && !call.isUniversalHeld() && !call.isMicMuted()) {
            mLocalAudioTrack.setEnabled(true);
        }
    }

    /**
     * Dispatches on the signal name; unknown signals are ignored.
     */
    void mediaEvent(MediaPayload payload) {

        if (payload == null) {
            return;
        }

        switch (payload.getSignal()) {
            case "bridge":
                mediaSignalBridge(payload);
                break;
            case "sdp-offer":
                mediaSignalOffer(payload);
                break;
            case "sdp-answer":
                mediaSignalAnswer(payload);
                break;

        }
    }


    //region call commands control
    void answerCommand() {
        // Accepted only while RINGING; it clears the answer-in-progress flag before marking the
        // call established.
        if (call.getCallState() == CallState.RINGING) {
            setAnswerInProgress(false);
            onCallEstablished();
        }
    }

    void byeCommand() {
        if (call.getCallState().equals(CallState.ESTABLISHED)) {
            call.setCallState(CallState.BYE);
            dispose();
        }
    }


    /**
     * Unlike cancelEvent, this command only acts while RINGING.
     */
    void cancelCommand() {
        if (call.getCallState().equals(CallState.RINGING)) {
            call.setCallState(CallState.CANCELED);
            dispose();
        }
    }

    /**
     * Marks an incoming call as ringing locally; other states are left alone.
     */
    void ringingCommand() {
        if (call.getCallState().equals(CallState.INCOMING)) {
            call.setCallState(CallState.RINGING);
        }
    }

    //endregion

    void rejectCommand() {
        // Rejects and tears down whatever the current state is.
        call.setCallState(CallState.BUSY);
        dispose();
    }

    /**
     * Local hold mirrors holdEvent but sets the local held flag.
     */
    void holdCommand() {
        call.setLocalHeld(true);
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(false);
        }
    }

    /**
     * Same re-enable rule as unholdEvent, applied after clearing local hold.
     */
    void unholdCommand() {
        call.setLocalHeld(false);
        if (mLocalAudioTrack != null && !getCall().isUniversalHeld() && !call.isMicMuted()) {
            mLocalAudioTrack.setEnabled(true);
        }
    }

    /**
     * Only changes the state; audio was already started by makeCall or answerCall.
     */
    private void onCallEstablished() {
        call.setCallState(CallState.ESTABLISHED);
    }

    /**
     * Logs a missing Call but still returns null, so callers must handle it.
     */
    Call getCall() {
        if (call == null) {
            Log.e(TAG, "Returning null call.");
        }
        return call;
    }

    //region media signaling
    private synchronized void resetPeerConnection() {
        if (mLocalPeerConnection != null) {
            mLocalPeerConnection.dispose();
        }
        dtmfSender = null;
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }


        setRTCParams();

    }

    /**
     * Rebuilds the connection and creates a new local offer; once it is set and has candidates, an
     * "sdp-offer" payload is sent through onReadyMedia.
     */
    private void mediaSignalBridge(MediaPayload payload) {

        if (payload == null) {
            return;
        }

        resetPeerConnection();

        mLocalPeerConnection.createOffer(new SdpObserverAdapter() {

            @Override
            public void onCreateSuccess(SessionDescription mediaSessionDescription) {

                Log.d(TAG, "onCreateSuccess: bridge started");
                mLocalPeerConnection.setLocalDescription(this, mediaSessionDescription);
            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, "onSetSuccess: bridge local set");
                mThreadManager.execute(new Runnable() {
                    @Override
                    public void run() {

                        lock();

                        if (canSetSuccessContinue()) {
                            call.setSdpLocal(mLocalPeerConnection.getLocalDescription().description);
                            mCallControlListener.onReadyMedia(createMediaOfferPayload());
                        } else {
                            mCallControlListener.onError(mCallId);
                        }

                    }
                });
            }
        }, mediaConstraints);
    }

    /**
     * Rebuilds the connection, then answers only a remote offer that contains "candidate";
     * otherwise nothing follows the reset.
     */
    private void mediaSignalOffer(MediaPayload payload) {

        if (payload == null) {
            return;
        }

        resetPeerConnection();

        if (payload.getSdp().contains("candidate")) {
            final SessionDescription sdpOffer =
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), payload.getSdp());

            Log.d(TAG, "signal sdp offer: " + sdpOffer.description);

            // The chain is: set remote, store it, create the answer, set it locally, then the
            // success task sends an "sdp-answer" payload.
            mLocalPeerConnection.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    Log.d(TAG, "mediaSignalOffer onSetSuccess");
                    call.setSdpRemote(sdpOffer.description);
                    mLocalPeerConnection.createAnswer(new SdpObserverAdapter() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            Log.d(TAG, "onCreateSuccess: sdp_offer started");
                            mLocalPeerConnection.setLocalDescription(this, sessionDescription);
                        }

                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "onSetSuccess: sdp_offer local set");
                            mThreadManager.execute(new Runnable() {
                                @Override
                                public void run() {

                                    lock();

                                    if (canSetSuccessContinue()) {
                                        call.setSdpLocal(mLocalPeerConnection.getLocalDescription().description);
                                        mCallControlListener.onReadyMedia(createMediaAnswerPayload());
                                    } else {
                                        mCallControlListener.onError(mCallId);
                                    }

                                }
                            });
                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.e(TAG, "mediaSignalOffer onSetFailure: " + s);
                        }
                    }, mediaConstraints);
                }
            }, sdpOffer);
        }
    }

    /**
     * Applies the answer to the current connection without a reset, and stores it in the Call only
     * after the set succeeds.
     */
    private void mediaSignalAnswer(MediaPayload payload) {
        final SessionDescription sdpAnswer =
                new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), payload.getSdp());

        Log.d(TAG, "signal sdp answer: " + sdpAnswer.description);

        mLocalPeerConnection.setRemoteDescription(new SdpObserverAdapter() {
            @Override
            public void onSetSuccess() {
                Log.d(TAG, "mediaSignalAnswer onSetSuccess");
                call.setSdpRemote(sdpAnswer.description);
            }

            @Override
            public void onSetFailure(String s) {
                Log.e(TAG, "mediaSignalAnswer onSetFailure: " + s);
            }
        }, sdpAnswer);
    }

    /**
     * Flips the mute flag and tells the audio manager. The track plays only when unmuted and not
     * universally held: muting an unheld call disables the track and returns true.
     */
    boolean toggleMute() {
        call.setMicMuted(!getCall().isMicMuted());
        GridAudioManager.INSTANCE.setMicrophoneMute(call.isMicMuted());

        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(!call.isMicMuted() && !call.isUniversalHeld());
        }

        return call.isMicMuted();
    }

    /**
     * Flips the speaker flag, routes audio through the manager, and returns the new state.
     */
    boolean toggleSpeaker() {
        call.setSpeakerEnabled(!call.isSpeakerEnabled());
        GridAudioManager.INSTANCE.setSpeakerphoneOn(call.isSpeakerEnabled());

        return call.isSpeakerEnabled();
    }

    /**
     * Rebuilds the connection, copies the remote SDP into the local SDP field and reports
     * onReadyToAnswer, so the listener's answer carries the remote's SDP text.
     */
    private void actPassFix() {
        resetPeerConnection();
        call.setSdpLocal(call.getSdpRemote());
        mCallControlListener.onReadyToAnswer(call.getCallId(), false);
    }


    //endregion
    private void lock() {
        // Every success task takes the lock with these same fixed arguments.
        lock(1000, false);
    }

    /**
     * Reads the Call's local SDP, so it must run after setSdpLocal.
     */
    public MediaPayload createMediaOfferPayload() {
        MediaPayload mp = new MediaPayload();
        mp.setCallId(call.getCallId());
        mp.setSignal("sdp-offer");
        mp.setSdp(call.getSdpLocal());
        return mp;
    }

    private MediaPayload createMediaAnswerPayload() {
        MediaPayload mp = new MediaPayload();
        mp.setCallId(call.getCallId());
        mp.setSignal("sdp-answer");
        mp.setSdp(call.getSdpLocal());
        return mp;
    }

    /**
     * The local SDP is only sent once it holds at least one "candidate" line, because it goes out
     * whole with its gathered candidates. This returns false when the peer connection has been
     * disposed or the description or its text is null.
     */
    private boolean canSetSuccessContinue() {
        if (mLocalPeerConnection == null) {
            return false;
        }

        if (mLocalPeerConnection.getLocalDescription() == null
                || mLocalPeerConnection.getLocalDescription().description == null) {
            return false;
        }

        return mLocalPeerConnection.getLocalDescription().description.contains("candidate");
    }

    /**
     * Callbacks for the events above; appendOffer is true only when answerCall sends its own
     * offer.
     */
    interface CallControlListener {
        void onReadyToAnswer(String callId, boolean appendOffer);

        void onReadyToCall(String callId);

        void onReadyMedia(MediaPayload payload);

        void onError(String callId);

        void onTick(String callId);
    }
}
