/*
 * Builds JSON bodies for call signalling, all keyed by call_id. They cover an invite carrying
 * from/to SIP URIs and local SDP, an answer with SDP, single-field cancel, bye and ringing bodies,
 * and a busy reject.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.model.Call;

public class CallMapper {

    /**
     * The local and remote parties must be non-null, since their SIP URIs are read directly; ice
     * is always sent as true.
     */
    public static JsonNode mapCallToJsonNode(Call call) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", call.getCallId());
        json.put("from", call.getLocal().getSipUri());
        json.put("to", call.getRemote().getSipUri());
        json.put("sdp", call.getSdpLocal());
        json.put("ice", true);
        return json;
    }

    /**
     * Sends only the call ID and whatever getSdpLocal holds at this moment.
     */
    public static JsonNode mapAnswerToJsonNode(Call call) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", call.getCallId());
        json.put("sdp", call.getSdpLocal());
        return json;
    }

    public static JsonNode mapCancelToJsonNode(String callId) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", callId);
        return json;
    }

    public static JsonNode mapByeToJsonNode(String callId) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", callId);
        return json;
    }

    public static JsonNode mapRingingToJsonNode(String callId) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", callId);
        return json;
    }

    public static JsonNode mapRejectToJsonNode(String callId) {
        // 486 with the phrase Busy Here is the SIP busy response; the code goes under the reject
        // key, not under code.
        final int REJECT_BUSY_HERE_CODE = 486;
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("call_id", callId);
        json.put("reject", REJECT_BUSY_HERE_CODE);
        json.put("phrase", "Busy Here");
        return json;
    }
}
