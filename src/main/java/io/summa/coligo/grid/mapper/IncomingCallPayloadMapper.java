/*
 * Reads an incoming call envelope into an IncomingCallPayload. Each field is copied only when its
 * key exists, so an absent key leaves the object's default in place; sdp is the exception and
 * falls back to an empty string. The caller details come from the nested from object: userinfo is
 * read directly, and display-name is read from its params object.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.IncomingCallPayload;
import io.summa.coligo.grid.phoenix.Envelope;

/**
 * Maps an Envelope payload to IncomingCallPayload plain object.
 */
public class IncomingCallPayloadMapper {

    public static IncomingCallPayload mapToIncomingCallPayload(Envelope envelope) {
        IncomingCallPayload incomingCallPayload = new IncomingCallPayload();
        JsonNode payload = envelope.getPayload();
        if (payload.has("sdp")) {
            incomingCallPayload.setSdp(payload.get("sdp").asText());
        } else {
            // sdp may be missing from the payload, default to empty string
            incomingCallPayload.setSdp("");
        }
        if (payload.has("call_id")) {
            incomingCallPayload.setCallId(payload.get("call_id").asText());
        }
        if (payload.has("session_id")) {
            incomingCallPayload.setSessionId(payload.get("session_id").asText());
        }
        if (payload.has("from")) {
            // Every nested level is checked before it is read. A from block without userinfo or
            // params therefore just sets fewer fields and does not throw.
            JsonNode fromNode = payload.get("from");
            if (fromNode.has("userinfo")) {
                incomingCallPayload.setUserInfo(fromNode.get("userinfo").asText());
            }
            if (fromNode.has("params")) {
                JsonNode paramsNode = fromNode.get("params");
                if (paramsNode.has("display-name")) {
                    incomingCallPayload.setDisplayName(paramsNode.get("display-name").asText());
                }
            }
        }
        return incomingCallPayload;
    }

}
