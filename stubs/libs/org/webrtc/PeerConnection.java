// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Offer/answer and ICE as the real engine runs them, without media or network: descriptions are
 * SDP text with one audio section, and ICE gathering, which starts when the first local
 * description is set, finds one host candidate on 127.0.0.1. Work runs on the factory's signaling
 * thread and the observers are called there; the getters may be called from any thread.
 */
public class PeerConnection {

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceTransportsType {
        NONE,
        RELAY,
        NOHOST,
        ALL
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Payload type, encoding and fmtp of the audio codecs this engine offers.
     */
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
            {"0", "PCMU/8000", null},
            {"8", "PCMA/8000", null},
            {"126", "telephone-event/8000", null}
    };
    private static final long GATHERING_DELAY_MS = 50;
    private static final String HOST_ADDRESS = "127.0.0.1";
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final String tag = "PeerConnection";
    private final ScheduledExecutorService signalingThread;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final SecureRandom random = new SecureRandom();

    private final long sessionId;
    /**
     * The ICE credentials stay fixed for the connection's life, so an IceRestart constraint
     * changes nothing here; the library makes new ones for an offer that asks for a restart.
     */
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private final String cname;
    private final int hostPort;
    private final Map<String, Long> trackSsrcs = new HashMap<>();
    private int sessionVersion = 2;

    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private AudioSection localSection;
    private AudioSection remoteSection;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(ScheduledExecutorService signalingThread, RTCConfiguration configuration,
                   MediaConstraints constraints, Observer observer) {
        this.signalingThread = signalingThread;
        this.configuration = configuration;
        this.observer = observer;
        sessionId = random.nextLong() & Long.MAX_VALUE;
        iceUfrag = randomIceString(4);
        icePwd = randomIceString(24);
        cname = randomIceString(16);
        // The port is drawn at random and no socket is bound to it; the library announces the
        // ports of sockets it actually opens.
        hostPort = 50000 + random.nextInt(10000);
        // The fingerprint hashes no certificate: its 32 bytes are random, as no DTLS certificate
        // exists here, while the library gives the SHA-256 hash of its DTLS certificate.
        byte[] certificateHash = new byte[32];
        random.nextBytes(certificateHash);
        StringBuilder hex = new StringBuilder();
        for (byte b : certificateHash) {
            if (hex.length() > 0) {
                hex.append(':');
            }
            hex.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        fingerprint = hex.toString();
        Log.d(tag, "created with " + configuration.iceServers + ", " + configuration.iceTransportsType
                + ", constraints " + constraints);
    }

    //region offer / answer

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed) {
                    sdp = describe(null, constraints);
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp = null;
            String error = null;
            synchronized (this) {
                if (closed) {
                    error = "CreateAnswer called when PeerConnection is closed.";
                } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                        && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                    error = "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.";
                } else {
                    sdp = describe(remoteSection, constraints);
                }
            }
            if (error != null) {
                sdpObserver.onCreateFailure(error);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState newState;
            boolean startGathering;
            try {
                synchronized (this) {
                    AudioSection section = AudioSection.parse(sdp);
                    newState = nextState(true, sdp.type);
                    localDescription = new SessionDescription(sdp.type, sdp.description);
                    localSection = section;
                    signalingState = newState;
                    startGathering = iceGatheringState == IceGatheringState.NEW && section.present && section.port != 0;
                    if (startGathering) {
                        iceGatheringState = IceGatheringState.GATHERING;
                    }
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                sdpObserver.onSetFailure("Failed to set local " + typeName(sdp) + " sdp: " + e.getMessage());
                return;
            }
            observer.onSignalingChange(newState);
            sdpObserver.onSetSuccess();
            if (startGathering) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                schedule(this::gatherCandidates, GATHERING_DELAY_MS);
            }
            maybeConnect();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState newState;
            try {
                synchronized (this) {
                    AudioSection section = AudioSection.parse(sdp);
                    if (sdp.type == SessionDescription.Type.ANSWER && "actpass".equals(section.setup)) {
                        throw new IllegalArgumentException("Failed to apply the description for " + section.mid
                                + ": the answerer must use either active or passive for the setup attribute, not actpass.");
                    }
                    newState = nextState(false, sdp.type);
                    remoteDescription = new SessionDescription(sdp.type, sdp.description);
                    remoteSection = section;
                    signalingState = newState;
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                sdpObserver.onSetFailure("Failed to set remote " + typeName(sdp) + " sdp: " + e.getMessage());
                return;
            }
            // Unlike the library, setting a remote description that carries streams never calls
            // onAddStream or onAddTrack here, since no remote stream is ever made.
            observer.onSignalingChange(newState);
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        if (localDescription == null) {
            return null;
        }
        return new SessionDescription(localDescription.type, withCandidates(localDescription.description, localCandidates));
    }

    public synchronized SessionDescription getRemoteDescription() {
        if (remoteDescription == null) {
            return null;
        }
        return new SessionDescription(remoteDescription.type, withCandidates(remoteDescription.description, remoteCandidates));
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    //endregion

    //region ICE

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null) {
                Log.w(tag, "addIceCandidate: the remote description is not set, dropping " + candidate);
                return false;
            }
            // Only the candidate: prefix is checked; sdpMid and sdpMLineIndex are not matched
            // against the remote media sections, which the library does before it accepts a
            // candidate.
            if (candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
                return false;
            }
            if (remoteCandidates.contains(candidate) || remoteSection.candidates.contains(candidate.sdp)) {
                return true;
            }
            remoteCandidates.add(candidate);
        }
        post(this::maybeConnect);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        if (closed) {
            return false;
        }
        for (IceCandidate candidate : candidates) {
            remoteCandidates.remove(candidate);
        }
        return true;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * Only host candidates can be found here: the TURN servers are not reached, so a relay-only or
     * no-host policy ends gathering with no candidate.
     */
    private void gatherCandidates() {
        IceCandidate candidate = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (configuration.iceTransportsType == IceTransportsType.ALL) {
                String foundation = String.valueOf(1000000000L + (random.nextLong() & Long.MAX_VALUE) % 3000000000L);
                candidate = new IceCandidate(localSection.mid, 0, "candidate:" + foundation + " 1 udp 2122260223 "
                        + HOST_ADDRESS + " " + hostPort + " typ host generation 0 ufrag " + iceUfrag + " network-id 1");
                localCandidates.add(candidate);
            }
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        if (candidate != null) {
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        maybeConnect();
    }

    /**
     * With no network the checks succeed as soon as both sides have a candidate.
     */
    private void maybeConnect() {
        // ICE here never reaches COMPLETED, DISCONNECTED or FAILED and never restarts: once
        // CONNECTED, only close() moves the state on, to CLOSED, while the library's state follows
        // real connectivity checks.
        synchronized (this) {
            if (closed || iceConnectionState != IceConnectionState.NEW || remoteSection == null
                    || iceGatheringState != IceGatheringState.COMPLETE || localCandidates.isEmpty()
                    || (remoteSection.candidates.isEmpty() && remoteCandidates.isEmpty())) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    //endregion

    //region media

    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (closed || localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
            for (AudioTrack track : stream.audioTracks) {
                senders.add(new RtpSender(track.id(), track, this));
            }
        }
        post(() -> {
            if (!isClosed()) {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /**
     * DTMF goes out as telephone-event packets, so it needs an open connection that sends audio
     * and a remote description that accepts telephone-event.
     */
    synchronized boolean canSendDtmf() {
        return !closed && localSection != null && remoteSection != null
                && localSection.direction.startsWith("send") && remoteSection.offers("telephone-event");
    }

    //endregion

    //region lifecycle

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
        }
        Log.d(tag, "close()");
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (MediaStream stream : localStreams) {
                stream.dispose();
            }
            localStreams.clear();
            senders.clear();
        }
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    //endregion

    //region helpers

    private void post(Runnable task) {
        schedule(task, 0);
    }

    private void schedule(Runnable task, long delayMs) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(tag, "Error on the signaling thread", e);
            }
        };
        try {
            signalingThread.schedule(guarded, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.e(tag, "The factory has been disposed", e);
        }
    }

    private String typeName(SessionDescription sdp) {
        return sdp == null || sdp.type == null ? "null" : sdp.type.canonicalForm();
    }

    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        if (closed) {
            throw new IllegalStateException("Called in wrong state: closed");
        }
        SignalingState state = signalingState;
        switch (type) {
            case OFFER:
                if (state == SignalingState.STABLE
                        || state == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                break;
            case PRANSWER:
            case ANSWER:
                SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
                SignalingState provisional = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
                if (state == offered || state == provisional) {
                    return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : provisional;
                }
                break;
        }
        throw new IllegalStateException("Called in wrong state: " + state.name().toLowerCase(Locale.US));
    }

    /**
     * Writes an offer when remote is null, else the answer to that remote offer, from the local
     * audio tracks and the codecs both sides know.
     */
    private String describe(AudioSection remote, MediaConstraints constraints) {
        List<AudioTrack> tracks = new ArrayList<>();
        List<String> streamIds = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                streamIds.add(stream.getId());
            }
            tracks.addAll(stream.audioTracks);
        }
        boolean hasTrack = !tracks.isEmpty();
        boolean present;
        boolean send;
        boolean receive;
        String mid;
        String setup;
        Map<String, String[]> codecs = new LinkedHashMap<>();
        if (remote == null) {
            // Only OfferToReceiveAudio is read; OfferToReceiveVideo is ignored here, while the
            // library adds a video section to the offer for it.
            String offerToReceive = constraints == null ? null : constraints.find("OfferToReceiveAudio");
            send = hasTrack;
            receive = offerToReceive != null ? Boolean.parseBoolean(offerToReceive) : hasTrack;
            present = send || receive;
            mid = localSection != null && localSection.present ? localSection.mid : "audio";
            setup = "actpass";
            // These four codecs are all this stub offers; the library's audio offer also lists
            // others, such as G722 and comfort noise.
            for (String[] codec : AUDIO_CODECS) {
                codecs.put(codec[0], new String[]{codec[1], codec[2]});
            }
        } else {
            // The answer holds one audio section whatever the offer holds; the library answers
            // every media section of the offer, rejecting those it cannot take with port 0.
            present = remote.present;
            send = hasTrack && (remote.direction.equals("sendrecv") || remote.direction.equals("recvonly"));
            receive = remote.direction.equals("sendrecv") || remote.direction.equals("sendonly");
            mid = remote.mid;
            setup = "active".equals(remote.setup) ? "passive" : "active";
            for (Map.Entry<String, String> offered : remote.codecs.entrySet()) {
                for (String[] codec : AUDIO_CODECS) {
                    if (codec[1].equalsIgnoreCase(offered.getValue())
                            || (codec[1].toLowerCase(Locale.US) + "/").startsWith(offered.getValue().toLowerCase(Locale.US) + "/")) {
                        codecs.put(offered.getKey(), new String[]{offered.getValue(), codec[2]});
                        break;
                    }
                }
            }
        }

        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 " + HOST_ADDRESS);
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        if (!present) {
            return sdp.toString();
        }
        line(sdp, "a=group:BUNDLE " + mid);
        line(sdp, "a=msid-semantic: WMS" + (send ? " " + String.join(" ", streamIds) : ""));
        line(sdp, "m=audio " + (codecs.isEmpty() ? "0" : "9") + " UDP/TLS/RTP/SAVPF "
                + (codecs.isEmpty() ? "0" : String.join(" ", codecs.keySet())));
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=ice-options:trickle");
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:" + setup);
        line(sdp, "a=mid:" + mid);
        line(sdp, "a=" + (send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")));
        line(sdp, "a=rtcp-mux");
        for (Map.Entry<String, String[]> codec : codecs.entrySet()) {
            line(sdp, "a=rtpmap:" + codec.getKey() + " " + codec.getValue()[0]);
            if (codec.getValue()[1] != null) {
                line(sdp, "a=fmtp:" + codec.getKey() + " " + codec.getValue()[1]);
            }
        }
        if (send) {
            for (MediaStream stream : localStreams) {
                for (AudioTrack track : stream.audioTracks) {
                    Long ssrc = trackSsrcs.get(track.id());
                    if (ssrc == null) {
                        ssrc = (long) (random.nextInt() & Integer.MAX_VALUE);
                        trackSsrcs.put(track.id(), ssrc);
                    }
                    line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
                    line(sdp, "a=ssrc:" + ssrc + " msid:" + stream.getId() + " " + track.id());
                }
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /**
     * Adds the candidates missing from the first audio section at its end; the section's
     * placeholder port and address then become those of the first candidate.
     */
    private static String withCandidates(String sdp, List<IceCandidate> candidates) {
        if (sdp == null || candidates.isEmpty()) {
            return sdp;
        }
        String[] lines = sdp.split("\r?\n");
        StringBuilder result = new StringBuilder();
        String[] first = candidates.get(0).sdp.split(" ");
        String address = first.length > 5 ? first[4] : HOST_ADDRESS;
        String port = first.length > 5 ? first[5] : "9";
        boolean inAudio = false;
        boolean done = false;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                if (inAudio && !done) {
                    appendCandidates(result, sdp, candidates);
                    done = true;
                }
                inAudio = !done && line.startsWith("m=audio ");
                if (inAudio && line.startsWith("m=audio 9 ")) {
                    line = "m=audio " + port + line.substring("m=audio 9".length());
                }
            } else if (inAudio && line.equals("c=IN IP4 0.0.0.0")) {
                line = "c=IN IP4 " + address;
            }
            line(result, line);
        }
        if (inAudio && !done) {
            appendCandidates(result, sdp, candidates);
        }
        return result.toString();
    }

    private static void appendCandidates(StringBuilder result, String sdp, List<IceCandidate> candidates) {
        for (IceCandidate candidate : candidates) {
            if (!sdp.contains("a=" + candidate.sdp)) {
                line(result, "a=" + candidate.sdp);
            }
        }
    }

    private String randomIceString(int length) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) {
            value.append(ICE_CHARS.charAt(random.nextInt(ICE_CHARS.length())));
        }
        return value.toString();
    }

    /**
     * What this engine reads from a description: its first audio section.
     */
    private static final class AudioSection {
        boolean present;
        int port;
        String mid = "audio";
        String direction = "sendrecv";
        String setup;
        final Map<String, String> codecs = new LinkedHashMap<>();
        final List<String> candidates = new ArrayList<>();

        static AudioSection parse(SessionDescription sdp) {
            if (sdp == null || sdp.type == null || sdp.description == null) {
                throw new IllegalArgumentException("SessionDescription is NULL.");
            }
            if (!sdp.description.startsWith("v=0")) {
                throw new IllegalArgumentException("Failed to parse SessionDescription. " + firstLine(sdp.description)
                        + " Expect line: v=0");
            }
            AudioSection section = new AudioSection();
            boolean inAudio = false;
            for (String raw : sdp.description.split("\r?\n")) {
                String line = raw.trim();
                if (line.startsWith("m=")) {
                    inAudio = !section.present && line.startsWith("m=audio ");
                    if (inAudio) {
                        String[] tokens = line.substring(2).split(" ");
                        if (tokens.length < 4) {
                            throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
                        }
                        try {
                            section.port = Integer.parseInt(tokens[1]);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
                        }
                        section.present = true;
                        for (int i = 3; i < tokens.length; i++) {
                            section.codecs.put(tokens[i], tokens[i].equals("0") ? "PCMU/8000"
                                    : tokens[i].equals("8") ? "PCMA/8000" : null);
                        }
                    }
                } else if (inAudio) {
                    if (line.startsWith("a=mid:")) {
                        section.mid = line.substring("a=mid:".length());
                    } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                            || line.equals("a=recvonly") || line.equals("a=inactive")) {
                        section.direction = line.substring(2);
                    } else if (line.startsWith("a=setup:")) {
                        section.setup = line.substring("a=setup:".length());
                    } else if (line.startsWith("a=rtpmap:")) {
                        String[] tokens = line.substring("a=rtpmap:".length()).split(" ", 2);
                        if (tokens.length == 2 && section.codecs.containsKey(tokens[0])) {
                            section.codecs.put(tokens[0], tokens[1]);
                        }
                    } else if (line.startsWith("a=candidate:")) {
                        section.candidates.add(line.substring(2));
                    }
                }
            }
            section.codecs.values().removeAll(Collections.singleton((String) null));
            return section;
        }

        boolean offers(String encodingName) {
            for (String encoding : codecs.values()) {
                if (encoding.toLowerCase(Locale.US).startsWith(encodingName.toLowerCase(Locale.US) + "/")) {
                    return true;
                }
            }
            return false;
        }

        private static String firstLine(String text) {
            int end = text.indexOf('\n');
            return end < 0 ? text : text.substring(0, end).trim();
        }
    }

    //endregion
}
