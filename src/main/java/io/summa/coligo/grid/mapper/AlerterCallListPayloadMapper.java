/*
 * Converts a call-list response into an AlerterCallListPayload with a timestamp, a device map and
 * a call map. fromJson looks under the top-level response node and reads devices keyed by device
 * ID and calls keyed by rcId. It fills local defaults first, so the payload is always fully
 * populated: a missing response, timestamp, device_list or call_list gives timestamp 0 and empty
 * maps rather than unset fields. Call metas go through the same completeness filter as the diff
 * mapper.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.alerter.AlerterCall;
import io.summa.coligo.grid.model.alerter.AlerterCallListPayload;
import io.summa.coligo.grid.model.alerter.AlerterCallMeta;
import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.grid.model.alerter.AlerterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless enum singleton; callers use MAP.
 */
public enum AlerterCallListPayloadMapper implements JsonMapper<AlerterCallListPayload> {

    MAP {
        @Override
        public AlerterCallListPayload fromJson(JsonNode root)
                throws IllegalStateException, IllegalArgumentException {
            AlerterCallListPayload alerterCallListPayload = new AlerterCallListPayload();

            JsonNode responseNode;
            // Defaults for absent JSON keys; they are written to the payload at the end in every
            // case.
            long timestamp = 0;
            Map<String, AlerterDevice> deviceList = new HashMap<>();
            Map<String, AlerterCall> calls = new HashMap<>();
            if (root.has("response")) {
                responseNode = root.get("response");

                if (responseNode.has("timestamp")) {
                    // asLong yields 0 for non-numeric text, the same value as the missing case.
                    timestamp = responseNode.get("timestamp").asLong();
                }
                if (responseNode.has("device_list")) {
                    JsonNode deviceListNode = responseNode.get("device_list");
                    // Each field name is a device ID; fields() is empty when device_list is not an
                    // object.
                    Iterator<Map.Entry<String, JsonNode>> deviceListIterator = deviceListNode.fields();
                    while (deviceListIterator.hasNext()) {
                        Map.Entry<String, JsonNode> deviceEntry = deviceListIterator.next();
                        String deviceId = deviceEntry.getKey();
                        JsonNode deviceNode = deviceEntry.getValue();
                        // A device without a type key is dropped, and type is the only attribute
                        // read. Example: {'d1':{'type':'t'},'d2':{}} gives only d1, stored under
                        // its own ID.
                        if (deviceNode.has("type")) {
                            String type = deviceNode.get("type").asText();
                            AlerterDevice alerterDevice = new AlerterDevice();
                            alerterDevice.setId(deviceId);
                            alerterDevice.setType(type);
                            deviceList.put(deviceId, alerterDevice);
                        }
                    }
                }
                if (responseNode.has("call_list")) {
                    JsonNode callsListNode = responseNode.get("call_list");
                    Iterator<Map.Entry<String, JsonNode>> callsIterator = callsListNode.fields();
                    while (callsIterator.hasNext()) {
                        Map.Entry<String, JsonNode> callEntry = callsIterator.next();
                        String rcId = callEntry.getKey();
                        JsonNode callMetaNode = callEntry.getValue();
                        // Entries without metas are skipped entirely.
                        if (callMetaNode.has("metas")) {
                            List<AlerterCallMeta> alerterCallMetas = new ArrayList<>();
                            JsonNode metasNode = callMetaNode.get("metas");
                            if (metasNode.isArray()) {
                                for (JsonNode metaNode : metasNode) {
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
                                        // The raw state text is converted by
                                        // AlerterUtils.resolveState.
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
                                    // A meta is kept only when channel UUID and session ID are
                                    // both non-empty. For example, a meta with session_id 's' but
                                    // no channel_uuid is discarded.
                                    if (!TextUtils.isEmpty(alerterCallMeta.getChannelUuid())
                                            && !TextUtils.isEmpty(alerterCallMeta.getSessionId())) {
                                        alerterCallMetas.add(alerterCallMeta);
                                    }
                                }
                            }
                            // This check sits outside the array test, so a non-array metas value
                            // also arrives here with an empty list and no call is added.
                            if (!alerterCallMetas.isEmpty()) {
                                AlerterCall alerterCall = new AlerterCall();
                                alerterCall.setRcId(rcId);
                                alerterCall.setMetas(alerterCallMetas);
                                calls.put(rcId, alerterCall);
                            }
                        }
                    }
                }
            }
            // Set last, so each property reflects either the parsed value or the default chosen
            // above.
            alerterCallListPayload.setTimestamp(timestamp);
            alerterCallListPayload.setDeviceList(deviceList);
            alerterCallListPayload.setCallList(calls);
            return alerterCallListPayload;
        }

        @Override
        public JsonNode toJson(AlerterCallListPayload object)
                throws IllegalStateException, IllegalArgumentException {
            return null;
        }
    }
}
