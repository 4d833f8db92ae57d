/*
 * Builds the JSON request bodies for alerter call actions as static helpers. Each method creates a
 * fresh ObjectMapper, makes one ObjectNode and puts its arguments under fixed keys. All but
 * make-call carry channel_uuid; some add destination, and devswitch also adds devicetype, while
 * make-call uses to and from instead. Jackson stores a null argument as a JSON null rather than
 * omitting the key.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class AlerterMapper {

    /**
     * Public key names used by the make-call body and the destination-bearing bodies.
     */
    public static final String TO = "to";
    public static final String FROM = "from";

    public static final String DESTINATION = "destination";
    public static final String DEVICE_TYPE = "devicetype";

    // region Requests

    public static JsonNode mapHangupToJsonNode(String channelUuid) {
        // Hangup, hold/unhold, toggle and conference produce this same one-field shape, so nothing
        // in the body tells these actions apart.
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        return json;
    }

    public static JsonNode mapHoldUnholdToJsonNode(String channelUuid) {
        final ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        return json;
    }

    /**
     * Transfer, call and answer produce the same two-field shape, with the destination written as
     * given.
     */
    public static JsonNode mapTransferToJsonNode(String channelUuid, String attendedDestinationUsername) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        json.put(DESTINATION, attendedDestinationUsername);
        return json;
    }

    public static JsonNode mapCallToJsonNode(String channelUuid, String destinationUsername) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        json.put(DESTINATION, destinationUsername);
        return json;
    }

    public static JsonNode mapAnswerToJsonNode(String channelUuid, String destinationUsername) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        json.put(DESTINATION, destinationUsername);
        return json;
    }

    public static JsonNode mapToggleToJsonNode(String channelUuid) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        return json;
    }

    public static JsonNode mapConferenceToJsonNode(String channelUuid) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        return json;
    }

    /**
     * Devswitch adds the device type on top of channel UUID and destination.
     */
    public static JsonNode mapDevswitchToJsonNode(String channelUuid, String destination, String deviceType) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("channel_uuid", channelUuid);
        json.put(DESTINATION, destination);
        json.put(DEVICE_TYPE, deviceType);
        return json;
    }

    public static JsonNode mapMakeCallToJsonNode(String to, String from) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put(TO, to);
        json.put(FROM, from);
        return json;
    }

    // endregion
}
