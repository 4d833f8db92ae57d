package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.model.ChatRoomJoinPayload;
import io.summa.coligo.grid.phoenix.Envelope;

/**
 * ChatRoomJoinPayload mapper utility class
 */
public class ChatRoomJoinPayloadMapper {

    /**
     * This method maps a Join Reply Envelope to a ChatRoomJoinPayload
     *
     * @param envelope that we need to map into ChatRoomJoinPayload
     * @return the chatRoomJoinPayload mapped
     */
    public static ChatRoomJoinPayload mapToChatRoomJoinPayload(Envelope envelope) {
        ChatRoomJoinPayload chatRoomJoinPayload = new ChatRoomJoinPayload();

        //The response we care to extract the values from
        JsonNode response = envelope.getPayload().get("response");
        // Without a response the ids stay unset. A response lacking member_id or meeting_id makes
        // asText throw NullPointerException.
        if (response != null) {
            chatRoomJoinPayload.setMemberId(response.get("member_id").asText());
            chatRoomJoinPayload.setMeetingId(response.get("meeting_id").asText());
        }

        return chatRoomJoinPayload;
    }
}
