package io.summa.coligo.grid.helper;

import io.summa.coligo.grid.model.AnswerCallPayload;
import io.summa.coligo.grid.model.ByeCallPayload;
import io.summa.coligo.grid.model.CancelCallPayload;
import io.summa.coligo.grid.model.HoldCallPayload;
import io.summa.coligo.grid.model.IncomingCallPayload;
import io.summa.coligo.grid.model.MediaPayload;
import io.summa.coligo.grid.model.RejectCallPayload;
import io.summa.coligo.grid.model.RingingCallPayload;

/**
 * Helper class for incoming call payload checking.
 */
public class CallPayloadChecker {

    /**
     * Checks if the CallEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload sdp, callId and user info are all set, false otherwise
     */
    public static boolean canReceiveCallEvent(IncomingCallPayload payload) {
        // Needs sdp, call id and user info to be non-null; empty strings still pass. The payload
        // itself must not be null, or the getter call throws NullPointerException.
        return payload.getSdp() != null && payload.getCallId() != null && payload.getUserInfo() != null;
    }

    /**
     * Checks if the RingingEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveRingingEvent(RingingCallPayload payload) {
        // Only the call id is checked; every other field may be null.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the CancelEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveCancelEvent(CancelCallPayload payload) {
        // Only the call id is checked, as for ringing.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the RejectEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveRejectEvent(RejectCallPayload payload) {
        // Only the call id is checked, as for ringing.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the AnswerEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveAnswerEvent(AnswerCallPayload payload) {
        // Only the call id is checked; the answer's other fields are not looked at here.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the ByeEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveByeEvent(ByeCallPayload payload) {
        // Only the call id is checked, as for ringing.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the HoldEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveHoldEvent(HoldCallPayload payload) {
        // Only the call id is checked; other hold fields are not checked.
        return payload.getCallId() != null;
    }

    /**
     * Checks if the MediaEvent can be safely received.
     *
     * @param payload event payload
     * @return true if payload callId is set, false otherwise
     */
    public static boolean canReceiveMediaEvent(MediaPayload payload) {
        // Only the call id is checked; other media fields are not checked.
        return payload.getCallId() != null;
    }

}
