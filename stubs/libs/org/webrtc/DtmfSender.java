// Stand-in for org.webrtc.DtmfSender of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

import android.util.Log;

/**
 * Without media no tone is ever played out, so every accepted tone stays in the buffer that
 * tones() reads, in the order inserted.
 */
public class DtmfSender {

    private static final String VALID_TONES = "0123456789*#ABCD,";
    private static final int MIN_DURATION_MS = 40;
    private static final int MAX_DURATION_MS = 6000;
    private static final int MIN_INTER_TONE_GAP_MS = 30;

    private final String tag = "DtmfSender";
    private final RtpSender sender;
    private final PeerConnection peerConnection;
    private final StringBuilder tones = new StringBuilder();
    private int duration = 100;
    private int interToneGap = 50;

    DtmfSender(RtpSender sender, PeerConnection peerConnection) {
        this.sender = sender;
        this.peerConnection = peerConnection;
    }

    /**
     * True while the sender's connection is open and the remote description it negotiated offers
     * telephone-event.
     */
    public boolean canInsertDtmf() {
        return !sender.track().isDisposed() && peerConnection.canSendDtmf();
    }

    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf()) {
            Log.e(tag, "insertDtmf: DTMF cannot be sent now.");
            return false;
        }
        if (duration < MIN_DURATION_MS || duration > MAX_DURATION_MS || interToneGap < MIN_INTER_TONE_GAP_MS) {
            Log.e(tag, "insertDtmf: bad duration " + duration + " or gap " + interToneGap);
            return false;
        }
        for (char tone : tones.toUpperCase().toCharArray()) {
            if (VALID_TONES.indexOf(tone) < 0) {
                Log.w(tag, "insertDtmf: ignoring tone '" + tone + "'");
                continue;
            }
            this.tones.append(tone);
        }
        this.duration = duration;
        this.interToneGap = interToneGap;
        Log.d(tag, "insertDtmf: [" + tones + "] duration " + duration + " gap " + interToneGap);
        return true;
    }

    public synchronized String tones() {
        return tones.toString();
    }

    public synchronized int duration() {
        return duration;
    }

    public synchronized int interToneGap() {
        return interToneGap;
    }
}
