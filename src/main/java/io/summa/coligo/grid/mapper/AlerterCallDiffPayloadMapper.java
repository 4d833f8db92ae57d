/*
 * Turns a JSON diff of alerter calls into an AlerterCallDiffPayload holding a timestamp plus two
 * maps: calls that left and calls that joined, each keyed by the field name used as the rcId. The
 * single MAP constant does the work. fromJson reads each optional top-level section and hands the
 * leaves and joins objects to parseLeaves and parseJoins, which apply the same per-meta rules.
 * Only sections present in the JSON are set on the payload, so an absent section leaves that
 * property as the payload already had it.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.alerter.AlerterCall;
import io.summa.coligo.grid.model.alerter.AlerterCallDiffPayload;
import io.summa.coligo.grid.model.alerter.AlerterCallMeta;
import io.summa.coligo.grid.model.alerter.AlerterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless enum singleton used as a JsonMapper; callers go through MAP.
 */
public enum AlerterCallDiffPayloadMapper implements JsonMapper<AlerterCallDiffPayload> {

    MAP {
        @Override
        public AlerterCallDiffPayload fromJson(JsonNode json)
                throws IllegalStateException, IllegalArgumentException {
            AlerterCallDiffPayload alerterCallDiffPayload = new AlerterCallDiffPayload();
            // The timestamp is read with asLong, so non-numeric text becomes 0 instead of failing.
            if (json.has("timestamp")) {
                alerterCallDiffPayload.setTimestamp(json.get("timestamp").asLong());
            }
            // Each section is parsed independently, so a diff with only joins leaves the leaves
            // map unset.
            if (json.has("leaves")) {
                JsonNode leavesNode = json.get("leaves");
                Map<String, AlerterCall> alerterCallLeavesMap = parseLeaves(leavesNode);
                alerterCallDiffPayload.setLeaves(alerterCallLeavesMap);
            }
            if (json.has("joins")) {
                JsonNode joinsNode = json.get("joins");
                Map<String, AlerterCall> alerterCallJoinsMap = parseJoins(joinsNode);
                alerterCallDiffPayload.setJoins(alerterCallJoinsMap);
            }
            return alerterCallDiffPayload;
        }

        @Override
        public JsonNode toJson(AlerterCallDiffPayload object)
                throws IllegalStateException, IllegalArgumentException {
            return null;
        }

        // Builds the map of departed calls. For every field of leavesNode, the key becomes the
        // rcId and its metas array is turned into AlerterCallMeta objects. A non-object node has
        // no fields, so the result is an empty map rather than an error. An rcId is added only if
        // at least one of its metas survives the filter below. A call with no metas key, a
        // non-array metas value or only incomplete metas is left out. Example:
        // {'r1':{'metas':[{'session_id':'s','channel_uuid':'c'},{'session_id':'s2'}]}} yields r1
        // with one meta.
        private Map<String, AlerterCall> parseLeaves(JsonNode leavesNode) {
            Map<String, AlerterCall> alerterCallLeaves = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = leavesNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> leafField = fields.next();
                String rcId = leafField.getKey();
                JsonNode leafNode = leafField.getValue();
                if (leafNode.has("metas")) {
                    // A new list per rcId, so metas of different calls never mix.
                    List<AlerterCallMeta> alerterCallMetas = new ArrayList<>();
                    JsonNode metasNodes = leafNode.get("metas");
                    if (metasNodes.isArray()) {
                        for (JsonNode metaNode : metasNodes) {
                            AlerterCallMeta alerterCallMeta = new AlerterCallMeta();
                            // Every meta field is optional, and absent ones are simply not set.
                            // Numbers use asLong, so bad text gives 0.
                            if (metaNode.has("start")) {
                                alerterCallMeta.setStart(metaNode.get("start").asLong());
                            }
                            if (metaNode.has("ctype")) {
                                alerterCallMeta.setcType(metaNode.get("ctype").asText());
                            }
                            if (metaNode.has("active_uri")) {
                                alerterCallMeta.setActiveUri(metaNode.get("active_uri").asText());
                            }
                            // The raw state string is converted by AlerterUtils.resolveState
                            // before storing.
                            if (metaNode.has("state")) {
                                alerterCallMeta.setState(
                                        AlerterUtils.resolveState(
                                                metaNode.get("state").asText()
                                        )
                                );
                            }
                            if (metaNode.has("session_id")) {
                                alerterCallMeta.setSessionId(metaNode.get("session_id").asText());
                            }
                            if (metaNode.has("phx_ref")) {
                                alerterCallMeta.setPhxRef(metaNode.get("phx_ref").asText());
                            }
                            if (metaNode.has("phx_ref_prev")) {
                                alerterCallMeta.setPhxRefPrev(metaNode.get("phx_ref_prev").asText());
                            }
                            if (metaNode.has("channel_uuid")) {
                                alerterCallMeta.setChannelUuid(metaNode.get("channel_uuid").asText());
                            }
                            // A meta is kept only when both channel UUID and session ID are
                            // non-empty per TextUtils.isEmpty, which treats null and the empty
                            // string alike. The other fields play no part in this test.
                            if (!TextUtils.isEmpty(alerterCallMeta.getChannelUuid())
                                    && !TextUtils.isEmpty(alerterCallMeta.getSessionId())) {
                                alerterCallMetas.add(alerterCallMeta);
                            }
                        }
                        // Only calls with at least one usable meta reach the result.
                        if (!alerterCallMetas.isEmpty()) {
                            AlerterCall alerterCall = new AlerterCall();
                            alerterCall.setRcId(rcId);
                            alerterCall.setMetas(alerterCallMetas);
                            alerterCallLeaves.put(rcId, alerterCall);
                        }
                    }
                }
            }
            return alerterCallLeaves;
        }

        // Applies the same rules as parseLeaves to the joins object. Both methods must change
        // together if the meta format or filter changes, or leaves and joins would be read
        // differently.
        private Map<String, AlerterCall> parseJoins(JsonNode joinsNode) {
            Map<String, AlerterCall> alerterCallJoins = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = joinsNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> joinField = fields.next();
                String rcId = joinField.getKey();
                JsonNode joinNode = joinField.getValue();
                if (joinNode.has("metas")) {
                    List<AlerterCallMeta> alerterCallMetas = new ArrayList<>();
                    JsonNode metasNodes = joinNode.get("metas");
                    if (metasNodes.isArray()) {
                        for (JsonNode metaNode : metasNodes) {
                            AlerterCallMeta alerterCallMeta = new AlerterCallMeta();
                            if (metaNode.has("start")) {
                                alerterCallMeta.setStart(metaNode.get("start").asLong());
                            }
                            if (metaNode.has("ctype")) {
                                alerterCallMeta.setcType(metaNode.get("ctype").asText());
                            }
                            if (metaNode.has("active_uri")) {
                                alerterCallMeta.setActiveUri(metaNode.get("active_uri").asText());
                            }
                            if (metaNode.has("state")) {
                                alerterCallMeta.setState(AlerterUtils.resolveState(metaNode.get("state").asText()));
                            }
                            if (metaNode.has("session_id")) {
                                alerterCallMeta.setSessionId(metaNode.get("session_id").asText());
                            }
                            if (metaNode.has("phx_ref")) {
                                alerterCallMeta.setPhxRef(metaNode.get("phx_ref").asText());
                            }
                            if (metaNode.has("phx_ref_prev")) {
                                alerterCallMeta.setPhxRefPrev(metaNode.get("phx_ref_prev").asText());
                            }
                            if (metaNode.has("channel_uuid")) {
                                alerterCallMeta.setChannelUuid(metaNode.get("channel_uuid").asText());
                            }
                            // Same completeness filter as for leaves: channel UUID and session ID
                            // must both be non-empty.
                            if (!TextUtils.isEmpty(alerterCallMeta.getChannelUuid())
                                    && !TextUtils.isEmpty(alerterCallMeta.getSessionId())) {
                                alerterCallMetas.add(alerterCallMeta);
                            }
                        }
                        if (!alerterCallMetas.isEmpty()) {
                            AlerterCall alerterCall = new AlerterCall();
                            alerterCall.setRcId(rcId);
                            alerterCall.setMetas(alerterCallMetas);
                            // Keyed by rcId in a HashMap, so the JSON field order is not kept.
                            alerterCallJoins.put(rcId, alerterCall);
                        }
                    }
                }
            }
            return alerterCallJoins;
        }
    }
}
