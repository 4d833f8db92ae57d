package io.summa.coligo.grid.chatroom;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * One chat member, read from the member JSON a chat keeps, e.g.
 * {"user_id":"u1","role":"admin","status":"present"}. Members are equal when their ids are.
 */
public class ChatMember {

    private static final String TAG = ChatMember.class.getSimpleName();

    private static final String USER_ID = "user_id";
    private static final String ROLE = "role";
    private static final String STATUS = "status";

    private String id;
    private String role;
    /**
     * "present" or "left"; empty when the JSON has none.
     */
    private String status = "";

    public ChatMember() {
    }

    /**
     * @param json The member object as JSON text. Text that is not a JSON object leaves the
     *             member empty.
     */
    public ChatMember(String json) {
        try {
            JsonElement element = new JsonParser().parse(json);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                id = getString(object, USER_ID);
                role = getString(object, ROLE);
                String memberStatus = getString(object, STATUS);
                if (memberStatus != null) {
                    status = memberStatus;
                }
            }
        } catch (JsonParseException | NullPointerException e) {
            Log.e(TAG, "Member JSON could not be read: " + json, e);
        }
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        String otherId = ((ChatMember) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
