/*
 * Roster group stored as a string map of named fields such as id, name, type, order and owner. A
 * second map, tmpFields, holds values that are never persisted. Only the main map goes to and from
 * a GridEntityDTO, under ROSTER_GROUP_FIELDS. Equality and hashing depend only on the group_id
 * field.
 */
package io.summa.coligo.grid.roster;

import android.text.TextUtils;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class RosterGroup extends PersistableModel {
    public static final String ID = "group_id";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String ORDER = "order";

    public static final String OWNER_ID = "owner_id";

    public static final String ROSTER_GROUP_DB_NAME = "roster_group_db";

    public static final String ROSTER_GROUP_FIELDS = "roster_group_fields";

    /**
     * Not final because populateWithData replaces this map with the one read from the DTO.
     */
    private Map<String, String> fields;

    /**
     * instantiate and populateWithData never touch this map, so its values are neither stored nor
     * restored, and equals ignores them.
     */
    private final Map<String, String> tmpFields;

    public RosterGroup() {
        fields = new HashMap<>();
        tmpFields = new HashMap<>();
    }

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

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void setTmpValue(String key, String value) {
        tmpFields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void clearTmpValue(String key) {
        tmpFields.remove(key);
    }

    /**
     * Same as setValue(key, value), taking the key and value from a MapperPair.
     */
    public void setValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        // Only fields is written to the DTO; tmpFields is left out.
        dto.putDataStringMap(ROSTER_GROUP_FIELDS, fields);
        return dto;
    }

    @Override
    public RosterGroup populateWithData(GridEntityDTO dto) {
        super.populateWithData(dto);
        // Replaces the map instead of merging into it, so fields set before this call are dropped.
        fields = dto.getDataStringMap(ROSTER_GROUP_FIELDS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return ROSTER_GROUP_DB_NAME;
    }

    @Override
    public String toString() {
        return "RosterGroup{" +
                "fields=" + fields +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes, so a subclass instance never equals a RosterGroup.
        if (o == null || getClass() != o.getClass()) return false;
        RosterGroup that = (RosterGroup) o;
        // Only group_id is compared, so groups with the same id but different names are equal, and
        // two groups with no id are also equal.
        return Objects.equals(that.getFieldValue(ID), this.getFieldValue(ID));
    }

    @Override
    public int hashCode() {
        String id = getFieldValue(ID);
        // TextUtils.isEmpty is true for both null and "", so either case falls through to the
        // inherited hash.
        if (id != null && !TextUtils.isEmpty(id)) {
            // UUID.fromString throws IllegalArgumentException if the id is not in UUID form, so
            // ids here must be UUID strings.
            return UUID.fromString(id).hashCode();
        }
        return super.hashCode();
    }
}
