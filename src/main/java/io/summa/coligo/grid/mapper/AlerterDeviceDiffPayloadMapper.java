/*
 * Converts a device diff into an AlerterDeviceDiffPayload with maps of added and removed devices
 * keyed by device ID. fromJson passes the optional added and removed objects to parseAdded and
 * parseRemoved, and a missing section leaves that map unset on the payload. In both sections the
 * field names are ignored, and the ID is taken from the first element of each entry's path array.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.grid.model.alerter.AlerterDeviceDiffPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateless enum singleton; callers use MAP.
 */
public enum AlerterDeviceDiffPayloadMapper implements JsonMapper<AlerterDeviceDiffPayload> {

    MAP {
        @Override
        public AlerterDeviceDiffPayload fromJson(JsonNode json)
                throws IllegalStateException, IllegalArgumentException {
            AlerterDeviceDiffPayload alerterDeviceDiffPayload = new AlerterDeviceDiffPayload();
            if (json.has("added")) {
                JsonNode addedNode = json.get("added");
                Map<String, AlerterDevice> alerterDeviceAddMap = parseAdded(addedNode);
                alerterDeviceDiffPayload.setAdd(alerterDeviceAddMap);
            }
            if (json.has("removed")) {
                JsonNode removedNode = json.get("removed");
                Map<String, AlerterDevice> alerterDeviceAddMap = parseRemoved(removedNode);
                alerterDeviceDiffPayload.setRemove(alerterDeviceAddMap);
            }
            return alerterDeviceDiffPayload;
        }

        @Override
        public JsonNode toJson(AlerterDeviceDiffPayload object)
                throws IllegalStateException, IllegalArgumentException {
            return null;
        }

        // Entries lacking a path array are dropped even when they carry a type. Example:
        // {'0':{'path':['d1'],'value':{'type':'t'}}} gives d1 with type t. Without value.type, the
        // device is stored with only its ID.
        private Map<String, AlerterDevice> parseAdded(JsonNode addedNode) {
            Map<String, AlerterDevice> alerterDeviceMap = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = addedNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> next = fields.next();
                AlerterDevice alerterDevice = new AlerterDevice();
                JsonNode nextNode = next.getValue();
                // Both value and value.type must exist; otherwise the type is not set.
                if (nextNode.has("value") && nextNode.get("value").has("type")) {
                    alerterDevice.setType(nextNode.get("value").get("type").asText());
                }
                if (nextNode.has("path")) {
                    JsonNode pathNode = nextNode.get("path");
                    if (pathNode.isArray()) {
                        alerterDevice.setId(pathNode.get(0).asText());
                        // Keyed by the path ID, so two entries with the same first path element
                        // keep only the later one.
                        alerterDeviceMap.put(alerterDevice.getId(), alerterDevice);
                    }
                }
            }
            return alerterDeviceMap;
        }

        // Removed entries only need an ID; any value part is ignored.
        private Map<String, AlerterDevice> parseRemoved(JsonNode removedNode) {
            Map<String, AlerterDevice> alerterDeviceMap = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = removedNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> next = fields.next();
                JsonNode nextNode = next.getValue();
                if (nextNode.has("path")) {
                    JsonNode pathNode = nextNode.get("path");
                    if (pathNode.isArray()) {
                        AlerterDevice alerterDevice = new AlerterDevice();
                        alerterDevice.setId(pathNode.get(0).asText());
                        alerterDeviceMap.put(alerterDevice.getId(), alerterDevice);
                    }
                }
            }
            return alerterDeviceMap;
        }
    }
}
