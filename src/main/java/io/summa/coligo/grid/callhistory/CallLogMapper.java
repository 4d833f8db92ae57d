package io.summa.coligo.grid.callhistory;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.summa.coligo.grid.callhistory.clients.CallHistoryDefault;
import io.summa.coligo.grid.mapper.JsonMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link io.summa.coligo.grid.mapper.JsonMapper} for call log
 */
public enum CallLogMapper implements JsonMapper<CallHistoryDefault> {
    /**
     * Single-constant enum, so the mapper is one stateless shared instance.
     */
    MAP();

    @Override
    public JsonNode toJson(CallHistoryDefault calls) throws IllegalStateException, IllegalArgumentException {
        // Only deserialization is supported, so every call to this method throws.
        throw new IllegalStateException("Json serialization not supported for this type of data.");
    }


    @Override
    public CallHistoryDefault fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
        Log.d(this.getClass().getSimpleName(), "fromJson() called with: payload = [" + payload + "]");

        CallHistoryDefault callHistory = new CallHistoryDefault();
        // "call_history" carries a full list and "added" carries a diff. When both are present,
        // the result holds both.
        if (payload.has("call_history")) callHistory.addCalls(this.parseCalls(payload.get("call_history")));
        // Every entry of the "added" diff is taken. An empty "added" array adds nothing.
        if (payload.has("added"))
            callHistory.addCalls(this.parseCallHistoryDiff(payload.get("added")));
        return callHistory;
    }

    /**
     * Converts json represented call history to a collection of call logs entities
     *
     * @param callsNode a json array of call logs
     * @return collection of {@link io.summa.coligo.grid.callhistory.CallLog} entities
     */
    private List<CallLog> parseCalls(final JsonNode callsNode) {
        List<CallLog> callLogs = new ArrayList<>();
        // A node that is not an array yields an empty list rather than an error.
        if (callsNode.isArray())
            for (final JsonNode node : (ArrayNode) callsNode)
                callLogs.add(this.parseCall(node));
        return callLogs;
    }

    /**
     * Copies every field whose value is not null onto the call log, as text and under its JSON
     * name. Null fields are skipped and keep the CallLog default.
     */
    private CallLog parseCall(final JsonNode callLogNode) {
        final CallLog callLog = new CallLog();
        final Iterator<String> nodes = callLogNode.fieldNames();
        while (nodes.hasNext()) {
            final String field = nodes.next();
            final JsonNode valueNode = callLogNode.get(field);
            if (!valueNode.isNull())
                callLog.setFieldValue(field, valueNode.asText());
        }
        return callLog;
    }

    /**
     * Special case for server-side sending of state differences
     *
     * @param callsNode call history json
     * @return converted collection of {@link CallLog}
     */
    public List<CallLog> parseCallHistoryDiff(JsonNode callsNode) {
        List<CallLog> callLogs = new ArrayList<>();
        if (callsNode.isArray()) {
            for (JsonNode node : (ArrayNode) callsNode) {
                // Each diff entry wraps the call log object under "value".
                JsonNode valueNode = node.get("value");
                callLogs.add(this.parseCall(valueNode));
            }
        }
        return callLogs;
    }
}
