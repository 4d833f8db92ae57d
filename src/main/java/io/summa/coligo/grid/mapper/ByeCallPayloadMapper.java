/*
 * Copies call_id, phrase and code from an Envelope's payload into a ByeCallPayload, skipping keys
 * that are absent.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.ByeCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class ByeCallPayloadMapper {

    public static ByeCallPayload mapToByeCallPayload(Envelope envelope) {
        ByeCallPayload byeCallPayload = new ByeCallPayload();
        // has() is called on the payload directly, so it must not be null.
        JsonNode payloadNode = envelope.getPayload();
        if (payloadNode.has("call_id")) {
            byeCallPayload.setCallId(payloadNode.get("call_id").asText());
        }
        if (payloadNode.has("phrase")) {
            byeCallPayload.setPhrase(payloadNode.get("phrase").asText());
        }
        if (payloadNode.has("code")) {
            // Non-numeric code text becomes 0 via asInt.
            byeCallPayload.setCode(payloadNode.get("code").asInt());
        }
        return byeCallPayload;
    }
}
