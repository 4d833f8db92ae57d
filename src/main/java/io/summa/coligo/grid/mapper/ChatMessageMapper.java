/*
 * Converts chat messages between the ChatMessage model and the Jackson JSON used on the wire.
 * Outgoing sends, edits and seen markers are built as fresh ObjectNodes, while incoming payloads
 * are read into ChatMessage and ChatMessageStatus objects. mapChatHistory passes each history
 * entry through mapIncomingMessage and drops the ones it rejects, so live and history messages
 * share the same type checks, direction test and status mapping. All methods are static and keep
 * no state.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chat.ChatMessageData;
import io.summa.coligo.grid.chat.ChatMessageStatus;
import io.summa.coligo.grid.phoenix.Envelope;

import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMessageMapper {

    public static final String TAG = ChatMessageMapper.class.getSimpleName();
    private static final String MESSAGE_ID = "message_id";

    /**
     * Builds a broadcast envelope: to is "*", history is true, and content is {type:"message",
     * data:{local_id, message_type, message_data}}. message_data is filled by message type, and a
     * type the switch does not list leaves it as {}.
     */
    public static JsonNode mapMessageToJson(ChatMessage message) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("to", "*");
        objectNode.put("history", true);

        ObjectNode contentObjectNode = mapper.createObjectNode();
        contentObjectNode.put("type", "message");

        ObjectNode dataObjectNode = mapper.createObjectNode();
        dataObjectNode.put("local_id", message.getLocalId());
        dataObjectNode.put("message_type", message.getMessageType());

        ObjectNode messageDataObjectNode = mapper.createObjectNode();

        switch (message.getMessageType()) {
            case "text": {
                messageDataObjectNode.put("text", message.getChatMessageData().getText());
                break;
            }
            // Only the file case adds filename; audio, video and image send the same fields
            // without it.
            case "file": {
                ChatMessageData chatMessageData = message.getChatMessageData();
                messageDataObjectNode.put("text", chatMessageData.getText());
                messageDataObjectNode.put("file_service_id", chatMessageData.getFileServiceId());
                messageDataObjectNode.put("size", chatMessageData.getSize());
                messageDataObjectNode.put("type", chatMessageData.getType());
                messageDataObjectNode.put("filename", chatMessageData.getFilename());
                break;
            }
            case "location": {
                ChatMessageData chatMessageData = message.getChatMessageData();
                // Coordinates are sent as strings, and zoom is cast to int, so 14.7 is sent as 14.
                messageDataObjectNode.put("latitude", String.valueOf(chatMessageData.getLatitude()));
                messageDataObjectNode.put("longitude", String.valueOf(chatMessageData.getLongitude()));
                messageDataObjectNode.put("text", chatMessageData.getText());
                messageDataObjectNode.put("zoom", (int) chatMessageData.getZoom());
                break;
            }
            case "audio":
            case "video":
            case "image": {
                ChatMessageData chatMessageData = message.getChatMessageData();
                messageDataObjectNode.put("text", chatMessageData.getText());
                messageDataObjectNode.put("file_service_id", chatMessageData.getFileServiceId());
                messageDataObjectNode.put("size", chatMessageData.getSize());
                messageDataObjectNode.put("type", chatMessageData.getType());
                break;
            }
        }

        dataObjectNode.set("message_data", messageDataObjectNode);
        contentObjectNode.set("data", dataObjectNode);
        objectNode.set("content", contentObjectNode);
        return objectNode;
    }

    /**
     * An edit is addressed by the server-assigned id, not the local id, and carries only the new
     * text.
     */
    public static JsonNode mapEditMessageToJson(ChatMessage chatMessage, String message) {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(MESSAGE_ID, chatMessage.getServerId());
        objectNode.put("text", message);

        return objectNode;
    }

    /**
     * Reads status and id as text from a status update, without interpreting the status value.
     */
    public static ChatMessageStatus mapIncomingStatus(JsonNode payload) {
        ChatMessageStatus chatMessageStatus = new ChatMessageStatus();

        String status = payload.get("status").asText();
        String id = payload.get("id").asText();

        chatMessageStatus.setStatus(status);
        chatMessageStatus.setStatusId(id);

        return chatMessageStatus;
    }

    /**
     * Returns null when the content type is not "message" or the message type is unknown. A
     * message without message_data is still returned, with no data set. Direction is found by
     * comparing the sender with the signed-in user.
     */
    public static ChatMessage mapIncomingMessage(JsonNode payload) {
        ChatMessage chatMessage = new ChatMessage();

        String to = payload.get("to").asText();
        String id = payload.get("id").asText();
        String from = payload.get("from").asText();
        String status = payload.get("status").asText();
        CopyOnWriteArrayList<String> flags = new CopyOnWriteArrayList<>();
        // A missing flags array gives an empty list rather than null.
        if (payload.get("flags") != null) {
            for (JsonNode flagNode : payload.get("flags")) {
                flags.add(flagNode.asText());
            }
        }
        String createdAt = payload.get("created_at").asText();
        String type = null;
        String localId = null;
        String messageType = null;
        JsonNode contentNode = payload.get("content");
        type = contentNode.get("type").asText();
        switch (type) {
            case "message": {
                JsonNode dataNode = contentNode.get("data");
                localId = dataNode.get("local_id").asText();
                messageType = dataNode.get("message_type").asText();

                JsonNode messageDataNode = dataNode.get("message_data");
                if (messageDataNode != null) {
                    switch (messageType) {
                        case "text": {
                            // A text message without a text field is kept, with its data set to
                            // null.
                            ChatMessageData chatMessageData = null;
                            if (messageDataNode.get("text") != null) {
                                chatMessageData = new ChatMessageData();
                                chatMessageData.setText(messageDataNode.get("text").asText());
                                chatMessage.setChatMessageData(chatMessageData);
                            } else {
                                chatMessage.setChatMessageData(chatMessageData);
                            }
                            break;
                        }
                        case "file": {
                            ChatMessageData chatMessageData = null;
                            // Any one of size, file_service_id or type selects this branch. Text
                            // defaults to an empty string, and filename is set only when present.
                            if (messageDataNode.get("size") != null || messageDataNode.get("file_service_id") != null || messageDataNode.get("type") != null) {
                                chatMessageData = new ChatMessageData();
                                chatMessageData.setSize(messageDataNode.get("size").asLong());
                                chatMessageData.setFileServiceId(messageDataNode.get("file_service_id").asText());
                                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                                chatMessageData.setType(messageDataNode.get("type").asText());
                                if (messageDataNode.has("filename")) {
                                    chatMessageData.setFilename(messageDataNode.get("filename").asText());
                                }
                                chatMessage.setChatMessageData(chatMessageData);
                            } else {
                                chatMessage.setChatMessageData(chatMessageData);
                            }
                            break;
                        }
                        case "audio":
                        case "video":
                        case "image": {
                            ChatMessageData chatMessageData = null;
                            if (messageDataNode.get("size") != null || messageDataNode.get("file_service_id") != null || messageDataNode.get("type") != null) {
                                chatMessageData = new ChatMessageData();
                                chatMessageData.setSize(messageDataNode.get("size").asLong());
                                chatMessageData.setFileServiceId(messageDataNode.get("file_service_id").asText());
                                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                                chatMessageData.setType(messageDataNode.get("type").asText());
                                chatMessage.setChatMessageData(chatMessageData);
                            } else {
                                chatMessage.setChatMessageData(chatMessageData);
                            }
                            break;
                        }
                        case "location": {
                            ChatMessageData chatMessageData = null;
                            // Either coordinate selects this branch. A missing zoom defaults to
                            // 6.0 and a missing text to an empty string.
                            if (messageDataNode.get("latitude") != null || messageDataNode.get("longitude") != null) {
                                chatMessageData = new ChatMessageData();
                                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                                chatMessageData.setLatitude(messageDataNode.get("latitude").asDouble());
                                chatMessageData.setLongitude(messageDataNode.get("longitude").asDouble());
                                chatMessageData.setZoom(messageDataNode.get("zoom") != null ? (float) messageDataNode.get("zoom").asDouble() : 6.0f);
                                chatMessage.setChatMessageData(chatMessageData);
                            } else {
                                chatMessage.setChatMessageData(chatMessageData);
                            }
                            break;
                        }
                        // Clearing messageType makes the check below reject the whole message.
                        default:
                            Log.e(TAG, "mapIncomingMessage: received unexpected message type");
                            messageType = null;
                            break;
                    }
                }
                break;
            }
            // Any content type other than "message" clears every extracted value so that null is
            // returned.
            default:
                Log.e(TAG, "mapIncomingMessage: received non chat message type");
                type = null;
                localId = null;
                messageType = null;
        }
        if (type == null || messageType == null) {
            return null;
        }

        chatMessage.setServerId(id);
        chatMessage.setTo(to);
        chatMessage.setMessageType(messageType);
        chatMessage.setCreatedAt(createdAt);
        chatMessage.setLocalId(localId);
        chatMessage.setFromId(from);
        chatMessage.setFlags(flags);

        // Id of the signed-in user, to tell outgoing from incoming messages
        String meUserId = "";
        // If reading the active user fails, the error is logged and mapping goes on with the
        // starting value.
        try {
            meUserId = AuthModelProvider.INSTANCE.getActiveModel().getUserId();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }


        // Calling equals on the local id keeps a null sender from throwing; a message from the
        // signed-in user is marked outgoing.
        if (meUserId.equals(chatMessage.getFromId())) {
            chatMessage.setDirection(ChatMessage.Direction.OUTGOING);
        } else {
            chatMessage.setDirection(ChatMessage.Direction.INCOMING);
        }


        // sending, sent and seen map directly, any other non-empty status such as "delivered"
        // counts as SENDING, and an empty status counts as SENT.
        if (!TextUtils.isEmpty(status)) {
            switch (status) {
                case "sending":
                    chatMessage.setStatus(ChatMessage.Status.SENDING);
                    break;
                case "sent":
                    chatMessage.setStatus(ChatMessage.Status.SENT);
                    break;
                case "seen":
                    chatMessage.setStatus(ChatMessage.Status.SEEN);
                    break;
                default:
                    chatMessage.setStatus(ChatMessage.Status.SENDING);
                    break;
            }
        } else {
            chatMessage.setStatus(ChatMessage.Status.SENT);
        }

        return chatMessage;
    }

    /**
     * Reads the response.result array of a history reply. A missing response or result gives an
     * empty list, and entries rejected by mapIncomingMessage are skipped, keeping the order of the
     * rest.
     */
    public static CopyOnWriteArrayList<ChatMessage> mapChatHistory(Envelope payload) {

        CopyOnWriteArrayList<ChatMessage> chatHistory = new CopyOnWriteArrayList<>();

        JsonNode response = payload.getPayload().get("response");
        if (response != null) {
            JsonNode result = response.get("result");
            if (result != null) {
                for (JsonNode node : result) {
                    ChatMessage chatMessage = ChatMessageMapper.mapIncomingMessage(node);
                    if (chatMessage != null) {
                        chatHistory.add(chatMessage);
                    }
                }
            }
        }

        return chatHistory;
    }

    /**
     * Marks a message as seen by its message_id alone.
     */
    public static JsonNode mapSetSeen(String messageId) {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();

        objectNode.put(MESSAGE_ID, messageId);

        return objectNode;
    }
}
