/*
 * Builds the join payload for a chat room channel through the MAP constant. It writes the chat id
 * under meeting_id and the version under CommonJoinParams.VERSION.
 */
package io.summa.coligo.grid.channel.impl.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.base.CommonJoinParams;
import io.summa.coligo.grid.mapper.JsonMapper;

public enum ChatRoomJoinParamsMapper implements JsonMapper<ChatRoomJoinParameters>  {
    MAP {
        @Override
        public ChatRoomJoinParameters fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {
            // Reading these parameters back from JSON is not supported; every call throws
            // IllegalStateException.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(ChatRoomJoinParameters chatRoomJoinParams) throws IllegalStateException, IllegalArgumentException {
            ObjectNode objectNode = new ObjectMapper().createObjectNode();
            objectNode.put(ChatRoomJoinParameters.CHAT_ID, chatRoomJoinParams.getChatId());
            objectNode.put(CommonJoinParams.VERSION, chatRoomJoinParams.getVersion());
            return objectNode;
        }
    }
}
