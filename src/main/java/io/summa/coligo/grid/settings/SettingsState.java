/*
 * Settings model stored as a single persisted record: values live in a string map keyed by field
 * name, with nested JSON settings under dotted keys as SettingsMapper produces them. It names
 * known fields, converts to and from GridEntityDTO through the settings_fields entry, and reports
 * a fixed identifier.
 */
package io.summa.coligo.grid.settings;

import android.text.TextUtils;

import io.summa.coligo.grid.BuildConfigGridExtensions;
import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

public final class SettingsState extends PersistableModel {

    /**
     * GLOBAL SETTINGS FIELD NAMES.
     */
    public static final String AREA_CODE = "areacode";

    public static final String AVATAR = "avatar";

    public static final String COLIGO_MOBILE = "coligo_mobile";

    public static final String COLIGO_MOBILE_FREE = "without_softphone";

    public static final String COLIGO_MOBILE_PAID = "with_softphone";

    public static final String COUNTRY_ID = "country_id";

    public static final String DISPLAY_NAME = "displayname";

    public static final String EXTENSION = "extension";

    public static final String PRESENCE_SHOWN = "no";

    public static final String PRESENCE_HIDE = "presence_hide";

    public static final String SETTINGS_FIELDS = "settings_fields";

    public static final String SOFTPHONE_ENDPOINT = "softphone_endpoint";

    public static final String PRESENCE_HIDDEN = "yes";

    public static final String SETTINGS_DB_NAME = "settings_state_db";

    /**
     * Keys are flat field names, dotted for nested JSON settings; the whole map is replaced when
     * data is loaded from a DTO.
     */
    private Map<String, String> fields;

    public SettingsState() {
        super();
        fields = new HashMap<String, String>();
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getValue(final String fieldName) {
        return fields.get(fieldName);
    }

    /**
     * A build-time flag makes this true regardless of the fields; otherwise coligo_mobile must
     * equal with_softphone, so without_softphone or a missing value gives false.
     */
    public boolean hasAccountWithSopho() {
        boolean result = false;

        if (BuildConfigGridExtensions.isSophoEnabledByDefault()) {
            return true;
        }

        if (!TextUtils.isEmpty(fields.get(COLIGO_MOBILE))
                && COLIGO_MOBILE_PAID.equals(fields.get(COLIGO_MOBILE))) {
            result = true;
        }

        return result;
    }

    public void setValue(final String key, final String value) {
        fields.put(key, value);
    }

    public void clearValue(final String key) {
        fields.remove(key);
    }

    public void setValue(final MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    /**
     * The entire field map is stored under the settings_fields entry of the DTO built by the
     * parent class.
     */
    @Override
    public GridEntityDTO instantiate() {
        final GridEntityDTO dto = super.instantiate();

        dto.putDataStringMap(SETTINGS_FIELDS, fields);

        return dto;
    }

    @Override
    public SettingsState populateWithData(final GridEntityDTO data) {
        super.populateWithData(data);
        // Replaces the map with whatever the DTO returns for settings_fields, dropping any values
        // set before.
        fields = data.getDataStringMap(SETTINGS_FIELDS);

        return this;
    }

    /**
     * Every instance reports the same identifier, which is also the name the provider selects
     * stored records by.
     */
    @Override
    public String getIdentifier() {
        return SETTINGS_DB_NAME;
    }

}
