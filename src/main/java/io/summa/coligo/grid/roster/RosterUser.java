/*
 * Holds one roster user as a string map plus a list of group ids, both persisted through a DTO. A
 * second map of temporary fields is left out of the DTO round trip. Equality and hashing rely on
 * the user_id field alone, and presence is read from the presence_code field.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class RosterUser extends PersistableModel {

    public static final String ROSTER_USER_DB_NAME = "roster_user_db";
    public static final String ID = "user_id";
    public static final String DISPLAY_NAME = "displayname";
    public static final String EXTENSION = "extension";
    public static final String JOB_TITLE = "job_title";
    public static final String AVATAR = "avatar";
    public static final String IS_USER_ADDED_TO_CHAT = "is_new";
    public static final String PRESENCE_CODE = "presence_code";
    public static final String PRESENCE_MESSAGE = "presence_message";
    public static final String PRESENCE_CHANGE = "presence_change";
    public static final String IDENTITY = "identity";
    public static final String ROSTER_USER_FIELDS = "roster_user_fields";
    public static final String ROSTER_USER_GROUPS = "roster_user_groups";

    /**
     * Persisted key/value data, addressed by the constants above. getFields returns this live map,
     * so a caller's edits change the user.
     */
    private Map<String, String> fields = new HashMap<>();
    /**
     * Scratch values such as the last seen presence. instantiate does not write them and
     * populateWithData does not restore them, so they live only in memory.
     */
    private Map<String, String> tmpFields = new HashMap<>();
    private List<String> groups = new LinkedList<>();

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getTmpFields() {
        return tmpFields;
    }

    public String getFieldValue(String key) {
        return fields.get(key);
    }

    public String getTmpFieldValue(String key) {
        return tmpFields.get(key);
    }

    public void setFieldValue(String key, String value) {
        fields.put(key, value);
    }

    public void setFieldValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    public void setTmpFieldValue(String key, String value) {
        tmpFields.put(key, value);
    }

    public void clearFieldValue(String key) {
        fields.remove(key);
    }

    public void clearTmpFieldValue(String key) {
        tmpFields.remove(key);
    }

    public List<String> getGroups() {
        return groups;
    }

    public void clearGroups() {
        groups.clear();
    }

    /**
     * Skips ids that are already present, so the list works as an ordered set as long as additions
     * go through here.
     */
    public void addGroup(String group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    public void removeGroup(String group) {
        groups.remove(group);
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        dto.putDataStringMap(ROSTER_USER_FIELDS, fields);
        dto.putDataStringList(ROSTER_USER_GROUPS, groups);
        return dto;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RosterUser populateWithData(GridEntityDTO dto) {
        super.populateWithData(dto);
        // Replaces fields and groups with what the DTO holds; tmpFields keeps its current
        // contents.
        fields = dto.getDataStringMap(ROSTER_USER_FIELDS);
        groups = dto.getDataStringList(ROSTER_USER_GROUPS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return ROSTER_USER_DB_NAME;
    }

    @Override
    public String toString() {
        return "RosterUser{" +
                "fields=" + fields +
                ", groups=" + groups +
                '}';
    }

    public boolean isOnline() {
        // Exact, case-sensitive match, unlike the case-insensitive presence checks in
        // RosterProvider.
        return ("online".equals(getFieldValue(PRESENCE_CODE)));
    }

    public String getPresence() {
        return getFieldValue(PRESENCE_CODE);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        RosterUser other = (RosterUser) o;

        // Two users with no id compare equal, because Objects.equals treats two nulls as equal.
        return Objects.equals(other.getFieldValue(ID), getFieldValue(ID));
    }

    @Override
    public int hashCode() {
        // The id must be a valid UUID string; a null or malformed id makes UUID.fromString throw.
        // Equal ids give equal UUIDs, so hashing stays consistent with equals.
        UUID uuid = UUID.fromString(getFieldValue(ID));
        return uuid.hashCode();
    }

}
