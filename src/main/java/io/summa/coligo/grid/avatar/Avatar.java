/*
 * Holds an avatar's settings as a flat string map whose keys join a prefix with a part name, and
 * builds upload and download links from them. It persists through PersistableModel: instantiate
 * writes the map into a GridEntityDTO under AVATAR_FIELDS, and populateWithData reads it back.
 */
package io.summa.coligo.grid.avatar;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

public final class Avatar extends PersistableModel {

    public static final String AVATAR_DB_NAME = "avatar_state_db";

    public static final String AVATAR_FIELDS = "avatar_fields";
    public static final String ADDRESS = "address";
    /**
     * Prefixes are joined directly to part names, so UPLOAD_PREFIX + PORT gives the key
     * "upload.port".
     */
    public static final String UPLOAD_PREFIX = "upload.";
    public static final String DOWNLOAD_PREFIX = "download.";
    public static final String PATH = "path";
    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";
    public static final String TOKEN = "token";

    /**
     * Each field is a pair of key value, for example "download.path" -> "test/path/to/asset".
     *
     * key value pairs can be added/removed using {@link #setValue(String, String)}} or {@link #clearValue(String)}
     * or a {@link MapperPair} directly
     * {@link #setValue(MapperPair)}
     */
    private Map<String, String> fields = new HashMap<>();

    /**
     * Returns the live map, so changes made through it change this avatar.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void setValue(MapperPair mapperPair) {
        fields.put(mapperPair.getKey(), mapperPair.getValue());
    }

    public String getUploadLink() {
        return fields.get(UPLOAD_PREFIX + PROTOCOL) + "://"
                + fields.get(UPLOAD_PREFIX + ADDRESS) + ":"
                + fields.get(UPLOAD_PREFIX + PORT) + "/"
                + fields.get(UPLOAD_PREFIX + PATH) + "?token="
                + fields.get(UPLOAD_PREFIX + TOKEN);
    }

    public String getDownloadLink() {
        return fields.get(DOWNLOAD_PREFIX + PROTOCOL) + "://"
                + fields.get(DOWNLOAD_PREFIX + ADDRESS) + ":"
                + fields.get(DOWNLOAD_PREFIX + PORT)
                + fields.get(DOWNLOAD_PREFIX + PATH);
    }

    public String getAvatarDownloadLink(String imgName) {
        return getDownloadLink() + imgName;
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();

        dto.putDataStringMap(AVATAR_FIELDS, fields);

        return dto;
    }

    @Override
    public Avatar populateWithData(GridEntityDTO data) {
        super.populateWithData(data);

        // Replaces the whole map with the one stored in the DTO, which drops any keys set earlier.
        fields = data.getDataStringMap(AVATAR_FIELDS);

        return this;
    }

    @Override
    public String getIdentifier() {
        return AVATAR_DB_NAME;
    }
}
