/*
 * Builds the Jackson request body for fetching chat history with a page size, an optional starting
 * message and a direction flag.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ChatHistoryMapper {

    private static final String LIMIT = "limit";
    private static final String MESSAGE_ID = "from_message";
    private static final String REVERSE = "reverse";


    public static JsonNode mapGetHistory(int limit, String messageId, boolean reverse) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(LIMIT, limit);
        // from_message is left out when no id is given: mapGetHistory(50, null, false) gives
        // {"limit":50,"reverse":false}.
        if (messageId != null) objectNode.put(MESSAGE_ID, messageId);
        objectNode.put(REVERSE, reverse);

        return objectNode;
    }
}
