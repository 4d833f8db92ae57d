package io.summa.coligo.grid.phoenix;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One Phoenix frame: {"topic", "event", "payload", "ref", "join_ref"}. Replies carry
 * {"status", "response"} in the payload, errors and closes may carry a "reason".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Envelope {

    @JsonProperty("topic")
    private String topic;

    @JsonProperty("event")
    private String event;

    @JsonProperty("payload")
    private JsonNode payload;

    @JsonProperty("ref")
    private String ref;

    @JsonProperty("join_ref")
    private String joinRef;

    public Envelope() {
    }

    public Envelope(String topic, String event, JsonNode payload, String ref, String joinRef) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
        this.joinRef = joinRef;
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JsonNode getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }

    public String getJoinRef() {
        return joinRef;
    }

    /**
     * The "reason" text of the payload, or null when there is none.
     */
    @JsonIgnore
    public String getReason() {
        if (payload == null || payload.get("reason") == null || payload.get("reason").isNull()) {
            return null;
        }
        return payload.get("reason").asText();
    }

    /**
     * The "status" of a reply payload ("ok", "error", "timeout"), or null for other frames.
     */
    String getResponseStatus() {
        if (payload == null || payload.get("status") == null || payload.get("status").isNull()) {
            return null;
        }
        return payload.get("status").asText();
    }

    @Override
    public String toString() {
        return "Envelope{"
                + "topic='" + topic + '\''
                + ", event='" + event + '\''
                + ", payload=" + payload
                + ", ref='" + ref + '\''
                + ", join_ref='" + joinRef + '\''
                + '}';
    }
}
