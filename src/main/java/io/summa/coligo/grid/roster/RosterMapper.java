/*
 * Builds a RosterDefault from a roster JSON snapshot, and applies incremental user, group and
 * membership diffs to an existing Roster. fromJson parses the users, groups and members objects
 * and links users to their groups. It then sets each user's membership in the group of type online
 * from that user's presence code. Each perform*DiffOperation method runs its add helper, then its
 * update helper, then its remove helper. Those helpers edit the passed Roster's users and groups
 * and report the touched items in a DiffResult keyed by ADDED, UPDATED or REMOVED. Changed users
 * and groups are checked by validate, which throws when an ID is empty.
 */
package io.summa.coligo.grid.roster;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.DiffOperationData;
import io.summa.coligo.grid.mapper.JsonMapper;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterDefault;
import io.summa.coligo.grid.roster.diff.DiffResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements one mapper interface for full snapshots and three for diffs, all through the single
 * constant MAP.
 */
public enum RosterMapper implements JsonMapper<Roster>, DiffUserMapper, DiffGroupMapper, DiffMemberMapper {

    /**
     * The shared instance; its only field is the log tag.
     */
    MAP;

    @Override
    public RosterDefault fromJson(JsonNode node) throws IllegalStateException, IllegalArgumentException {

        RosterDefault roster = new RosterDefault();

        JsonNode usersNode = node.get("users");
        JsonNode groupsNode = node.get("groups");
        JsonNode membersNode = node.get("members");

        // Members are parsed after users so that each membership entry can find its user by ID;
        // entries naming an unknown user are dropped.
        List<RosterUser> users = parseUsers(usersNode);
        List<RosterGroup> groups = parseGroups(groupsNode);

        parseMembers(membersNode, users);

        roster.addUsers(users);
        roster.addGroups(groups);

        RosterGroup onlineGroup = null;

        // When several groups have type online, the loop keeps the last one.
        for (RosterGroup group : groups) {
            if ("online".equalsIgnoreCase(group.getFieldValue(RosterGroup.TYPE))) {
                onlineGroup = group;
            }
        }

        if (onlineGroup != null) {

            String gid = onlineGroup.getFieldValue(RosterGroup.ID);

            // Presence overrides the members object for the online group. A code of offline or
            // on-device, in any case, takes the user out; any other code, including a missing one,
            // puts the user in. For example, "available" adds the user and "OFFLINE" removes them.
            for (RosterUser user : users) {
                String code = user.getFieldValue(RosterUser.PRESENCE_CODE);
                if ("offline".equalsIgnoreCase(code) || "on-device".equalsIgnoreCase(code)) {
                    user.removeGroup(gid);
                } else {
                    user.addGroup(gid);
                }
            }

        } else {
            // Without an online group the roster is still returned; the gap is only logged as a
            // non-fatal.
            LogNonFatalsHelper.log(RosterMapper.class, "fromJson", new IllegalStateException("No 'online' group found [2]."));
        }

        return roster;
    }

    @Override
    public JsonNode toJson(Roster value) throws IllegalStateException, IllegalArgumentException {
        // Mapping is one-way; every call throws.
        throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    /**
     * Log tag for the error lines below; for the constant MAP this is the enum's simple name.
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public DiffResult<RosterUser> performUserDiffOperation(DiffRosterUserOperation diffOperation, Roster members) {

        // Results are merged by concatenating lists rather than with putAll. The add, update and
        // remove helpers can all report UPDATED users, and a map copy would keep only the last
        // list.
        DiffResult<RosterUser> result = new DiffResult<>();

        List<RosterUser> added = new ArrayList<>();
        // A user changed by several diff entries appears in this list once per entry.
        List<RosterUser> updated = new ArrayList<>();
        List<RosterUser> removed = new ArrayList<>();

        // Order of processing is important! Add all added items as the first, then process updated and removed last.

        if (diffOperation.getAdded() != null) {
            DiffResult<RosterUser> addedResult = addUserData(diffOperation.getAdded(), members);
            if (addedResult.isSuccess()) {
                // addUserData puts both ADDED and UPDATED into any map it builds, so these lookups
                // find a list, possibly an empty one.
                added.addAll(addedResult.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
                updated.addAll(addedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
            }
        }

        if (diffOperation.getUpdated() != null) {
            DiffResult<RosterUser> updatedResult = updateUserData(diffOperation.getUpdated(), members);
            if (updatedResult.isSuccess()) {
                updated.addAll(updatedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
            }
        }

        if (diffOperation.getRemoved() != null) {
            DiffResult<RosterUser> removedResult = removeUserData(diffOperation.getRemoved(), members);
            if (removedResult.isSuccess()) {
                // removeUserData always stores both UPDATED and REMOVED together, so neither
                // lookup comes back without a list.
                updated.addAll(removedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                removed.addAll(removedResult.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
            }
        }

        // Only non-empty lists are stored, so a key present in the result always has users.
        // Success is set only when at least one key was stored.
        if (!added.isEmpty()) result.getAffected().put(DiffResult.DIFF_TYPE.ADDED, added);
        if (!updated.isEmpty()) result.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updated);
        if (!removed.isEmpty()) result.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removed);

        if (!result.getAffected().isEmpty()) {
            result.setSuccess(true);
        }

        return result;
    }

    private DiffResult<RosterUser> updateUserData(List<DiffOperationData<String>> data, Roster members) throws IllegalStateException {

        List<RosterUser> updated = new LinkedList<>();

        DiffResult<RosterUser> result = new DiffResult<>();

        for (DiffOperationData<String> diff : data) {

            // Each path needs the user ID followed by at least one key segment. One malformed
            // entry throws for the whole batch, while earlier entries stay applied.
            if (diff.getPath() == null || diff.getPath().size() < 2) {
                throw new IllegalStateException("Path is null or less than 2 items contained.");
            }

            // The ID is taken out of the diff's own path list, so this call changes the path. The
            // remaining segments join with dots; for example, ["u7","presence","code"] gives ID
            // "u7" and key "presence.code".
            String id = diff.getPath().remove(0);

            StringBuilder keyNameBuilder = new StringBuilder();

            for (int i = 0; i < diff.getPath().size(); i++) {
                String key = diff.getPath().get(i);
                keyNameBuilder.append(key);
                if (i < diff.getPath().size() - 1) {
                    keyNameBuilder.append(".");
                }
            }

            String keyName = keyNameBuilder.toString();

            // Every user with a matching ID is changed, not only the first.
            for (RosterUser user : members.getUsers()) {
                if (id.equals(user.getFieldValue(RosterUser.ID))) {
                    // Only keys the user already has are updated; a null value clears the key. An
                    // unknown key is logged and skipped, yet the user is still validated and
                    // reported as updated.
                    if (user.getFieldValue(keyName) == null) {
                        Log.e(tag, "Update data key does not exist: " + keyName);
                    } else {
                        if (diff.getValue() != null) {
                            user.setFieldValue(keyName, diff.getValue());
                        } else {
                            user.clearFieldValue(keyName);
                        }
                    }
                    validate(user);
                    updated.add(user);
                }
            }
        }

        if (!updated.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    private DiffResult<RosterUser> addUserData(List<DiffOperationData<DiffAddOperationValue<RosterUserDiffOperationAddValue>>> data, Roster members) {

        List<RosterUser> added = new LinkedList<>();
        List<RosterUser> updated = new LinkedList<>();

        DiffResult<RosterUser> result = new DiffResult<>();

        // An entry carrying neither an added field nor an added object is skipped.
        for (DiffOperationData<DiffAddOperationValue<RosterUserDiffOperationAddValue>> diff : data) {

            // If the "field was added" ({"field_added":"value"}).
            if (diff.getValue().getFieldAdded() != null) {

                // Same path rule and in-place ID removal as in updateUserData.
                if (diff.getPath() == null || diff.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                String id = diff.getPath().remove(0);

                StringBuilder keyNameBuilder = new StringBuilder();

                for (int i = 0; i < diff.getPath().size(); i++) {
                    String key = diff.getPath().get(i);
                    keyNameBuilder.append(key);
                    if (i < diff.getPath().size() - 1) {
                        keyNameBuilder.append(".");
                    }
                }

                String keyName = keyNameBuilder.toString();

                // Unlike an update, a field add writes the key whether or not the user already has
                // it.
                for (RosterUser user : members.getUsers()) {
                    if (id.equals(user.getFieldValue(RosterUser.ID))) {
                        String value = diff.getValue().getFieldAdded();
                        if (value != null) {
                            user.setFieldValue(keyName, value);
                        } else {
                            user.clearFieldValue(keyName);
                        }
                        validate(user);
                        updated.add(user);
                    }
                }

                // If the "object was added" ({ "id":"value1", "name":"value2", "admin":true, "age":20 }).
            } else if (diff.getValue().getObjectAdded() != null) {

                // The new user is built only from these seven fields, and validate rejects it when
                // the object carries no user ID.
                RosterUserDiffOperationAddValue addedValue = diff.getValue().getObjectAdded();

                RosterUser user = new RosterUser();
                user.setFieldValue(RosterUser.ID, addedValue.getUserId());
                user.setFieldValue(RosterUser.AVATAR, addedValue.getAvatar());
                user.setFieldValue(RosterUser.DISPLAY_NAME, addedValue.getDisplayname());
                user.setFieldValue(RosterUser.EXTENSION, addedValue.getExtension());
                user.setFieldValue(RosterUser.JOB_TITLE, addedValue.getJobTitle());
                user.setFieldValue(RosterUser.PRESENCE_MESSAGE, addedValue.getPresenceMessage());
                user.setFieldValue(RosterUser.PRESENCE_CODE, addedValue.getPresenceCode());

                validate(user);

                added.add(user);
            }
        }

        // Both lists go into the map even when one is empty, which performUserDiffOperation relies
        // on.
        if (!added.isEmpty() || !updated.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.ADDED, added);
            affected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    private DiffResult<RosterUser> removeUserData(List<List<String>> data, Roster members) {

        List<RosterUser> updated = new LinkedList<>();
        List<RosterUser> removed = new LinkedList<>();

        DiffResult<RosterUser> result = new DiffResult<>();

        for (List<String> path : data) {

            // A null path is logged and skipped instead of throwing, unlike the add and update
            // helpers.
            if (path == null) {
                LogNonFatalsHelper.log(RosterMapper.class, "removeUserData", new IllegalStateException("Path is null"));
                continue;
            }

            // A one-element path names a whole user, who is taken out of the roster and reported
            // as REMOVED. Longer paths name a field to clear. An empty path falls to the else
            // branch, where path.remove(0) throws IndexOutOfBoundsException.
            if (path.size() == 1) {

                String id = path.get(0);

                for (RosterUser user : members.getUsers()) {
                    if (id.equals(user.getFieldValue(RosterUser.ID))) {
                        removed.add(user);
                        members.removeUser(user);
                    }
                }

            } else {

                // As in the update helper, the ID is cut from the front of the path and the rest
                // joins with dots into the key.
                String id = path.remove(0);

                StringBuilder keyNameBuilder = new StringBuilder();

                for (int i = 0; i < path.size(); i++) {
                    String key = path.get(i);
                    keyNameBuilder.append(key);
                    if (i < path.size() - 1) {
                        keyNameBuilder.append(".");
                    }
                }

                String keyName = keyNameBuilder.toString();

                for (RosterUser user : members.getUsers()) {
                    if (id.equals(user.getFieldValue(RosterUser.ID))) {
                        // Clearing a key the user lacks is logged, and that user is not reported.
                        if (user.getFieldValue(keyName) == null) {
                            Log.e(tag, "Removing data that does not exist: " + keyName);
                        } else {
                            user.clearFieldValue(keyName);
                            updated.add(user);
                        }
                    }
                }
            }
        }

        if (!updated.isEmpty() || !removed.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
            affected.put(DiffResult.DIFF_TYPE.REMOVED, removed);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    @Override
    public DiffResult<RosterGroup> performGroupDiffOperation(DiffRosterGroupOperation diffOperation, Roster members) throws IllegalStateException, IllegalArgumentException {

        // putAll is enough here because each group helper reports a single distinct type: add
        // gives ADDED, update gives UPDATED and remove gives REMOVED.
        DiffResult<RosterGroup> result = new DiffResult<>();

        if (diffOperation.getAdded() != null) {
            DiffResult<RosterGroup> addedResult = addGroupData(diffOperation.getAdded(), members);
            if (addedResult.isSuccess()) {
                result.getAffected().putAll(addedResult.getAffected());
            }
        }

        if (diffOperation.getUpdated() != null) {
            DiffResult<RosterGroup> updatedResult = updateGroupData(diffOperation.getUpdated(), members);
            if (updatedResult.isSuccess()) {
                result.getAffected().putAll(updatedResult.getAffected());
            }
        }

        if (diffOperation.getRemoved() != null) {
            DiffResult<RosterGroup> removedResult = removeGroupData(diffOperation.getRemoved(), members);
            if (removedResult.isSuccess()) {
                result.getAffected().putAll(removedResult.getAffected());
            }
        }

        if (!result.getAffected().isEmpty()) {
            result.setSuccess(true);
        }

        return result;
    }

    private DiffResult<RosterGroup> addGroupData(List<DiffOperationData<DiffAddOperationValue<RosterGroupDiffOperationAddValue>>> data, Roster members) throws IllegalStateException {

        DiffResult<RosterGroup> result = new DiffResult<>();

        // An empty list returns the default result without touching the roster.
        if (data.isEmpty()) {
            return result;
        }

        List<RosterGroup> added = new LinkedList<>();

        for (DiffOperationData<DiffAddOperationValue<RosterGroupDiffOperationAddValue>> diffOperationData : data) {

            DiffAddOperationValue<RosterGroupDiffOperationAddValue> value = diffOperationData.getValue();

            if (value.getObjectAdded() != null) {

                RosterGroupDiffOperationAddValue object = value.getObjectAdded();

                // Each of the five fields is set when present and cleared otherwise. validate then
                // throws if the group ID was missing, before the group reaches members.
                RosterGroup group = new RosterGroup();

                String groupId = object.getGroupId();
                if (groupId != null) group.setValue(RosterGroup.ID, groupId); else {
                    group.clearValue(RosterGroup.ID);
                }

                String name = object.getName();
                if (name != null) group.setValue(RosterGroup.NAME, name); else {
                    group.clearValue(RosterGroup.NAME);
                }

                String ownerId = object.getOwnerId();
                if (ownerId != null) group.setValue(RosterGroup.OWNER_ID, ownerId); else {
                    group.clearValue(RosterGroup.OWNER_ID);
                }

                String type = object.getType();
                if (type != null) group.setValue(RosterGroup.TYPE, type); else {
                    group.clearValue(RosterGroup.TYPE);
                }

                String order = object.getOrder();
                if (order != null) group.setValue(RosterGroup.ORDER, order); else {
                    group.clearValue(RosterGroup.ORDER);
                }

                validate(group);
                // The group is inserted into members before it is reported as ADDED.
                members.addGroup(group);
                added.add(group);

            } else if (value.getFieldAdded() != null) {
                // Added fields are not applied to groups.
            }
        }

        if (!added.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.ADDED, added);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    private DiffResult<RosterGroup> updateGroupData(List<DiffOperationData<String>> data, Roster members) throws IllegalStateException {

        DiffResult<RosterGroup> result = new DiffResult<>();

        List<RosterGroup> updated = new LinkedList<>();

        for (DiffOperationData<String> diffOperationData : data) {

            if (diffOperationData.getPath() == null || diffOperationData.getPath().size() < 2) {
                throw new IllegalStateException("Path is null or less than 2 items contained.");
            }

            // The group ID leaves the path list in place, and the remaining segments form a dotted
            // key, as for users.
            String id = diffOperationData.getPath().remove(0);

            StringBuilder keyNameBuilder = new StringBuilder();

            for (int i = 0; i < diffOperationData.getPath().size(); i++) {
                String key = diffOperationData.getPath().get(i);
                keyNameBuilder.append(key);
                if (i < diffOperationData.getPath().size() - 1) {
                    keyNameBuilder.append(".");
                }
            }

            String keyName = keyNameBuilder.toString();

            for (RosterGroup group : members.getGroups()) {
                if (id.equals(group.getFieldValue(RosterGroup.ID))) {
                    // Unlike the user update, a group whose key is unknown is logged and validated
                    // but not reported as updated.
                    if (group.getFieldValue(keyName) == null) {
                        Log.e(tag, "Update data key does not exist: " + keyName);
                    } else {
                        if (diffOperationData.getValue() != null) {
                            group.setValue(keyName, diffOperationData.getValue());
                        } else {
                            group.clearValue(keyName);
                        }
                        updated.add(group);
                    }
                    validate(group);
                }
            }
        }

        if (!updated.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    private DiffResult<RosterGroup> removeGroupData(List<List<String>> data, Roster members) throws IllegalStateException {

        DiffResult<RosterGroup> result = new DiffResult<>();

        List<RosterGroup> removed = new LinkedList<>();

        // Each inner list holds bare group IDs, and every group with a matching ID is removed and
        // reported. An empty or null ID throws and stops the batch, keeping removals already done.
        for (List<String> paths : data) {

            for (String id : paths) {

                if (TextUtils.isEmpty(id)) {
                    throw new IllegalStateException("Data is null.");
                }

                for (RosterGroup group : members.getGroups()) {
                    if (id.equals(group.getFieldValue(RosterGroup.ID))) {
                        removed.add(group);
                    }
                }

                // removeAll runs after the scan, so groups are not taken out while the list is
                // iterated. removed holds every group found so far, and a repeated ID finds
                // nothing more because its group is already gone from members.
                members.getGroups().removeAll(removed);
            }
        }

        if (!removed.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.REMOVED, removed);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    @Override
    public DiffResult<RosterUser> performMemberDiffOperation(DiffRosterMemberOperation diffOperation, Roster members) {

        // Memberships have no update step. Adding reports ADDED and removing reports REMOVED, so
        // putAll never overwrites a list.
        DiffResult<RosterUser> result = new DiffResult<>();

        if (diffOperation.getAdded() != null) {
            DiffResult<RosterUser> addedResult = addMemberData(diffOperation.getAdded(), members);
            if (addedResult.isSuccess()) {
                result.getAffected().putAll(addedResult.getAffected());
            }
        }

        if (diffOperation.getRemoved() != null) {
            DiffResult<RosterUser> removedResult = removeMemberData(diffOperation.getRemoved(), members);
            if (removedResult.isSuccess()) {
                result.getAffected().putAll(removedResult.getAffected());
            }
        }

        if (!result.getAffected().isEmpty()) {
            result.setSuccess(true);
        }

        return result;
    }

    private DiffResult<RosterUser> addMemberData(List<DiffOperationData<RosterMemberDiffOperationAddValue>> data, Roster members) throws IllegalStateException {

        DiffResult<RosterUser> result = new DiffResult<>();

        if (data.isEmpty()) {
            return result;
        }

        List<RosterUser> added = new LinkedList<>();

        // Each entry links a user ID to a group ID. An entry with a null user ID or an empty group
        // ID changes nothing.
        for (DiffOperationData<RosterMemberDiffOperationAddValue> op : data) {

            RosterMemberDiffOperationAddValue addValue = op.getValue();

            String uid = addValue.getUserId();
            String gid = addValue.getGroupId();

            // Every user with that ID gets the group and is reported once per entry.
            for (RosterUser user : members.getUsers()) {
                if (uid != null && uid.equals(user.getFieldValue(RosterUser.ID))) {
                    if (!TextUtils.isEmpty(gid)) {
                        user.addGroup(gid);
                        validate(user);
                        added.add(user);
                    }
                }
            }
        }

        if (!added.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.ADDED, added);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    private DiffResult<RosterUser> removeMemberData(List<List<String>> data, Roster members) throws IllegalStateException {

        List<RosterUser> removed = new LinkedList<>();

        DiffResult<RosterUser> result = new DiffResult<>();

        for (List<String> diffOperationData : data) {

            // Each ID here is a user ID directly followed by a group ID with no separator, so the
            // user part is found by prefix match.
            for (String id : diffOperationData) {

                if (TextUtils.isEmpty(id)) {
                    throw new IllegalStateException("Data is null.");
                }

                // When two user IDs both prefix the entry, the longer one wins: users "u7" and
                // "u7g" against "u7g3" pick "u7g" and group "3". If no user prefixes the entry,
                // entryUid stays null and the second loop changes nothing.
                String entryUid = null;
                for (RosterUser user : members.getUsers()) {
                    String uid = user.getFieldValue(RosterUser.ID);
                    if (!TextUtils.isEmpty(uid) && id.startsWith(uid) && (entryUid == null || uid.length() > entryUid.length())) {
                        entryUid = uid;
                    }
                }

                // Every user whose ID equals the chosen prefix loses the group and is reported as
                // REMOVED.
                for (RosterUser user : members.getUsers()) {
                    String uid = user.getFieldValue(RosterUser.ID);
                    // The entry's user is the one with the longest ID that prefixes it. For
                    // example, entry "u7g3" with user "u7" gives group "g3".
                    if (!TextUtils.isEmpty(uid) && uid.equals(entryUid)) {
                        // Only the leading user ID is deleted.
                        String gid = id.substring(uid.length());
                        user.removeGroup(gid);
                        validate(user);
                        removed.add(user);
                    }
                }
            }
        }

        if (!removed.isEmpty()) {
            Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
            affected.put(DiffResult.DIFF_TYPE.REMOVED, removed);
            result = new DiffResult<>(affected);
        }

        return result;
    }

    /**
     * Each field of the users object holds one user object, read in the object's order. Its
     * non-null fields are stored as text, so "age":20 becomes "20". Users are not validated here.
     */
    private List<RosterUser> parseUsers(JsonNode node) {

        List<RosterUser> users = new ArrayList<>();

        Iterator<String> itUsers = node.fieldNames();

        while (itUsers.hasNext()) {

            JsonNode userNode = node.get(itUsers.next());
            RosterUser user = new RosterUser();

            Iterator<String> itUserFields = userNode.fieldNames();

            while (itUserFields.hasNext()) {
                String field = itUserFields.next();
                JsonNode fieldNode = userNode.get(field);
                if (!fieldNode.isNull()) {
                    user.setFieldValue(field, fieldNode.asText());
                }
            }

            users.add(user);
        }

        return users;
    }

    /**
     * Same walk as parseUsers, but each group is validated, so a group without an ID makes
     * fromJson throw.
     */
    private List<RosterGroup> parseGroups(JsonNode node) {

        List<RosterGroup> groups = new ArrayList<>();

        Iterator<String> itGroups = node.fieldNames();

        while (itGroups.hasNext()) {

            JsonNode groupNode = node.get(itGroups.next());
            RosterGroup group = new RosterGroup();

            Iterator<String> itGroupFields = groupNode.fieldNames();

            while (itGroupFields.hasNext()) {
                String field = itGroupFields.next();
                JsonNode fieldNode = groupNode.get(field);
                if (!fieldNode.isNull()) {
                    group.setValue(field, fieldNode.asText());
                }
            }

            validate(group);
            groups.add(group);
        }

        return groups;
    }

    /**
     * Each member entry gives a user ID and a group ID under the same keys the user and group
     * models use for their own IDs. The group is added to every user with that user ID. An entry
     * missing either key fails on asText with a NullPointerException.
     */
    private void parseMembers(JsonNode node, List<RosterUser> users) {

        Iterator<String> itMembers = node.fieldNames();

        while (itMembers.hasNext()) {

            JsonNode memberNode = node.get(itMembers.next());

            String userId = memberNode.get(RosterUser.ID).asText();
            String groupId = memberNode.get(RosterGroup.ID).asText();

            for (RosterUser user : users) {
                if (userId.equals(user.getFieldValue(RosterUser.ID))) {
                    user.addGroup(groupId);
                }
            }
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a user with no ID or an empty one is
     * rejected.
     */
    private void validate(RosterUser user) throws IllegalStateException {
        if (TextUtils.isEmpty(user.getFieldValue(RosterUser.ID))) {
            throw new IllegalStateException("Roster user has no ID.");
        }
    }

    /**
     * Same rule for groups: a null or empty group ID throws.
     */
    private void validate(RosterGroup group) throws IllegalStateException {
        if (TextUtils.isEmpty(group.getFieldValue(RosterGroup.ID))) {
            throw new IllegalStateException("Roster group has no ID.");
        }
    }
}
