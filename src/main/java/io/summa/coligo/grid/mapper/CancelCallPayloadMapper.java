/*
 * Copies call_id, phrase and code from an Envelope's payload into a CancelCallPayload, leaving
 * absent keys unset.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.CancelCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class CancelCallPayloadMapper {

    public static CancelCallPayload mapToCancelCallPayload(Envelope envelope) {
        CancelCallPayload cancelCallPayload = new CancelCallPayload();
        JsonNode payloadNode = envelope.getPayload();
        if (payloadNode.has("call_id")) {
            cancelCallPayload.setCallId(payloadNode.get("call_id").asText());
        }
        if (payloadNode.has("phrase")) {
            cancelCallPayload.setPhrase(payloadNode.get("phrase").asText());
        }
        if (payloadNode.has("code")) {
            // asInt turns a non-numeric code into 0, so 0 can mean either a bad value or an
            // explicit zero.
            cancelCallPayload.setCode(payloadNode.get("code").asInt());
        }
        return cancelCallPayload;
    }
}
