/*
 * Turns a chat-room diff JSON object with optional "added", "updated" and "removed" arrays into a
 * DiffChatRoomOperation for Gson. Added entries are sorted by their path: a one-element path
 * yields a whole chat value, a members path yields one member, a last_message path yields the
 * message, and other deeper paths are flattened into string updates. Those flattened entries share
 * one list with the "updated" array, so updates that come from added entries are listed first.
 * Nested chat and message objects are decoded through the Gson context, while a local plain Gson
 * reads path lists and turns values back into strings.
 */
package io.summa.coligo.grid.mapper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.summa.coligo.grid.chatroom.ChatDiffOperationAddValue;
import io.summa.coligo.grid.chatroom.ChatDiffOperationAddValueHolder;
import io.summa.coligo.grid.chatroom.ChatLastMessage;
import io.summa.coligo.grid.chatroom.ChatMembersDiffOperation;
import io.summa.coligo.grid.chatroom.DiffChatRoomOperation;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDiffAddDeserializer implements JsonDeserializer<DiffChatRoomOperation> {

    public static final String TAG = ChatDiffAddDeserializer.class.getSimpleName();

    @Override
    public DiffChatRoomOperation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // All three lists start empty so callers get lists even when a section is absent. Added is
        // replaced whenever its section exists, updated only when it gathers entries, and removed
        // always.
        DiffChatRoomOperation diffChatRoomOperation = new DiffChatRoomOperation();
        diffChatRoomOperation.setAdded(new ArrayList<>());
        diffChatRoomOperation.setUpdated(new ArrayList<>());
        diffChatRoomOperation.setRemoved(new ArrayList<>());
        // A builder with no registered adapters, so path lists and re-serialised values bypass any
        // adapters the deserialization context holds.
        Gson gson = new GsonBuilder().create();

        // Extract values
        JsonObject jsonObject = json.getAsJsonObject();
        // Each section is copied into its own wrapper keyed by its own name. The removed wrapper
        // is later handed whole to the context to match the DeserializeRemove shape.
        JsonObject addedJsonObject = new JsonObject();
        JsonObject updatedJsonObject = new JsonObject();
        JsonObject removedJsonObject = new JsonObject();

        ////////////////////added
        JsonElement added = jsonObject.get("added");
        if (added != null) {
            // getAsJsonArray makes a non-array "added" value fail with an exception instead of
            // being skipped.
            addedJsonObject.add("added", added.getAsJsonArray());
        }

        ///////////////////updated
        JsonElement updated = jsonObject.get("updated");
        if (updated != null) {
            updatedJsonObject.add("updated", updated);
        }

        //////////////////removed
        JsonElement removed = jsonObject.get("removed");
        if (removed != null) {
            removedJsonObject.add("removed", removed);
        }

        ////Build fields
        /////////////////////////added
        List<DiffOperationData<String>> toBeAddedToUpdatedFields = new ArrayList<>();
        if (addedJsonObject.get("added") != null) {

            JsonArray array = addedJsonObject.getAsJsonArray("added");

            List<DiffOperationData<ChatDiffOperationAddValueHolder>> addedFields = new ArrayList<>();

            for (JsonElement jsonElement : array) {
                //prepare diffOperationData
                DiffOperationData<ChatDiffOperationAddValueHolder> diffOperationData = new DiffOperationData<>();
                ChatDiffOperationAddValueHolder chatDiffOperationAddValueHolder = new ChatDiffOperationAddValueHolder();
                // The holder is attached before any branch runs, so each branch only fills in its
                // own field of it.
                diffOperationData.setValue(chatDiffOperationAddValueHolder);

                JsonObject operationObject = jsonElement.getAsJsonObject();

                JsonArray pathArray = operationObject.getAsJsonArray("path");
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                // Path elements are read as strings. For example ["c1","members","u7"] becomes a
                // three-element list that the branches below inspect.
                List<String> pathList = gson.fromJson(pathArray.toString(), listType);
                diffOperationData.setPath(pathList);

                JsonElement addedValue = operationObject.get("value");
                // A one-element path means the value is a whole chat record. It is decoded through
                // the context, so any adapter registered there for ChatDiffOperationAddValue
                // applies.
                if (pathArray.size() == 1) {
                    ChatDiffOperationAddValue chatDiffOperationAddValue = context.deserialize(addedValue, ChatDiffOperationAddValue.class);

                    JsonObject addedValueJsonObject = addedValue.getAsJsonObject();

                    JsonElement jsonMembersElement = addedValueJsonObject.get("members");
                    if (jsonMembersElement != null) {
                        JsonObject jsonMembersObject = jsonMembersElement.getAsJsonObject();

                        Map<String, String> members = new HashMap<>();
                        // Members are rebuilt by hand, with each value kept as raw JSON text:
                        // {"u7":{"role":"admin"}} yields key u7 mapped to the string
                        // {"role":"admin"}. This replaces whatever the context decoded for
                        // members.
                        for (Map.Entry<String, JsonElement> entry : jsonMembersObject.entrySet()) {
                            members.put(entry.getKey(), entry.getValue().toString());
                        }
                        chatDiffOperationAddValue.setMembers(members);
                    } else {
                        // A chat without members is logged as a non-fatal error and still added,
                        // with its members left as the context decoded them.
                        LogNonFatalsHelper.log(ChatDiffAddDeserializer.class, "deserialize",
                                new IllegalStateException("no members found at root of chat - JSON:\n" + operationObject.toString()));
                    }

                    diffOperationData.getValue().setChatDiffOperationAddValue(chatDiffOperationAddValue);
                } else if (pathArray.size() > 1) {
                    // An element equal to members at any position selects this branch before
                    // last_message is checked.
                    if (pathList.contains("members")) {
                        ChatMembersDiffOperation chatMembersFieldValue = new ChatMembersDiffOperation();

                        JsonObject valueJsonObject = addedValue.getAsJsonObject();

                        Map<String, String> members = new HashMap<>();
                        if (valueJsonObject.has("user_id")) {
                            // One added member becomes a one-entry map from its user_id to the
                            // whole value as JSON text. Without user_id the error is logged and
                            // the holder stays empty.
                            members.put(valueJsonObject.get("user_id").getAsString(), addedValue.toString());
                            chatMembersFieldValue.setMembers(members);
                            diffOperationData.getValue().setChatMembersDiffOperation(chatMembersFieldValue);
                        } else {
                            LogNonFatalsHelper.log(ChatDiffAddDeserializer.class, "deserialize",
                                    new IllegalStateException("added error path size > 1 - no user id found in chat diff payload - JSON:\n" + operationObject.toString()));
                        }

                    } else if (pathList.contains("last_message")) {
                        // Exactly two path elements means the full last message object, which is
                        // decoded through the context.
                        if (pathArray.size() == 2) {
                            ChatLastMessage chatLastMessage = context.deserialize(addedValue, ChatLastMessage.class);
                            diffOperationData.getValue().setChatDiffOperationLastMessageValue(chatLastMessage);
                        } else {
                            // Deeper last_message paths are not kept as added data. Only a text
                            // key of an object value becomes an update, with the key appended to
                            // the path: path [c1,last_message,data] with value {"text":"hi","x":1}
                            // gives update [c1,last_message,data,text] = hi. Other keys and
                            // non-object values are dropped.
                            if (addedValue.isJsonObject()) {
                                JsonObject valueObject = addedValue.getAsJsonObject();
                                for (String cavKey : valueObject.keySet()) {
                                    if (cavKey.equals("text")) {
                                        DiffOperationData<String> diffOperationDataStrings = new DiffOperationData<>();

                                        List<String> textPath = new ArrayList<>(pathList);
                                        textPath.add(cavKey);

                                        diffOperationDataStrings.setPath(textPath);
                                        diffOperationDataStrings.setValue(valueObject.get(cavKey).getAsString());
                                        if (diffOperationDataStrings.getValue() != null
                                                && diffOperationDataStrings.getPath() != null
                                                && !diffOperationDataStrings.getPath().isEmpty()) {
                                            toBeAddedToUpdatedFields.add(diffOperationDataStrings);
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Any other deeper path becomes a string update. Primitives go through
                        // getAsString (true becomes "true") and objects and arrays become Gson
                        // JSON text. A JSON null leaves the value unset, so the check below drops
                        // it.
                        DiffOperationData<String> diffOperationDataStrings = new DiffOperationData<>();

                        diffOperationDataStrings.setPath(pathList);

                        if (addedValue.isJsonPrimitive()) {
                            diffOperationDataStrings.setValue(addedValue.getAsString());
                        } else if (!addedValue.isJsonNull()) {
                            diffOperationDataStrings.setValue(gson.toJson(addedValue));
                        }

                        if (diffOperationDataStrings.getValue() != null
                                && diffOperationDataStrings.getPath() != null
                                && !diffOperationDataStrings.getPath().isEmpty()) {
                            toBeAddedToUpdatedFields.add(diffOperationDataStrings);
                        }
                    }
                }

                // Because the holder is set up front, entries pass whenever their path is
                // non-empty. This includes entries whose data was routed to the update list.
                if (diffOperationData.getValue() != null
                        && diffOperationData.getPath() != null
                        && !diffOperationData.getPath().isEmpty()) {
                    addedFields.add(diffOperationData);
                }
            }

            // Replaces the starting empty list even when every element was filtered out.
            diffChatRoomOperation.setAdded(addedFields);
        }

        ///////////////////////updated
        if (updatedJsonObject.get("updated") != null) {
            JsonArray array = updatedJsonObject.getAsJsonArray("updated");

            for (JsonElement jsonElement : array) {
                //prepare diffOperationData
                DiffOperationData<String> diffOperationData = new DiffOperationData<>();

                JsonObject fieldObject = jsonElement.getAsJsonObject();
                JsonArray pathArray = fieldObject.getAsJsonArray("path");
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> pathList = gson.fromJson(pathArray.toString(), listType);
                diffOperationData.setPath(pathList);

                JsonElement jsonElementValue = fieldObject.get("value");
                // A missing value is only logged. Its value stays null and the check below drops
                // the entry, as it does for a JSON null, which matches none of the type tests.
                if (jsonElementValue == null) {
                    Log.e(TAG, "deserialize value: is null");
                } else if (jsonElementValue.isJsonPrimitive()) {
                    diffOperationData.setValue(jsonElementValue.getAsString());
                } else if (jsonElementValue.isJsonObject()) {
                    diffOperationData.setValue(gson.toJson(jsonElementValue.getAsJsonObject()));
                } else if (jsonElementValue.isJsonArray()) {
                    diffOperationData.setValue(gson.toJson(jsonElementValue.getAsJsonArray()));
                }

                if (diffOperationData.getValue() != null
                        && diffOperationData.getPath() != null
                        && !diffOperationData.getPath().isEmpty()) {
                    toBeAddedToUpdatedFields.add(diffOperationData);
                }
            }
        }

        // With no collected updates, the empty list set at the start is kept.
        if (toBeAddedToUpdatedFields.size() > 0) {
            diffChatRoomOperation.setUpdated(toBeAddedToUpdatedFields);
        }

        //////////////////////removed
        DeserializeRemove deserializeRemove = context.deserialize(removedJsonObject, DeserializeRemove.class);

        diffChatRoomOperation.setRemoved(deserializeRemove.removed);

        return diffChatRoomOperation;
    }

    /**
     * A shape that lets the context decode the removed array. Each inner list is one path.
     */
    public static class DeserializeRemove {
        public List<List<String>> removed;
    }
}
