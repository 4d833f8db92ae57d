/*
 * Abstracts how SharedPreferences are obtained from a context and a mode-and-key configuration.
 */
package io.summa.coligo.grid.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public interface IPreferencesProvider {

    SharedPreferences obtain(Context context, PreferencesConfiguration configuration);

}
