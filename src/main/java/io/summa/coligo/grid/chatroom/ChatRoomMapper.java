/*
 * Turns chat-room JSON into ChatRoom objects and applies incremental diffs to an existing
 * ChatRoomList. A full snapshot goes through fromJson, which walks each chat's JSON tree and
 * flattens nested keys into dot-joined field names, keeping members as raw JSON strings and flags
 * as a string list. A diff goes through performChatDiffOperation, which applies adds, then
 * updates, then removals directly to the target list, and merges the rooms each step touched into
 * one DiffResult. The two static helpers at the bottom rewrite one field of a stored member's JSON
 * and replace a room's flags from a JSON array string; the update and parsing steps share them.
 */
package io.summa.coligo.grid.chatroom;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.chatroom.client.ChatRoomListDefault;
import io.summa.coligo.grid.mapper.DiffOperationData;
import io.summa.coligo.grid.mapper.JsonMapper;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum serves as the shared mapper instance. The helpers are static members of
 * the enum so the constant's body can call them.
 */
public enum ChatRoomMapper implements JsonMapper<ChatRoomList>, DiffChatRoomMapper {

    MAP() {
        // Log tag for the debug and error lines written during update and remove.
        private final String tag = ChatRoomMapper.class.getSimpleName();

        // The top-level object's field names are chat ids, and each value is that chat's body. All
        // resulting rooms are added to a fresh list in one call.
        @Override
        public ChatRoomListDefault fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {
            ChatRoomListDefault chatRoomList = new ChatRoomListDefault();
            chatRoomList.addChats(parseChats(jsonNode));
            return chatRoomList;
        }

        @Override
        public JsonNode toJson(ChatRoomList object) throws IllegalStateException, IllegalArgumentException {
            // This mapper only reads; any attempt to serialize fails.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        /**
         * Parse ChatRooms from JsonObject.
         * @param chatsNode JsonNode object.
         * @return List of parsed ChatRooms.
         */
        private List<ChatRoom> parseChats(JsonNode chatsNode) {
            List<ChatRoom> chatRoomList = new ArrayList<>();
            // Each chat id is stored as a field before its body is walked. The walk starts with an
            // empty prefix, so first-level body keys keep their own names.
            Iterator<String> chatIds = chatsNode.fieldNames();
            while (chatIds.hasNext()) {
                String chatId = chatIds.next();
                JsonNode chatJson = chatsNode.get(chatId);
                ChatRoom chatRoom = new ChatRoom();
                chatRoom.setFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID, chatId);
                parseChatsRecursive(chatJson, chatRoom, "");
                chatRoomList.add(chatRoom);
            }

            return chatRoomList;
        }

        /**
         * Parse childs of ChatRoom recursively.
         * @param chatNode Child object.
         * @param chatRoom ChatRoom owner of child.
         * @param parent Parent level.
         */
        private void parseChatsRecursive(JsonNode chatNode, ChatRoom chatRoom, String parent) {
            Iterator<String> memberDetail = chatNode.fieldNames();
            while (memberDetail.hasNext()) {
                String memberAttribute = memberDetail.next();
                JsonNode memberAttributeValue = chatNode.get(memberAttribute);
                // A scalar is stored under the current prefix plus its key. For example, a body
                // {"meta":{"name":"x"}} yields the field "meta.name" = "x".
                if (memberAttributeValue.isValueNode()) {
                    chatRoom.setFieldValue(parent + memberAttribute, memberAttributeValue.asText());
                } else if (memberAttribute.contains("members")) {
                    Iterator<String> membersId = memberAttributeValue.fieldNames();
                    while (membersId.hasNext()) {
                        String memberId = membersId.next();
                        JsonNode members = memberAttributeValue.get(memberId);
                        chatRoom.addMember(memberAttribute + "." + memberId, members.toString());
                    }
                } else if (memberAttribute.contains("flags")) {
                    if (memberAttributeValue.isArray()) {
                        updateFlagsValue(memberAttributeValue.toString(), chatRoom);
                    } else {
                        chatRoom.setLastMessageFlags(null);
                    }
                } else {
                    // Any other container is descended into with "key." appended to the prefix, so
                    // depth follows the JSON. An array reaching this point adds nothing, because
                    // it has no field names.
                    parseChatsRecursive(memberAttributeValue, chatRoom, parent + memberAttribute + ".");
                }
            }
        }

        // Applies adds, updates and removals in that order, each directly on target, so later
        // steps see earlier changes. A sub-result is merged only when it reports success. A room
        // touched by several steps appears once per touch in UPDATED. For example, one added chat
        // plus a removed field on another gives ADDED [new] and UPDATED [other], with no REMOVED
        // key.
        @Override
        public DiffResult<ChatRoom> performChatDiffOperation(DiffChatRoomOperation diffOperation, ChatRoomList target) throws IllegalStateException, IllegalArgumentException {
            DiffResult<ChatRoom> diffResult = new DiffResult<>();
            List<ChatRoom> added = new LinkedList<>();
            List<ChatRoom> updated = new LinkedList<>();
            List<ChatRoom> removed = new LinkedList<>();

            if (diffOperation.getAdded() != null) {
                DiffResult<ChatRoom> addedDiffResult = addChatData(diffOperation.getAdded(), target);
                if (addedDiffResult.isSuccess()) {
                    // Both keys can be read without a null check because addChatData puts ADDED
                    // and UPDATED together whenever it returns a filled result.
                    added.addAll(addedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
                    updated.addAll(addedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (diffOperation.getUpdated() != null) {
                DiffResult<ChatRoom> addedDiffResult = updateChatData(diffOperation.getUpdated(), target);
                if (addedDiffResult.isSuccess()) {
                    // updateChatData fills only UPDATED, so only that key is read.
                    updated.addAll(addedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (diffOperation.getRemoved() != null) {
                DiffResult<ChatRoom> removedDiffResult = removeChatData(diffOperation.getRemoved(), target);
                if (removedDiffResult.isSuccess()) {
                    // Removal can report a whole chat dropped (REMOVED) or fields cleared inside a
                    // chat (UPDATED).
                    removed.addAll(removedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
                    updated.addAll(removedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            // Empty categories are left out of the map, so callers see only the keys that have
            // rooms.
            if (!added.isEmpty()) {
                diffResult.getAffected().put(DiffResult.DIFF_TYPE.ADDED, added);
            }
            if (!updated.isEmpty()) {
                diffResult.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updated);
            }
            if (!removed.isEmpty()) {
                diffResult.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removed);
            }

            // Success means at least one room was affected; an operation that changed nothing
            // returns an unsuccessful, empty result.
            if (!diffResult.getAffected().isEmpty()) {
                diffResult.setSuccess(true);
            }

            return diffResult;
        }

        /**
         * Add new data (ChatRoom) to ChatRoomList, or update last message and members of an
         * existing ChatRoom.
         * @param addedDiffOperationData List of added data.
         * @param target List of ChatRoom.
         * @return DiffResult with added and updated ChatRooms.
         * @throws IllegalStateException
         */
        private DiffResult<ChatRoom> addChatData(List<DiffOperationData<ChatDiffOperationAddValueHolder>> addedDiffOperationData, ChatRoomList target) throws IllegalStateException {
            DiffResult<ChatRoom> diffResult = new DiffResult<>();
            // An empty batch returns the default result untouched.
            if (addedDiffOperationData.isEmpty()) {
                return diffResult;
            }

            List<ChatRoom> added = new LinkedList<>();
            List<ChatRoom> updated = new LinkedList<>();

            for (DiffOperationData<ChatDiffOperationAddValueHolder> diffData : addedDiffOperationData) {
                // Each entry is handled by the first of its three payload kinds that is present: a
                // full chat, a last message, or members. An entry with none of them is skipped.
                if (diffData.getValue().getChatDiffOperationAddValue() != null) {
                    ChatDiffOperationAddValue value = diffData.getValue().getChatDiffOperationAddValue();
                    ChatRoom chatRoom = new ChatRoom();
                    // The first path segment is the chat id for every payload kind.
                    String chatId = diffData.getPath().get(0);
                    // A new chat is built field by field; each value is either set or explicitly
                    // cleared, so absent data never keeps a default.
                    if (chatId != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID, chatId);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID);
                    }

                    String type = value.getType();
                    if (type != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_TYPE, type);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_TYPE);
                    }

                    String role = value.getRole();
                    if (role != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_ROLE, role);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_ROLE);
                    }

                    String presentFrom = value.getPresentFrom();
                    if (presentFrom != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_PRESENT_FROM, presentFrom);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_PRESENT_FROM);
                    }

                    ChatDiffOperationAddValue.Meta meta = value.getMetaData();
                    if (meta != null) {
                        String name = meta.getName();
                        if (name != null) {
                            chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME, name);
                        } else {
                            chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME);
                        }
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME);
                    }

                    // Members are keyed "members." + member id, matching the keys fromJson
                    // produces for a top-level members object.
                    Map<String, String> members = value.getMembers();
                    if (members != null) {
                        for (Map.Entry<String, String> entry : members.entrySet()) {
                            chatRoom.addMember("members." + entry.getKey(), entry.getValue());
                        }
                    } else {
                        chatRoom.clearMembers();
                    }

                    String lastMessageRead = value.getLastMessageReadId();
                    if (lastMessageRead != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID, lastMessageRead);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID);
                    }

                    ChatLastMessage lastMessage = value.getLastMessage();
                    if (lastMessage != null) {
                        String from = lastMessage.getFrom();
                        if (from != null) {
                            chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, from);
                        } else {
                            chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM);
                        }

                        String createdAt = lastMessage.getCreatedAt();
                        if (createdAt != null) {
                            chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, createdAt);
                        } else {
                            chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT);
                        }

                        ChatLastMessage.Content content = lastMessage.getContent();
                        if (content != null) {
                            // The text is read only when both the data and message-data levels
                            // exist; otherwise it is cleared.
                            String text = content.getData() != null && content.getData().getMessageData() != null
                                    ? content.getData().getMessageData().getText() : null;
                            if (text != null) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, text);
                            } else {
                                chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT);
                            }

                            String messageType = content.getData() != null ? content.getData().getMessageType() : null;
                            if (messageType != null) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, messageType);
                            } else {
                                chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE);
                            }
                        }
                    }

                    List<String> flags = value.getFlags();
                    // Flags are passed on as given, including null.
                    chatRoom.setLastMessageFlags(flags);

                    // The unread count is always written, as decimal text; 3 becomes "3".
                    int unreadMessagesCount = value.getUnreadMessageCount();
                    String unreadMessagesCountNumber = String.valueOf(unreadMessagesCount);
                    chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT, unreadMessagesCountNumber);

                    String favorite = value.getFavorite();
                    if (favorite != null) {
                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_FAVORITE, favorite);
                    } else {
                        chatRoom.clearFieldValue(ChatRoom.CHAT_FIELD_FAVORITE);
                    }
                    // A chat without an id throws before it reaches target. Entries earlier in the
                    // batch have already been applied to target and stay there.
                    validate(chatRoom);
                    target.addChat(chatRoom);
                    added.add(chatRoom);
                } else if (diffData.getValue().getChatDiffOperationLastMessageValue() != null) {
                    ChatLastMessage chatLastMessage = diffData.getValue().getChatDiffOperationLastMessageValue();
                    String chatId = diffData.getPath().get(0);

                    for (ChatRoom chatRoom : target.getChatRooms()) {
                        if (chatId.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                            chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, chatLastMessage.getFrom());
                            chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, chatLastMessage.getCreatedAt());
                            ChatLastMessage.Content content = chatLastMessage.getContent();
                            if (content != null) {
                                ChatLastMessage.Data data = content.getData();
                                if (data != null) {
                                    chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, data.getMessageType());
                                    ChatLastMessage.MessageData messageData = data.getMessageData();
                                    // The text is replaced only for messages of type "text". For
                                    // any other type the stored text stays as it was, while the
                                    // type itself is updated.
                                    if (messageData != null && "text".equals(data.getMessageType())) {
                                        chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, messageData.getText());
                                    }
                                }
                            }
                            validate(chatRoom);
                            target.updateChat(chatRoom);
                            updated.add(chatRoom);
                            break;
                        }
                    }
                } else if (diffData.getValue().getChatMembersDiffOperation() != null) {
                    ChatMembersDiffOperation membersDiffOperation = diffData.getValue().getChatMembersDiffOperation();
                    String chatId = diffData.getPath().get(0);

                    for (ChatRoom chatRoom : target.getChatRooms()) {
                        if (chatId.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                            for (Map.Entry<String, String> entry : membersDiffOperation.getMembers().entrySet()) {
                                chatRoom.addMember("members." + entry.getKey(), entry.getValue());
                            }
                            validate(chatRoom);
                            target.updateChat(chatRoom);
                            updated.add(chatRoom);
                            break;
                        }
                    }
                }
            }

            // ADDED and UPDATED are always put together, even when one is empty;
            // performChatDiffOperation relies on this when it reads both keys.
            if (!added.isEmpty() || !updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<ChatRoom>> resultMap = new LinkedHashMap<>();
                resultMap.put(DiffResult.DIFF_TYPE.ADDED, added);
                resultMap.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                diffResult = new DiffResult<>(resultMap);
            }

            return diffResult;
        }

        /**
         * Update existing data in ChatRoomList. If ChatRoom with equals ID cannot be found,
         * updating will be ignored. Only value will be updated.
         * @param updatedDiffOperationData List of updated data.
         * @param target List of ChatRoom.
         * @return DiffResult with updated ChatRooms.
         * @throws IllegalStateException
         */
        private DiffResult<ChatRoom> updateChatData(List<DiffOperationData<String>> updatedDiffOperationData, ChatRoomList target) {
            DiffResult<ChatRoom> diffResult = new DiffResult<>();
            List<ChatRoom> updated = new LinkedList<>();
            for (DiffOperationData<String> diffData : updatedDiffOperationData) {
                // Each path must have at least a chat id and one attribute segment; a shorter or
                // null path aborts the whole batch with an exception.
                if (diffData.getPath() != null && diffData.getPath().size() >= 2) {
                    // The chat id is removed from the incoming path list itself, leaving only the
                    // attribute segments. Those segments are joined with dots, so ["c1","a","b"]
                    // targets chat "c1" with the path "a.b".
                    String chatId = diffData.getPath().remove(0);
                    StringBuilder attributePath = new StringBuilder();
                    for (String path : diffData.getPath()) {
                        if (attributePath.length() > 0) {
                            attributePath.append(".");
                        }
                        attributePath.append(path);
                    }
                    String path = attributePath.toString();
                    Log.d(tag, "updateChatData: " + path);
                    for (ChatRoom chatRoom : target.getChatRooms()) {
                        if (chatId.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                            String value = diffData.getValue();
                            // The path is matched by substring, and the first branch that matches
                            // wins. The order of these checks therefore decides the target field
                            // whenever one constant's text occurs inside another's. A path that
                            // matches none of them still counts the room as updated.
                            if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_CHAT_NAME)) {
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME, value);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_MEMBERS)) {
                                updateMemberValue(path, value, chatRoom);
                            } else if (path.contains(ChatRoom.CHAT_FIELD_ROLE)) {
                                Log.e(tag, "key: " + path);
                                chatRoom.setFieldValue(ChatRoom.CHAT_FIELD_ROLE, value);
                            } else if (path.contains(ChatRoom.CHAT_LAST_MESSAGE_FLAGS)) {
                                // The value here is expected to be a JSON array string of flags.
                                updateFlagsValue(value, chatRoom);
                            }
                            // Unlike the add path, this loop does not stop at the first match, so
                            // every room with this id is updated.
                            validate(chatRoom);
                            target.updateChat(chatRoom);
                            updated.add(chatRoom);
                        }
                    }
                    // The updated list accumulates across entries, so the result rebuilt here
                    // always holds every room touched so far.
                    if (!updated.isEmpty()) {
                        Map<DiffResult.DIFF_TYPE, List<ChatRoom>> resultMap = new LinkedHashMap<>();
                        resultMap.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                        diffResult = new DiffResult<>(resultMap);
                    }
                } else {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }
            }
            return diffResult;
        }

        /**
         * Remove data from ChatRoomList. If data cannot be found no error will be thrown.
         * @param removedDiffOperationData List of removed data.
         * @param target List of ChatRoom.
         * @return DiffResult with removed and updated ChatRooms.
         * @throws IllegalStateException
         */
        private DiffResult<ChatRoom> removeChatData(List<List<String>> removedDiffOperationData, ChatRoomList target) throws IllegalStateException {
            DiffResult<ChatRoom> diffResult = new DiffResult<>();
            List<ChatRoom> removed = new LinkedList<>();
            List<ChatRoom> updated = new LinkedList<>();
            for (List<String> removedList : removedDiffOperationData) {
                // A one-segment path removes whole chats; a longer path clears fields inside one
                // chat.
                if (removedList.size() == 1) {
                    for (String id : removedList) {
                        // A null or empty id aborts the batch with an exception.
                        if (TextUtils.isEmpty(id)) {
                            throw new IllegalStateException("Data is null");
                        }
                        for(ChatRoom chatRoom : target.getChatRooms()) {
                            if (id.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                                removed.add(chatRoom);
                            }
                        }
                        // The removed list accumulates, so each call passes every room collected
                        // so far, including rooms from earlier entries.
                        target.removeChats(removed);
                    }
                } else {
                    // The chat id is taken off the incoming list itself. The remaining segments
                    // are joined with dots into the key to clear, so ["c1","a","b"] clears keys
                    // containing "a.b" in chat "c1".
                    String chatId = removedList.remove(0);
                    Log.d(tag, "removeChatData: chatId = " + chatId);
                    StringBuilder attributePath = new StringBuilder();
                    for (String path : removedList) {
                        if (attributePath.length() > 0) {
                            attributePath.append(".");
                        }
                        attributePath.append(path);
                    }
                    String keyToClear = attributePath.toString();
                    Log.d(tag, "removeChatData: key = " + keyToClear);
                    for (ChatRoom chatRoom : target.getChatRooms()) {
                        if (chatId.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                            for (Map.Entry<String, String> entry : chatRoom.getFields().entrySet()) {
                                // Matching is by substring, so any field key that contains the
                                // joined path anywhere is cleared, not only an exact match.
                                if (entry.getKey().contains(keyToClear)) {
                                    chatRoom.clearFieldValue(entry.getKey());
                                }
                            }
                            // The room counts as updated even if no field matched.
                            updated.add(chatRoom);
                        }
                    }
                }
            }
            // REMOVED and UPDATED are put together whenever either has rooms;
            // performChatDiffOperation reads both.
            if (!removed.isEmpty() || !updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<ChatRoom>> resultMap = new LinkedHashMap<>();
                resultMap.put(DiffResult.DIFF_TYPE.REMOVED, removed);
                resultMap.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                diffResult = new DiffResult<>(resultMap);
            }
            return diffResult;
        }


        /**
         * Validate if ChatRoom has valid ID attribute.
         * @param chatRoom ChatRoom object.
         * @throws IllegalStateException
         */
        private void validate(ChatRoom chatRoom) throws IllegalStateException {
            // Both a missing id and an empty id fail.
            if (TextUtils.isEmpty(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                throw new IllegalStateException("ChatRoom has no ID.");
            }
        }
    };
    
    /**
     * Rewrites one property of a stored member. For example, the path "members.u1.role" gives the
     * field "role" and the member key "members.u1". The member's JSON is read through
     * getNewMembers under that key, updated, and written back through addMember. That member must
     * already be stored as a JSON object string.
     */
    private static void updateMemberValue(String path, String value, ChatRoom chatRoom) {
        String fieldToUpdate = path.substring(path.lastIndexOf(".") + 1);
        String memberId = path.substring(0, path.lastIndexOf("."));
        String member = chatRoom.getNewMembers().get(memberId);
        JsonElement jsonElement = new JsonParser().parse(member);
        JsonObject memberJson = jsonElement.getAsJsonObject();
        memberJson.addProperty(fieldToUpdate, value);
        chatRoom.addMember(memberId, memberJson.toString());
    }

    /**
     * Replaces the room's flags with the elements of a JSON array string, each read as a string;
     * for example, ["a","b"] becomes the list [a, b]. With Gson, text that is not an array throws
     * IllegalStateException from getAsJsonArray.
     */
    private static void updateFlagsValue(String value, ChatRoom chatRoom) {
        JsonElement jsonFlags = new JsonParser().parse(value);
        JsonArray jsonFlagsArray = jsonFlags.getAsJsonArray();
        List<String> flags = new ArrayList<>();
        for (JsonElement element : jsonFlagsArray) {
            flags.add(element.getAsString());
        }
        chatRoom.setLastMessageFlags(flags);
    }
}
