package gridserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static gridserver.GridState.arr;
import static gridserver.GridState.obj;
import static gridserver.GridState.text;

/**
 * The roster (colleagues) or the phonebook (contacts): items, groups and memberships, sent whole
 * on join and fetch_all, and then as group/item/member diffs whose versions count up per session.
 * Each user has a favourite group and may have private groups that only the owner sees; the
 * roster's online group holds whoever is online.
 */
final class Book {

    static final class Group {
        final ObjectNode fields;
        final String owner;
        final Set<String> members = new LinkedHashSet<>();

        Group(ObjectNode fields, String owner) {
            this.fields = fields;
            this.owner = owner;
        }

        String id() {
            return fields.get("group_id").asText();
        }

        String type() {
            return text(fields, "type");
        }
    }

    private final GridServer server;
    private final boolean isRoster;
    private final String topic;
    private final String fullEvent;
    private final String itemsKey;
    private final String itemId;
    private final String itemDiff;
    private final String idsKey;
    final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, ObjectNode> contacts = new LinkedHashMap<>();
    private final Map<String, String> contactOwners = new LinkedHashMap<>();

    private Book(GridServer server, boolean isRoster) {
        this.server = server;
        this.isRoster = isRoster;
        topic = isRoster ? GridServer.ROSTER : GridServer.PHONEBOOK;
        fullEvent = isRoster ? "roster_full" : "phonebook_full";
        itemsKey = isRoster ? "users" : "contacts";
        itemId = isRoster ? "user_id" : "contact_id";
        itemDiff = isRoster ? "user_diff" : "contact_diff";
        idsKey = isRoster ? "user_ids" : "contact_ids";
    }

    static Book roster(GridServer server) {
        Book book = new Book(server, true);
        JsonNode data = server.state.data;
        for (JsonNode group : data.path("roster_groups")) {
            book.addGroup((ObjectNode) group.deepCopy(), null);
        }
        book.addMembers(data.path("roster_members"));
        book.addFavourites("favorites", "favorite_group_id");
        return book;
    }

    static Book phonebook(GridServer server) {
        Book book = new Book(server, false);
        JsonNode data = server.state.data.path("phonebook");
        for (JsonNode group : data.path("groups")) {
            book.addGroup((ObjectNode) group.deepCopy(), null);
        }
        for (JsonNode contact : data.path("contacts")) {
            book.contacts.put(contact.get("contact_id").asText(), (ObjectNode) contact.deepCopy());
        }
        book.addMembers(data.path("members"));
        book.addFavourites("phonebook_favorites", "phonebook_favorite_group_id");
        return book;
    }

    private Group addGroup(ObjectNode fields, String owner) {
        if (owner != null) {
            fields.put(isRoster ? "owner_id" : "user_id", owner);
        }
        Group group = new Group(fields, owner);
        groups.put(group.id(), group);
        return group;
    }

    private void addMembers(JsonNode members) {
        for (String groupId : GridState.fieldNames(members)) {
            for (JsonNode id : members.get(groupId)) {
                groups.get(groupId).members.add(id.asText());
            }
        }
    }

    private void addFavourites(String listKey, String groupKey) {
        for (JsonNode user : server.state.data.path("users")) {
            String userId = user.get("user_id").asText();
            String groupId = text(user, groupKey);
            if (groupId == null) {
                groupId = UUID.nameUUIDFromBytes((topic + "/favorite/" + userId).getBytes(StandardCharsets.UTF_8)).toString();
            }
            // The client keeps its placeholder row in the first group, so the favourites come first.
            Group favourite = addGroup(obj("group_id", groupId, "name", "Favorites", "type", "favorite", "order", "0"), userId);
            for (JsonNode id : user.path(listKey)) {
                favourite.members.add(id.asText());
            }
        }
    }

    // ---------------------------------------------------------------- views

    private boolean sees(GridState.User viewer, Group group) {
        return group.owner == null || group.owner.equals(viewer.id);
    }

    private boolean sees(GridState.User viewer, String item) {
        String owner = contactOwners.get(item);
        return owner == null || owner.equals(viewer.id);
    }

    ObjectNode rosterUser(GridState.User user) {
        String status = user.activeStatus();
        return obj("user_id", user.id,
                "displayname", user.displayName(),
                "extension", user.setting("extension"),
                "job_title", user.setting("job_title"),
                "avatar", user.setting("avatar"),
                "presence_code", user.presence,
                "presence_message", status == null ? "" : status,
                "identity", user.setting("softphone_endpoint"));
    }

    private Set<String> members(Group group) {
        if (isRoster && "online".equals(group.type())) {
            Set<String> online = new LinkedHashSet<>();
            for (GridState.User user : server.state.users.values()) {
                if ("online".equals(user.presence)) {
                    online.add(user.id);
                }
            }
            return online;
        }
        return group.members;
    }

    private ObjectNode full(GridState.User viewer) {
        ObjectNode items = GridState.JSON.createObjectNode();
        if (isRoster) {
            for (GridState.User user : server.state.users.values()) {
                items.set(user.id, rosterUser(user));
            }
        } else {
            for (Map.Entry<String, ObjectNode> contact : contacts.entrySet()) {
                if (sees(viewer, contact.getKey())) {
                    items.set(contact.getKey(), contact.getValue().deepCopy());
                }
            }
        }
        ObjectNode groupsNode = GridState.JSON.createObjectNode();
        ObjectNode membersNode = GridState.JSON.createObjectNode();
        for (Group group : groups.values()) {
            if (!sees(viewer, group)) {
                continue;
            }
            groupsNode.set(group.id(), group.fields.deepCopy());
            for (String member : members(group)) {
                if (items.has(member)) {
                    membersNode.set(member + group.id(), obj(itemId, member, "group_id", group.id()));
                }
            }
        }
        return obj(itemsKey, items, "groups", groupsNode, "members", membersNode);
    }

    /**
     * Sends the whole book; the client then counts its diff versions from 0 again.
     */
    void sendFull(GridServer.Session session) {
        session.versions.remove(topic + "/group_diff");
        session.versions.remove(topic + "/" + itemDiff);
        session.versions.remove(topic + "/member_diff");
        server.send(session, topic, fullEvent, full(session.user));
    }

    // ---------------------------------------------------------------- diffs

    private interface Viewers {
        boolean include(GridState.User user);
    }

    private void diff(Viewers viewers, String event, ObjectNode diff) {
        for (GridServer.Session session : server.sessions()) {
            if (session.user != null && session.joined(topic) && viewers.include(session.user)) {
                ObjectNode copy = diff.deepCopy();
                copy.put("version", String.valueOf(session.nextVersion(topic + "/" + event)));
                server.send(session, topic, event, copy);
            }
        }
    }

    private Viewers viewersOf(final Group group) {
        return new Viewers() {
            @Override
            public boolean include(GridState.User user) {
                return sees(user, group);
            }
        };
    }

    private Viewers viewersOf(final String item) {
        return new Viewers() {
            @Override
            public boolean include(GridState.User user) {
                return sees(user, item);
            }
        };
    }

    /**
     * A field of an item changed: added when it was absent, removed when it is gone, else
     * updated.
     */
    void itemChanged(String id, String field, String oldValue, String newValue) {
        ObjectNode diff = GridState.JSON.createObjectNode();
        if (newValue == null) {
            if (oldValue == null) {
                return;
            }
            diff.set("removed", arr((Object) arr(id, field)));
        } else {
            diff.set(oldValue == null ? "added" : "updated", arr(obj("path", arr(id, field), "value", newValue)));
        }
        diff(viewersOf(id), itemDiff, diff);
    }

    private void memberAdded(Group group, String item) {
        diff(viewersOf(group), "member_diff",
                obj("added", arr(obj("path", arr(item + group.id()), "value", obj(itemId, item, "group_id", group.id())))));
    }

    private void memberRemoved(Group group, String item) {
        diff(viewersOf(group), "member_diff", obj("removed", arr((Object) arr(item + group.id()))));
    }

    void presenceChanged(GridState.User user, String oldPresence) {
        itemChanged(user.id, "presence_code", oldPresence, user.presence);
        for (Group group : groups.values()) {
            if ("online".equals(group.type())) {
                if ("online".equals(user.presence)) {
                    memberAdded(group, user.id);
                } else if ("online".equals(oldPresence)) {
                    memberRemoved(group, user.id);
                }
            }
        }
    }

    // ---------------------------------------------------------------- client pushes

    private Group favourite(GridState.User user) {
        for (Group group : groups.values()) {
            if (user.id.equals(group.owner) && "favorite".equals(group.type())) {
                return group;
            }
        }
        throw new GridServer.Refusal("404", "No favourite group");
    }

    private Group ownGroup(GridState.User user, String groupId) {
        Group group = groupId == null ? null : groups.get(groupId);
        if (group == null) {
            throw new GridServer.Refusal("404", "No such group");
        }
        if (!user.id.equals(group.owner)) {
            throw new GridServer.Refusal("403", "Only the owner may change this group");
        }
        return group;
    }

    private List<String> ids(GridState.User user, JsonNode payload) {
        JsonNode list = payload.get(idsKey);
        if (list == null || !list.isArray() || list.size() == 0) {
            throw new GridServer.Refusal("400", idsKey + " is missing");
        }
        List<String> result = new ArrayList<>();
        for (JsonNode id : list) {
            boolean known = isRoster ? server.state.users.containsKey(id.asText()) : contacts.containsKey(id.asText()) && sees(user, id.asText());
            if (!known) {
                throw new GridServer.Refusal("404", "Unknown id " + id.asText());
            }
            result.add(id.asText());
        }
        return result;
    }

    private void addAll(Group group, List<String> ids) {
        for (String id : ids) {
            if (group.members.add(id)) {
                memberAdded(group, id);
            }
        }
    }

    private void removeAll(Group group, List<String> ids) {
        for (String id : ids) {
            if (group.members.remove(id)) {
                memberRemoved(group, id);
            }
        }
    }

    JsonNode push(GridServer.Session session, String event, JsonNode payload) {
        GridState.User user = session.user;
        switch (event) {
            case "fetch_all":
                sendFull(session);
                return obj();
            case "member_add_to_favorite_group":
                addAll(favourite(user), ids(user, payload));
                return obj();
            case "member_remove_from_favorite_group":
                removeAll(favourite(user), ids(user, payload));
                return obj();
            case "member_add":
                addAll(ownGroup(user, text(payload, "group_id")), ids(user, payload));
                return obj();
            case "member_remove":
                removeAll(ownGroup(user, text(payload, "group_id")), ids(user, payload));
                return obj();
            case "group_create_private": {
                String name = text(payload, "name");
                if (name == null || name.trim().isEmpty()) {
                    throw new GridServer.Refusal("400", "A group needs a name");
                }
                int order = 0;
                for (Group group : groups.values()) {
                    if (sees(user, group) && group.fields.has("order")) {
                        order = Math.max(order, group.fields.get("order").asInt() + 1);
                    }
                }
                Group group = addGroup(obj("group_id", GridState.uuid(), "name", name.trim(), "type", "private",
                        "order", String.valueOf(order)), user.id);
                diff(viewersOf(group), "group_diff", obj("added", arr(obj("path", arr(group.id()), "value", group.fields.deepCopy()))));
                return obj("group_id", group.id());
            }
            case "group_update_private": {
                Group group = ownGroup(user, text(payload, "group_id"));
                String name = text(payload, "name");
                if (name == null || name.trim().isEmpty()) {
                    throw new GridServer.Refusal("400", "A group needs a name");
                }
                group.fields.put("name", name.trim());
                diff(viewersOf(group), "group_diff", obj("updated", arr(obj("path", arr(group.id(), "name"), "value", name.trim()))));
                return obj();
            }
            case "group_delete_private": {
                Group group = ownGroup(user, text(payload, "group_id"));
                if (!"private".equals(group.type())) {
                    throw new GridServer.Refusal("403", "Only private groups can be deleted");
                }
                removeAll(group, new ArrayList<>(group.members));
                diff(viewersOf(group), "group_diff", obj("removed", arr((Object) arr(group.id()))));
                groups.remove(group.id());
                return obj();
            }
            case "group_order": {
                JsonNode order = payload.get("order");
                if (order == null || !order.isArray()) {
                    throw new GridServer.Refusal("400", "order is missing");
                }
                int position = 0;
                for (JsonNode id : order) {
                    position++;
                    Group group = groups.get(id.asText());
                    if (group != null && user.id.equals(group.owner) && !String.valueOf(position).equals(text(group.fields, "order"))) {
                        group.fields.put("order", String.valueOf(position));
                        diff(viewersOf(group), "group_diff", obj("updated", arr(obj("path", arr(group.id(), "order"), "value", String.valueOf(position)))));
                    }
                }
                return obj();
            }
            case "contact_create":
                if (!isRoster) {
                    return createContact(user, payload);
                }
                break;
            case "contact_update":
                if (!isRoster) {
                    return updateContact(user, payload);
                }
                break;
            default:
                break;
        }
        throw new GridServer.Refusal("unknown_event", "Unknown event " + event);
    }

    private JsonNode createContact(GridState.User user, JsonNode payload) {
        JsonNode data = payload.get("data");
        if (data == null || !data.isObject()) {
            throw new GridServer.Refusal("400", "A contact needs data");
        }
        String groupId = text(payload, "group_id");
        Group group = groupId == null ? null : ownGroup(user, groupId);
        String id = GridState.uuid();
        ObjectNode contact = obj("contact_id", id, "data", data.deepCopy());
        contacts.put(id, contact);
        contactOwners.put(id, user.id);
        ObjectNode value = contact.deepCopy();
        if (group != null) {
            value.put("group_id", group.id());
        }
        diff(viewersOf(id), itemDiff, obj("added", arr(obj("path", arr(id), "value", value))));
        if (group != null) {
            addAll(group, Collections.singletonList(id));
        }
        return obj("contact_id", id);
    }

    private JsonNode updateContact(GridState.User user, JsonNode payload) {
        String id = text(payload, "contact_id");
        ObjectNode contact = id == null ? null : contacts.get(id);
        if (contact == null || !sees(user, id)) {
            throw new GridServer.Refusal("404", "No such contact");
        }
        if (!user.id.equals(contactOwners.get(id))) {
            throw new GridServer.Refusal("403", "Only private contacts can be changed");
        }
        JsonNode data = payload.get("data");
        if (data == null || !data.isObject()) {
            throw new GridServer.Refusal("400", "Nothing to update");
        }
        ObjectNode stored = contact.with("data");
        for (String key : GridState.fieldNames(data)) {
            String old = text(stored, key);
            String value = data.get(key).isNull() ? null : data.get(key).asText();
            if (value == null) {
                stored.remove(key);
            } else {
                stored.put(key, value);
            }
            ObjectNode diff = GridState.JSON.createObjectNode();
            if (value == null) {
                if (old == null) {
                    continue;
                }
                diff.set("removed", arr((Object) arr(id, "data", key)));
            } else {
                diff.set(old == null ? "added" : "updated", arr(obj("path", arr(id, "data", key), "value", value)));
            }
            diff(viewersOf(id), itemDiff, diff);
        }
        return obj();
    }
}
