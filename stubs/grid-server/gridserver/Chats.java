package gridserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static gridserver.GridState.arr;
import static gridserver.GridState.obj;
import static gridserver.GridState.text;

/**
 * Chats: the Manage topic (the list of a user's chats and its diffs) and the Room topic (one open
 * chat: history, messages, seen marks and file links), with the files uploaded over HTTP.
 */
final class Chats {

    static final long MAX_FILE_SIZE = 50L * 1024 * 1024;
    private static final Set<String> MESSAGE_TYPES = new HashSet<>(Arrays.asList("text", "image", "video", "audio", "file", "location"));
    private static final Set<String> MEDIA_TYPES = new HashSet<>(Arrays.asList("image", "video", "audio", "file"));

    static final class Member {
        final String userId;
        String role;
        String status = "present";
        String presentFrom;
        String lastRead;

        Member(String userId, String role, String presentFrom) {
            this.userId = userId;
            this.role = role;
            this.presentFrom = presentFrom;
        }

        boolean present() {
            return "present".equals(status);
        }

        ObjectNode toJson() {
            return obj("user_id", userId, "role", role, "status", status);
        }
    }

    static final class Meeting {
        final String id;
        final String type;
        final ObjectNode meta;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> favourites = new HashSet<>();
        final List<ObjectNode> messages = new ArrayList<>();

        Meeting(String id, String type, ObjectNode meta) {
            this.id = id;
            this.type = type;
            this.meta = meta;
        }
    }

    static final class StoredFile {
        final String id;
        final String owner;
        String meetingId;
        String name;
        String mime;
        byte[] data;
        boolean added;

        StoredFile(String id, String owner, String meetingId) {
            this.id = id;
            this.owner = owner;
            this.meetingId = meetingId;
        }
    }

    private final GridServer server;
    final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, String> uploadTokens = new HashMap<>();
    private final Map<String, String> downloadTokens = new HashMap<>();

    Chats(GridServer server) {
        this.server = server;
        for (JsonNode node : server.state.data.path("meetings")) {
            String id = node.get("meeting_id").asText();
            Meeting meeting = new Meeting(id, node.get("type").asText(),
                    node.has("meta") ? (ObjectNode) node.get("meta").deepCopy() : GridState.JSON.createObjectNode());
            String firstTime = node.path("messages").path(0).path("created_at").asText(GridState.now());
            for (String userId : GridState.fieldNames(node.get("members"))) {
                meeting.members.put(userId, new Member(userId, node.get("members").get(userId).asText(), firstTime));
            }
            int index = 0;
            for (JsonNode message : node.path("messages")) {
                String messageId = UUID.nameUUIDFromBytes((id + "/" + index++).getBytes(StandardCharsets.UTF_8)).toString();
                String from = message.get("from").asText();
                meeting.messages.add(obj("id", messageId, "to", "*", "from", from, "status", "sent",
                        "created_at", message.get("created_at").asText(), "flags", arr(),
                        "content", obj("type", "message", "data", obj("local_id", UUID.nameUUIDFromBytes(("local/" + messageId).getBytes(StandardCharsets.UTF_8)).toString(),
                                "message_type", "text", "message_data", obj("text", message.get("text").asText())))));
                // Everyone has read up to the last message they wrote themselves.
                if (meeting.members.containsKey(from)) {
                    meeting.members.get(from).lastRead = messageId;
                }
            }
            meetings.put(id, meeting);
        }
    }

    // ---------------------------------------------------------------- views

    private int indexOf(Meeting meeting, String messageId) {
        if (messageId == null) {
            return -1;
        }
        for (int i = 0; i < meeting.messages.size(); i++) {
            if (messageId.equals(meeting.messages.get(i).get("id").asText())) {
                return i;
            }
        }
        return -1;
    }

    private int unread(Meeting meeting, Member member) {
        int count = 0;
        for (int i = indexOf(meeting, member.lastRead) + 1; i < meeting.messages.size(); i++) {
            ObjectNode message = meeting.messages.get(i);
            if (!member.userId.equals(message.get("from").asText()) && !flagged(message, "deleted")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Seen once every other present member has read up to it.
     */
    private String status(Meeting meeting, int index) {
        String from = meeting.messages.get(index).get("from").asText();
        for (Member member : meeting.members.values()) {
            if (member.present() && !member.userId.equals(from) && indexOf(meeting, member.lastRead) < index) {
                return "sent";
            }
        }
        return "seen";
    }

    private ObjectNode messageView(Meeting meeting, int index) {
        ObjectNode message = meeting.messages.get(index).deepCopy();
        message.put("status", status(meeting, index));
        return message;
    }

    private static boolean flagged(ObjectNode message, String flag) {
        for (JsonNode node : message.path("flags")) {
            if (flag.equals(node.asText())) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode lastMessage(Meeting meeting) {
        if (meeting.messages.isEmpty()) {
            return null;
        }
        ObjectNode message = meeting.messages.get(meeting.messages.size() - 1);
        return obj("message_id", message.get("id").asText(), "from", message.get("from").asText(),
                "created_at", message.get("created_at").asText(), "flags", message.get("flags").deepCopy(),
                "content", message.get("content").deepCopy());
    }

    /**
     * The chat as one member sees it; absent values are left out rather than sent as null.
     */
    private ObjectNode view(Meeting meeting, String userId) {
        Member me = meeting.members.get(userId);
        ObjectNode members = GridState.JSON.createObjectNode();
        for (Member member : meeting.members.values()) {
            members.set(member.userId, member.toJson());
        }
        ObjectNode view = obj("type", meeting.type, "role", me.role, "meta", meeting.meta.deepCopy(),
                "present_from", me.presentFrom, "unread_messages", unread(meeting, me),
                "favorite", meeting.favourites.contains(userId), "members", members);
        if (me.lastRead != null) {
            view.put("last_read_message_id", me.lastRead);
        }
        ObjectNode last = lastMessage(meeting);
        if (last != null) {
            view.set("last_message", last);
        }
        return view;
    }

    private ObjectNode meetingList(GridState.User user) {
        ObjectNode list = GridState.JSON.createObjectNode();
        for (Meeting meeting : meetings.values()) {
            Member member = meeting.members.get(user.id);
            if (member != null && member.present()) {
                list.set(meeting.id, view(meeting, user.id));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- pushes to clients

    private void diffTo(String userId, ObjectNode diff) {
        GridState.User user = server.state.users.get(userId);
        if (user != null) {
            server.sendToUser(user, GridServer.MANAGE, "meeting_diff", diff);
        }
    }

    private void diffToMembers(Meeting meeting, String except, ObjectNode diff) {
        for (Member member : meeting.members.values()) {
            if (member.present() && !member.userId.equals(except)) {
                diffTo(member.userId, diff);
            }
        }
    }

    private void chatAdded(Meeting meeting, String userId) {
        ObjectNode value = view(meeting, userId);
        ObjectNode last = lastMessage(meeting);
        if (last != null) {
            value.set("flags", last.get("flags").deepCopy());
        }
        diffTo(userId, obj("added", arr(obj("path", arr(meeting.id), "value", value))));
    }

    private static ObjectNode updated(Object... pathAndValue) {
        ArrayNode entries = GridState.JSON.createArrayNode();
        for (int i = 0; i + 1 < pathAndValue.length; i += 2) {
            entries.add(obj("path", pathAndValue[i], "value", pathAndValue[i + 1]));
        }
        return obj("updated", entries);
    }

    private void toRoom(Meeting meeting, String event, JsonNode payload) {
        for (GridServer.Session session : server.sessions()) {
            if (meeting.id.equals(session.roomId)) {
                server.send(session, GridServer.ROOM, event, payload.deepCopy());
            }
        }
    }

    // ---------------------------------------------------------------- Manage

    JsonNode joinManage(GridServer.Session session) {
        server.send(session, GridServer.MANAGE, "meeting_list", meetingList(session.user));
        return obj("user_id", session.user.id);
    }

    private Meeting meeting(String id) {
        Meeting meeting = id == null ? null : meetings.get(id);
        if (meeting == null) {
            throw new GridServer.Refusal("404", "No such chat");
        }
        return meeting;
    }

    private Member member(Meeting meeting, String userId) {
        Member member = meeting.members.get(userId);
        if (member == null || !member.present()) {
            throw new GridServer.Refusal("403", "Not a member of this chat");
        }
        return member;
    }

    private void requireAdmin(Meeting meeting, Member member) {
        if (!"public".equals(meeting.type) && !"admin".equals(member.role)) {
            throw new GridServer.Refusal("403", "Only an admin of the chat may do this");
        }
    }

    private List<String> userIds(JsonNode payload) {
        List<String> ids = new ArrayList<>();
        if (payload.has("user_ids")) {
            for (JsonNode id : payload.get("user_ids")) {
                ids.add(id.asText());
            }
        } else if (text(payload, "user_id") != null) {
            ids.add(text(payload, "user_id"));
        }
        if (ids.isEmpty()) {
            throw new GridServer.Refusal("400", "No user given");
        }
        for (String id : ids) {
            if (!server.state.users.containsKey(id)) {
                throw new GridServer.Refusal("404", "Unknown user " + id);
            }
        }
        return ids;
    }

    JsonNode managePush(GridServer.Session session, String event, JsonNode payload) {
        GridState.User user = session.user;
        switch (event) {
            case "fetch_all":
                server.send(session, GridServer.MANAGE, "meeting_list", meetingList(user));
                return obj();
            case "create_meeting":
                return create(user, payload);
            case "update_meeting":
                return update(user, payload);
            case "delete_meeting":
                return delete(user, payload);
            case "add_member":
            case "add_members":
                return addMembers(user, payload);
            case "remove_member":
            case "remove_members":
                return removeMembers(user, payload);
            case "set_role":
                return setRole(user, payload);
            default:
                throw new GridServer.Refusal("unknown_event", "Unknown event " + event);
        }
    }

    private JsonNode create(GridState.User user, JsonNode payload) {
        String type = text(payload, "type");
        if (!"direct".equals(type) && !"private".equals(type) && !"public".equals(type)) {
            throw new GridServer.Refusal("400", "Unknown chat type " + type);
        }
        List<String> others = new ArrayList<>();
        for (JsonNode id : payload.path("members")) {
            String userId = id.isNull() ? null : id.asText();
            if (userId == null || userId.isEmpty() || userId.equals(user.id) || others.contains(userId)) {
                continue;
            }
            if (!server.state.users.containsKey(userId)) {
                throw new GridServer.Refusal("404", "Unknown user " + userId);
            }
            others.add(userId);
        }
        if ("direct".equals(type)) {
            if (others.size() != 1) {
                throw new GridServer.Refusal("400", "A direct chat is between two people");
            }
            for (Meeting meeting : meetings.values()) {
                if ("direct".equals(meeting.type) && meeting.members.containsKey(user.id) && meeting.members.containsKey(others.get(0))) {
                    Member me = meeting.members.get(user.id);
                    if (!me.present()) {
                        me.status = "present";
                        chatAdded(meeting, user.id);
                        diffToMembers(meeting, user.id, updated(arr(meeting.id, "members", user.id, "status"), "present"));
                    }
                    return obj("meeting_id", meeting.id);
                }
            }
        }
        ObjectNode meta = GridState.JSON.createObjectNode();
        JsonNode requested = payload.path("meta");
        for (String key : GridState.fieldNames(requested)) {
            if (requested.get(key).isValueNode()) {
                meta.put(key, requested.get(key).asText());
            }
        }
        Meeting meeting = new Meeting(GridState.uuid(), type, meta);
        String now = GridState.now();
        meeting.members.put(user.id, new Member(user.id, "admin", now));
        for (String userId : others) {
            meeting.members.put(userId, new Member(userId, "member", now));
        }
        meetings.put(meeting.id, meeting);
        for (String userId : meeting.members.keySet()) {
            chatAdded(meeting, userId);
        }
        return obj("meeting_id", meeting.id);
    }

    private JsonNode update(GridState.User user, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        member(meeting, user.id);
        JsonNode meta = payload.get("meta");
        JsonNode favourite = payload.get("favorite");
        if ((meta == null || !meta.isObject() || meta.size() == 0) && favourite == null) {
            throw new GridServer.Refusal("400", "Nothing to update");
        }
        if (meta != null && meta.isObject()) {
            for (String key : GridState.fieldNames(meta)) {
                String value = meta.get(key).asText().trim();
                meeting.meta.put(key, value);
                diffToMembers(meeting, null, updated(arr(meeting.id, "meta", key), value));
            }
        }
        if (favourite != null) {
            if (favourite.asBoolean()) {
                meeting.favourites.add(user.id);
            } else {
                meeting.favourites.remove(user.id);
            }
            diffTo(user.id, updated(arr(meeting.id, "favorite"), String.valueOf(favourite.asBoolean())));
        }
        return obj();
    }

    private JsonNode delete(GridState.User user, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        Member me = member(meeting, user.id);
        if ("direct".equals(meeting.type)) {
            me.status = "left";
            diffTo(user.id, obj("removed", arr((Object) arr(meeting.id))));
            return obj();
        }
        requireAdmin(meeting, me);
        diffToMembers(meeting, null, obj("removed", arr((Object) arr(meeting.id))));
        meetings.remove(meeting.id);
        return obj();
    }

    private JsonNode addMembers(GridState.User user, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        requireAdmin(meeting, member(meeting, user.id));
        if ("direct".equals(meeting.type)) {
            throw new GridServer.Refusal("403", "A direct chat is between two people");
        }
        for (String userId : userIds(payload)) {
            Member member = meeting.members.get(userId);
            if (member != null && member.present()) {
                continue;
            }
            if (member == null) {
                member = new Member(userId, "member", GridState.now());
                meeting.members.put(userId, member);
            } else {
                member.status = "present";
                member.presentFrom = GridState.now();
            }
            chatAdded(meeting, userId);
            diffToMembers(meeting, userId, obj("added", arr(obj("path", arr(meeting.id, "members", userId), "value", member.toJson()))));
        }
        return obj();
    }

    private JsonNode removeMembers(GridState.User user, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        Member me = member(meeting, user.id);
        List<String> ids = userIds(payload);
        if (!(ids.size() == 1 && ids.get(0).equals(user.id))) {
            requireAdmin(meeting, me);
        }
        for (String userId : ids) {
            Member member = meeting.members.get(userId);
            if (member == null || !member.present()) {
                continue;
            }
            member.status = "left";
            diffTo(userId, obj("removed", arr((Object) arr(meeting.id))));
            diffToMembers(meeting, null, updated(arr(meeting.id, "members", userId, "status"), "left"));
        }
        boolean anyone = false;
        for (Member member : meeting.members.values()) {
            anyone |= member.present();
        }
        if (!anyone) {
            meetings.remove(meeting.id);
        }
        return obj();
    }

    private JsonNode setRole(GridState.User user, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        requireAdmin(meeting, member(meeting, user.id));
        String role = text(payload, "role");
        if (!"admin".equals(role) && !"member".equals(role)) {
            throw new GridServer.Refusal("400", "Role is admin or member");
        }
        Member target = member(meeting, text(payload, "user_id"));
        target.role = role;
        diffToMembers(meeting, null, updated(arr(meeting.id, "members", target.userId, "role"), role));
        diffTo(target.userId, updated(arr(meeting.id, "role"), role));
        return obj();
    }

    // ---------------------------------------------------------------- Room

    JsonNode joinRoom(GridServer.Session session, JsonNode payload) {
        Meeting meeting = meeting(text(payload, "meeting_id"));
        member(meeting, session.user.id);
        session.roomId = meeting.id;
        session.roomStarted = false;
        return obj("member_id", session.user.id, "meeting_id", meeting.id);
    }

    JsonNode roomPush(GridServer.Session session, String event, JsonNode payload) {
        if (session.roomId == null) {
            throw new GridServer.Refusal("404", "No chat is open");
        }
        Meeting meeting = meeting(session.roomId);
        Member me = member(meeting, session.user.id);
        switch (event) {
            case "chat:start":
                session.roomStarted = true;
                return obj();
            case "chat:stop":
                session.roomStarted = false;
                return obj();
            case "file:start":
                return obj();
            case "chat:history":
                return history(meeting, payload);
            case "chat:send":
                return sendMessage(meeting, me, payload);
            case "chat:edit":
            case "chat:delete":
                return changeMessage(meeting, me, event, payload);
            case "chat:set_seen":
                return setSeen(meeting, me, payload);
            case "file:get_upload_link":
                return uploadLink(session.user, meeting.id);
            case "file:add": {
                StoredFile file = files.get(text(payload, "id"));
                if (file == null || !file.owner.equals(me.userId) || file.data == null) {
                    throw new GridServer.Refusal("11300", "The file was not uploaded");
                }
                file.added = true;
                file.meetingId = meeting.id;
                return obj();
            }
            case "file:get_download_link":
                return downloadLink(session.user, text(payload, "id"));
            default:
                throw new GridServer.Refusal("unknown_event", "Unknown event " + event);
        }
    }

    /**
     * reverse true: the messages after from_message, oldest first; false: the ones before it (or
     * the latest), newest first.
     */
    private JsonNode history(Meeting meeting, JsonNode payload) {
        int limit = payload.path("limit").asInt(20);
        if (limit <= 0) {
            limit = 20;
        }
        String from = text(payload, "from_message");
        int index = indexOf(meeting, from);
        if (from != null && index < 0) {
            throw new GridServer.Refusal("404", "Unknown message " + from);
        }
        ArrayNode result = GridState.JSON.createArrayNode();
        if (payload.path("reverse").asBoolean(false)) {
            for (int i = index + 1; i < meeting.messages.size() && result.size() < limit; i++) {
                result.add(messageView(meeting, i));
            }
        } else {
            for (int i = from == null ? meeting.messages.size() - 1 : index - 1; i >= 0 && result.size() < limit; i--) {
                result.add(messageView(meeting, i));
            }
        }
        return obj("result", result);
    }

    private JsonNode sendMessage(Meeting meeting, Member me, JsonNode payload) {
        JsonNode content = payload.get("content");
        JsonNode data = content == null ? null : content.get("data");
        if (data == null || !"message".equals(text(content, "type")) || text(data, "local_id") == null) {
            throw new GridServer.Refusal("400", "A message needs content of type message with a local_id");
        }
        String type = text(data, "message_type");
        JsonNode messageData = data.get("message_data");
        if (!MESSAGE_TYPES.contains(type) || messageData == null || !messageData.isObject()) {
            throw new GridServer.Refusal("400", "Unknown message type " + type);
        }
        if (MEDIA_TYPES.contains(type)) {
            StoredFile file = files.get(text(messageData, "file_service_id"));
            if (file == null || file.data == null || !file.owner.equals(me.userId) || !messageData.has("size") || !messageData.has("type")) {
                throw new GridServer.Refusal("11300", "The message names no uploaded file");
            }
            file.meetingId = meeting.id;
        } else if ("location".equals(type) && (!messageData.has("latitude") || !messageData.has("longitude"))) {
            throw new GridServer.Refusal("400", "A location needs latitude and longitude");
        }
        String id = GridState.uuid();
        String to = text(payload, "to");
        ObjectNode message = obj("id", id, "to", to != null ? to : "*", "from", me.userId, "status", "sent",
                "created_at", GridState.now(), "flags", arr(), "content", content.deepCopy());
        meeting.messages.add(message);
        me.lastRead = id;
        if ("direct".equals(meeting.type)) {
            for (Member member : meeting.members.values()) {
                if (!member.present()) {
                    member.status = "present";
                    chatAdded(meeting, member.userId);
                    diffToMembers(meeting, member.userId, updated(arr(meeting.id, "members", member.userId, "status"), "present"));
                }
            }
        }
        toRoom(meeting, "chat:message", messageView(meeting, meeting.messages.size() - 1));
        ObjectNode last = lastMessage(meeting);
        for (Member member : meeting.members.values()) {
            if (!member.present()) {
                continue;
            }
            ObjectNode diff = updated(arr(meeting.id, "last_message", "message_id"), id,
                    arr(meeting.id, "unread_messages"), String.valueOf(unread(meeting, member)));
            if (member == me) {
                ((ArrayNode) diff.get("updated")).add(obj("path", arr(meeting.id, "last_read_message_id"), "value", id));
            }
            diff.set("added", arr(obj("path", arr(meeting.id, "last_message"), "value", last)));
            diffTo(member.userId, diff);
        }
        return obj("id", id, "local_id", text(data, "local_id"));
    }

    private JsonNode changeMessage(Meeting meeting, Member me, String event, JsonNode payload) {
        int index = indexOf(meeting, text(payload, "message_id"));
        if (index < 0) {
            throw new GridServer.Refusal("404", "No such message");
        }
        ObjectNode message = meeting.messages.get(index);
        if (!me.userId.equals(message.get("from").asText())) {
            throw new GridServer.Refusal("403", "Only the sender may change a message");
        }
        if (flagged(message, "deleted")) {
            throw new GridServer.Refusal("400", "The message was deleted");
        }
        ObjectNode data = (ObjectNode) message.get("content").get("data");
        String flag;
        if ("chat:edit".equals(event)) {
            String text = text(payload, "text");
            if (text == null || !"text".equals(text(data, "message_type"))) {
                throw new GridServer.Refusal("400", "Only text messages can be edited");
            }
            data.with("message_data").put("text", text);
            flag = "edited";
        } else {
            data.set("message_data", GridState.JSON.createObjectNode());
            flag = "deleted";
        }
        if (!flagged(message, flag)) {
            ((ArrayNode) message.get("flags")).add(flag);
        }
        toRoom(meeting, "chat:message", messageView(meeting, index));
        if (index == meeting.messages.size() - 1) {
            String text = text(data.path("message_data"), "text");
            diffToMembers(meeting, null, updated(arr(meeting.id, "last_message", "content", "data", "message_data", "text"), text != null ? text : "",
                    arr(meeting.id, "last_message", "flags"), message.get("flags").deepCopy()));
        }
        return obj();
    }

    private JsonNode setSeen(Meeting meeting, Member me, JsonNode payload) {
        int index = indexOf(meeting, text(payload, "message_id"));
        if (index < 0) {
            throw new GridServer.Refusal("404", "No such message");
        }
        if (index <= indexOf(meeting, me.lastRead)) {
            return obj();
        }
        String[] before = new String[index + 1];
        for (int i = 0; i <= index; i++) {
            before[i] = status(meeting, i);
        }
        me.lastRead = meeting.messages.get(index).get("id").asText();
        for (int i = 0; i <= index; i++) {
            if (!"seen".equals(before[i]) && "seen".equals(status(meeting, i))) {
                toRoom(meeting, "chat:message_status", obj("status", "seen", "id", meeting.messages.get(i).get("id").asText()));
            }
        }
        diffTo(me.userId, updated(arr(meeting.id, "last_read_message_id"), me.lastRead,
                arr(meeting.id, "unread_messages"), String.valueOf(unread(meeting, me))));
        return obj();
    }

    // ---------------------------------------------------------------- files

    private ObjectNode link(String fileId, String path, String token) {
        return obj("id", fileId, "link", obj("protocol", "http://", "address", GridServer.HOST,
                "port", ":" + server.httpPort(), "path", path, "token", token));
    }

    private JsonNode uploadLink(GridState.User user, String meetingId) {
        StoredFile file = new StoredFile(GridState.uuid(), user.id, meetingId);
        files.put(file.id, file);
        String token = GridState.uuid();
        uploadTokens.put(token, file.id);
        return link(file.id, "/files/upload/", token);
    }

    private JsonNode downloadLink(GridState.User user, String fileId) {
        StoredFile file = fileId == null ? null : files.get(fileId);
        if (file == null || file.data == null) {
            throw new GridServer.Refusal("404", "No such file");
        }
        Meeting meeting = file.meetingId == null ? null : meetings.get(file.meetingId);
        Member member = meeting == null ? null : meeting.members.get(user.id);
        if (!file.owner.equals(user.id) && member == null) {
            throw new GridServer.Refusal("403", "This file is not shared with you");
        }
        String token = GridState.uuid();
        downloadTokens.put(token, file.id);
        return link(file.id, "/files/download/", token);
    }

    JsonNode drivePush(GridServer.Session session, String event, JsonNode payload) {
        switch (event) {
            case "get_upload_link":
                return uploadLink(session.user, null);
            case "get_download_link":
                return downloadLink(session.user, text(payload, "id"));
            case "delete_file": {
                StoredFile file = files.get(text(payload, "id"));
                if (file == null || !file.owner.equals(session.user.id)) {
                    throw new GridServer.Refusal("404", "No such file");
                }
                files.remove(file.id);
                return obj();
            }
            default:
                throw new GridServer.Refusal("unknown_event", "Unknown event " + event);
        }
    }

    boolean storeUpload(String token, String filename, String mime, byte[] data) {
        String fileId = uploadTokens.get(token);
        StoredFile file = fileId == null ? null : files.get(fileId);
        if (file == null || data.length == 0 || data.length > MAX_FILE_SIZE) {
            return false;
        }
        uploadTokens.remove(token);
        file.name = filename;
        file.mime = mime;
        file.data = data;
        return true;
    }

    StoredFile download(String token) {
        String fileId = downloadTokens.get(token);
        StoredFile file = fileId == null ? null : files.get(fileId);
        return file == null || file.data == null ? null : file;
    }
}
