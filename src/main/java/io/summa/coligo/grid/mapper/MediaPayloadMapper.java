package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.model.MediaPayload;
import io.summa.coligo.grid.phoenix.Envelope;

/**
 * Converts media messages between an envelope payload and a MediaPayload. Reading copies call_id,
 * ice, sdp and signal, and writing emits call_id, signal and sdp.
 */
public class MediaPayloadMapper {

    public static MediaPayload mapToMediaPayload(Envelope envelope) {
        MediaPayload mediaPayload = new MediaPayload();
        JsonNode payload = envelope.getPayload();
        if (payload.has("call_id")) {
            mediaPayload.setCallId(payload.get("call_id").asText());
        }
        // get returns null for a missing key, and the ternary guards against calling asText on it.
        // Unlike call_id and signal, a missing ice or sdp is set explicitly to null rather than
        // left untouched.
        mediaPayload.setIce(payload.get("ice") != null ? payload.get("ice").asText() : null);
        mediaPayload.setSdp(payload.get("sdp") != null ? payload.get("sdp").asText() : null);
        if (payload.has("signal")) {
            mediaPayload.setSignal(payload.get("signal").asText());
        }
        return mediaPayload;
    }


    public static JsonNode mapMediaToJsonNode(MediaPayload mediaPayload) {
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        // Only call_id, signal and sdp are written, so ice is not part of the outgoing object.
        objectNode.put("call_id", mediaPayload.getCallId());
        objectNode.put("signal", mediaPayload.getSignal());
        objectNode.put("sdp", mediaPayload.getSdp());

        return objectNode;
    }
}
