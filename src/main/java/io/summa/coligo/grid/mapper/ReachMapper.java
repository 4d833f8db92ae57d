/*
 * Static helpers that read status names, available statuses and call-forwarding targets out of
 * Jackson trees, and build the small body that names a status to start. Event payloads are read
 * straight from their name field, while join replies are read only when their status field is
 * "ok", from the nested response object. mapReachStatusFromJoinPayload gathers what the other join
 * readers extract into one ReachStatus. It reuses mapForwardsEvent on the response, so the
 * forwards object is parsed the same way in events and in join replies. No state is kept between
 * calls.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.model.ReachForwardModel;
import io.summa.coligo.grid.reach.ReachStatus;

import java.util.ArrayList;

public class ReachMapper {

    /**
     * JSON keys looked up in event payloads and in the response object of a join reply.
     */
    private static final String NAME = "name";
    private static final String ACTIVE_STATUS = "active_status";
    private static final String AVAILABLE_STATUSES = "available_statuses";
    private static final String MANUAL_OVERRIDE = "manual_override";
    private static final String FORWARDS = "forwards";
    private static final String DEVICE_OVERRIDE = "device_override";

    /**
     * Keys inside the forwards object; mapForwardsEvent reads the three ext_ keys other than the
     * timeout.
     */
    private static final String FORWARD_EXT_ON_ANSWER = "ext_fwd_onnoanswer";
    private static final String FORWARD_EXT_ON_BUSY = "ext_fwd_onbusy";
    private static final String FORWARD_EXT_ON_UNCODITIONAL = "ext_fwd_unconditional";
    private static final String FORWARD_EXT_TIMEOUT = "ext_fwd_timeout";

    private static final String FORWARD_INT_ON_ANSWER = "int_fwd_onnoanswer";
    private static final String FORWARD_INT_ON_BUSY = "int_fwd_onbusy";
    private static final String FORWARD_INT_ON_UNCODITIONAL = "int_fwd_unconditional";

    /**
     * Precondition: the node carries a name field, since get returns null for an absent key and
     * asText would then throw; the other two event readers behave the same way.
     */
    public static String mapStopStatusEvent(JsonNode node) {
        return node.get(NAME).asText();
    }

    public static String mapStartStatusEvent(JsonNode node) {
        return node.get(NAME).asText();
    }

    public static String mapStatusEvent(JsonNode node) {
        return node.get(NAME).asText();
    }

    /**
     * Builds at most three entries, in the fixed order no-answer, busy, unconditional, skipping
     * keys that are absent or whose text is empty. A node without a forwards object yields an
     * empty list, never null. Example: {"forwards":{"ext_fwd_onbusy":"200"}} gives one
     * FORWARD_ON_BUSY_EXTERNAL entry with target 200.
     */
    public static ArrayList<ReachForwardModel> mapForwardsEvent(JsonNode node) {
        ArrayList<ReachForwardModel> forwardsList = new ArrayList<>();
        JsonNode forwards = node.get(FORWARDS);
        if (forwards != null) {
            if (forwards.has(FORWARD_EXT_ON_ANSWER)) {
                String extForwardOnAnswer = forwards.get(FORWARD_EXT_ON_ANSWER).asText();
                if (!TextUtils.isEmpty(extForwardOnAnswer)) {
                    forwardsList.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_NO_ANSWER_EXTERNAL, extForwardOnAnswer));
                }
            }
            if (forwards.has(FORWARD_EXT_ON_BUSY)) {
                String extForwardOnBusy = forwards.get(FORWARD_EXT_ON_BUSY).asText();
                if (!TextUtils.isEmpty(extForwardOnBusy)) {
                    forwardsList.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_BUSY_EXTERNAL, extForwardOnBusy));
                }
            }
            if (forwards.has(FORWARD_EXT_ON_UNCODITIONAL)) {
                String extForwardUnconditional = forwards.get(FORWARD_EXT_ON_UNCODITIONAL).asText();
                if (!TextUtils.isEmpty(extForwardUnconditional)) {
                    forwardsList.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_UNCONDITIONAL, extForwardUnconditional));
                }
            }
        }
        return forwardsList;
    }

    /**
     * Returns an empty string for a null payload or any status other than "ok"; otherwise the text
     * of response.active_status, which must then be present.
     */
    public static String mapStatusFromJoinPayload(JsonNode payload) {
        if (payload == null) {
            return "";
        }
        String status = payload.get("status").asText();
        if (status.equals("ok")) {
            JsonNode statuses = payload.get("response").get(ACTIVE_STATUS);
            return statuses.asText();
        }
        return "";
    }

    public static ArrayList<String> mapAvailableStatusesFromJoinPayload(JsonNode payload) {
        if (payload == null) {
            return new ArrayList<>();
        }
        String status = payload.get("status").asText();
        if (status.equals("ok")) {
            // withArray returns the existing array or attaches a new empty one to the response, so
            // a reply without available_statuses gives an empty list; textValue gives null for
            // entries that are not strings.
            JsonNode arrayNode = payload.get("response").withArray(AVAILABLE_STATUSES);
            ArrayList<String> statuses = new ArrayList<>();
            for (JsonNode node : arrayNode) {
                statuses.add(node.textValue());
            }
            return statuses;
        }
        return new ArrayList<>();
    }

    /**
     * Always returns a ReachStatus, left at its defaults for a null or non-ok payload. On ok,
     * available statuses and forwards come from the response object, and the current status only
     * when active_status is not JSON null.
     */
    public static ReachStatus mapReachStatusFromJoinPayload(JsonNode payload) {
        ReachStatus reachStatus = new ReachStatus();
        if (payload == null) {
            return reachStatus;
        }
        String status = payload.get("status").asText();
        if (status.equals("ok")) {
            JsonNode response = payload.get("response");

            JsonNode arrayNode = response.withArray(AVAILABLE_STATUSES);
            ArrayList<String> statuses = new ArrayList<>();
            for (JsonNode node : arrayNode) {
                statuses.add(node.textValue());
            }
            reachStatus.setAvailableStatuses(statuses);

            JsonNode activeStatus = response.get(ACTIVE_STATUS);
            // asText would turn a JSON null into the text "null"; a missing key makes get return
            // Java null, so the key must be present.
            if (activeStatus.getNodeType() != JsonNodeType.NULL) {
                reachStatus.setCurrentStatus(activeStatus.asText());
            }

            // The response itself is passed in, so forwards are looked up as response.forwards.
            ArrayList<ReachForwardModel> forwards = mapForwardsEvent(response);
            reachStatus.getForwards().addAll(forwards);
        }
        return reachStatus;
    }

    /**
     * Builds {"name": status}, the same key the event readers above take the name from.
     */
    public static JsonNode mapStartStatusNode(String status) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode startStatusNode = mapper.createObjectNode();
        startStatusNode.put("name", status);
        return startStatusNode;
    }

}
