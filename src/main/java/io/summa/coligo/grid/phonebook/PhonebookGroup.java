/*
 * Models a phonebook group as a string map of fields, keyed by constants such as group_id, name,
 * type and order, and converts it to and from a GridEntityDTO under the phonebook_group_fields
 * key.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

public final class PhonebookGroup extends PersistableModel {
    public final static String ID = "group_id";
    public final static String NAME = "name";
    public final static String TYPE = "type";
    public final static String ORDER = "order";
    public final static String USER_ID = "user_id";

    public final static String PHONEBOOK_GROUP_DB_NAME = "phonebook_group_db";
    public final static String PHONEBOOK_GROUP_FIELDS = "phonebook_group_fields";

    /**
     * Not final because populateWithData swaps in the map read from storage.
     */
    private Map<String, String> fields;

    public PhonebookGroup() {
        fields = new HashMap<>();
    }

    @Override
    public GridEntityDTO instantiate() {
        final GridEntityDTO object = super.instantiate();
        object.putDataStringMap(PHONEBOOK_GROUP_FIELDS, fields);
        return object;
    }

    @Override
    public PhonebookGroup populateWithData(final GridEntityDTO gridEntity) {
        super.populateWithData(gridEntity);
        // Replaces the whole map, dropping any values set before the DTO was read.
        fields = gridEntity.getDataStringMap(PHONEBOOK_GROUP_FIELDS);

        return this;
    }

    @Override
    public String getIdentifier() {
        return PHONEBOOK_GROUP_DB_NAME;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getValue(final String key) {
        return fields.get(key);
    }

    public void setValue(final String key, final String value) {
        fields.put(key, value);
    }

    public void clearValue(final String key) {
        fields.remove(key);
    }

    /**
     * Stores the pair's value under its key, overwriting any earlier value for that key.
     */
    public void setValue(final MapperPair object) {
        fields.put(object.getKey(), object.getValue());
    }
}
