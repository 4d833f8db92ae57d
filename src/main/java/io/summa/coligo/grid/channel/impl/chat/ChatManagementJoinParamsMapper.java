/*
 * Converts chat management join parameters to and from JSON through the single MAP constant.
 * toJson writes the refresh, version and persist-cache values under the key constants declared on
 * ChatManagementJoinParams. fromJson recovers only the user id, from a reply's response.user_id,
 * and leaves the other fields at their defaults.
 */
package io.summa.coligo.grid.channel.impl.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.mapper.JsonMapper;

public enum ChatManagementJoinParamsMapper implements JsonMapper<ChatManagementJoinParams> {
    MAP {
        @Override
        public ChatManagementJoinParams fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {
            ChatManagementJoinParams params = new ChatManagementJoinParams();
            // Jackson's get returns null for an absent field, so a node without response or
            // user_id makes this chain throw NullPointerException.
            params.setUserId(jsonNode.get("response").get("user_id").asText());
            return params;
        }

        @Override
        public JsonNode toJson(ChatManagementJoinParams chatManagementJoinParams) throws IllegalStateException, IllegalArgumentException {
            ObjectNode objectNode = new ObjectMapper().createObjectNode();
            objectNode.put(ChatManagementJoinParams.REFRESH, chatManagementJoinParams.getRefresh());
            objectNode.put(ChatManagementJoinParams.VERSION, chatManagementJoinParams.getVersion());
            objectNode.put(ChatManagementJoinParams.PERSIST_CACHE, chatManagementJoinParams.getPersistCache());
            return objectNode;
        }
    }
}
