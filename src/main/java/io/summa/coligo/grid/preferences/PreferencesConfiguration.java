/*
 * Immutable pair of a preferences file key and an access mode, read by PreferencesProvider to open
 * SharedPreferences.
 */
package io.summa.coligo.grid.preferences;

public class PreferencesConfiguration {

    /**
     * Passed unchanged as the mode argument of Context.getSharedPreferences.
     */
    private final int mode;
    private final String key;

    public PreferencesConfiguration(int mode, String key) {
        this.mode = mode;
        this.key = key;
    }

    public int getMode() {
        return mode;
    }

    public String getKey() {
        return key;
    }

}
