/*
 * Default provider that opens SharedPreferences by passing the configuration's key as the file
 * name and its mode, unchanged, to Context.getSharedPreferences.
 */
package io.summa.coligo.grid.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesProvider implements IPreferencesProvider {

    @Override
    public SharedPreferences obtain(Context context, PreferencesConfiguration configuration) {
        return context.getSharedPreferences(configuration.getKey(), configuration.getMode());
    }

}
