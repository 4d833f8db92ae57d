package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.model.HoldCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class HoldPayloadMapper {

    /**
     * Copies call_id from the envelope payload into a new HoldCallPayload. When the key is absent,
     * the field keeps whatever value the constructor gave it. The payload must be non-null, or
     * has() throws a NullPointerException.
     */
    public static HoldCallPayload mapHoldToPayload(Envelope envelope) {
        HoldCallPayload holdCallPayload = new HoldCallPayload();
        JsonNode payload = envelope.getPayload();
        if (payload.has("call_id")) {
            holdCallPayload.setCallId(payload.get("call_id").asText());
        }
        return holdCallPayload;
    }

    /**
     * Wraps a call id under the same call_id key that the reader uses.
     */
    public static JsonNode mapHoldToJsonNode(String callId) {
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("call_id", callId);

        return objectNode;
    }
}
