/*
 * Copies call_id, phrase and code from an envelope's payload into a RejectCallPayload; each absent
 * key leaves its field at the default, null for text and 0 for the code.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.RejectCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class RejectCallPayloadMapper {

    public static RejectCallPayload mapToRejectCallPayload(Envelope envelope) {
        RejectCallPayload rejectCallPayload = new RejectCallPayload();

        JsonNode payloadNode = envelope.getPayload();

        if (payloadNode.has("call_id")) {
            rejectCallPayload.setCallId(payloadNode.get("call_id").asText());
        }
        if (payloadNode.has("phrase")) {
            rejectCallPayload.setPhrase(payloadNode.get("phrase").asText());
        }
        // asInt yields 0 when the value is neither a number nor text that parses as one.
        if (payloadNode.has("code")) {
            rejectCallPayload.setCode(payloadNode.get("code").asInt());
        }

        return rejectCallPayload;
    }

}
