/*
 * Persists per-command version strings as one record. A map keyed by class simple name and command
 * name is written into the entity under a single field by instantiate and read back whole by
 * populateWithData. Unset versions read as "0".
 */
package io.summa.coligo.grid.diff;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.HashMap;
import java.util.Map;

public final class DiffVersion extends PersistableModel {
    private static final String DIFF_VERSION_FIELDS = "diff_fields";

    public static final String DIFF_VERSION_DB_NAME = "diff_version";

    /**
     * populateWithData reassigns this field, so a map obtained earlier from getVersions no longer
     * reflects the loaded state.
     */
    private Map<String, String> versions = new HashMap<String, String>();

    public void setVersion(Class<?> classType, String commandName, String version) {
        versions.put(buildKey(classType, commandName), version);
    }

    public String getVersion(Class<?> classType, String commandName) {
        String version = versions.get(buildKey(classType, commandName));
        // An unset key yields "0", for example getVersion(DriveFile.class, "list") before any
        // setVersion.
        return version != null ? version : "0";
    }

    public Map<String, String> getVersions() {
        return this.versions;
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO grid = super.instantiate();

        grid.putDataStringMap(DIFF_VERSION_FIELDS, versions);

        return grid;
    }

    @Override
    public PersistableModel populateWithData(GridEntityDTO grid) {
        super.populateWithData(grid);

        versions = grid.getDataStringMap(DIFF_VERSION_FIELDS);

        return this;
    }

    @Override
    public String getIdentifier() {
        return DIFF_VERSION_DB_NAME;
    }

    private String buildKey(Class<?> classType, String commandName) {
        // Only the simple name is used, so DriveFile with command "list" gives "DriveFile.list",
        // and same-named classes in different packages share keys.
        return classType.getSimpleName() + "." + commandName;
    }

    public boolean isValidIncrement(int localVersion, int remoteVersion) {
        // True for the initial 0/0 pair or an exact +1 step: 3 to 4 passes, while 3 to 3 and 3 to
        // 5 fail.
        return ((localVersion == 0 && remoteVersion == 0) || (remoteVersion == localVersion + 1));
    }
}
