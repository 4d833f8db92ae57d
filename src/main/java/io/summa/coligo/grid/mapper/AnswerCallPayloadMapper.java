/*
 * Reads an answer message's payload from an Envelope into an AnswerCallPayload. It copies sdp,
 * call_id, code, phrase and provision, each only when its key is present.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.AnswerCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

public class AnswerCallPayloadMapper {

    public static AnswerCallPayload mapToAnswerCallPayload(Envelope envelope) {
        AnswerCallPayload answerCallPayload = new AnswerCallPayload();
        JsonNode payloadNode = envelope.getPayload();
        if (payloadNode.has("sdp")) {
            answerCallPayload.setSdp(payloadNode.get("sdp").asText());
        }
        if (payloadNode.has("call_id")) {
            answerCallPayload.setCallId(payloadNode.get("call_id").asText());
        }
        if (payloadNode.has("code")) {
            // asInt gives 0 for a code that is not numeric; an absent code is not set at all.
            answerCallPayload.setCode(payloadNode.get("code").asInt());
        }
        if (payloadNode.has("phrase")) {
            answerCallPayload.setPhrase(payloadNode.get("phrase").asText());
        }
        if (payloadNode.has("provision")) {
            answerCallPayload.setProvision(payloadNode.get("provision").asText());
        }
        return answerCallPayload;
    }
}
