/*
 * Copies call_id and session_id from an envelope's payload into a RingingCallPayload, leaving a
 * field null when its key is absent; the envelope must carry a payload node.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.RingingCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class RingingCallPayloadMapper {

    public static RingingCallPayload mapToRingingCallPayload(Envelope envelope) {
        RingingCallPayload ringingCallPayload = new RingingCallPayload();

        JsonNode payloadNode = envelope.getPayload();

        if (payloadNode.has("call_id")) {
            ringingCallPayload.setCallId(payloadNode.get("call_id").asText());
        }
        if (payloadNode.has("session_id")) {
            ringingCallPayload.setSessionId(payloadNode.get("session_id").asText());
        }

        return ringingCallPayload;
    }
}
