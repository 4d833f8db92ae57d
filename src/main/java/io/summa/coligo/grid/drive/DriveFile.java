/*
 * Persistable description of a stored drive file whose attributes live in one string map.
 * instantiate writes the map under the "fields" key, populateWithData replaces it from an entity,
 * and the typed getters read its keys.
 */
package io.summa.coligo.grid.drive;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.HashMap;
import java.util.Map;

public final class DriveFile extends PersistableModel {
    public static final String FILES_DB_NAME = "files";

    public static final String FILE_FIELDS = "fields";
    public static final String FILE_ID = "file_id";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String TYPE = "type";

    /**
     * Values are strings only, so SIZE comes back as text rather than a number.
     */
    private Map<String, String> fields = new HashMap<>();

    public Map<String, String> getFields() {
        return this.fields;
    }

    public String getType() {
        // This and the other getters return null when their key is absent from the map.
        return this.fields.get(TYPE);
    }

    public String getSize() {
        return this.fields.get(SIZE);
    }

    public String getName() {
        return this.fields.get(NAME);
    }

    public String getFileId() {
        return this.fields.get(FILE_ID);
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO grid = super.instantiate();

        grid.putDataStringMap(FILE_FIELDS, fields);

        return grid;
    }

    @Override
    public DriveFile populateWithData(GridEntityDTO grid) {
        super.populateWithData(grid);

        fields = grid.getDataStringMap(FILE_FIELDS);

        return this;
    }

    @Override
    public String getIdentifier() {
        return FILES_DB_NAME;
    }
}
