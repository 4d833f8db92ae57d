/*
 * Contract for a settings store set up with an Android context, offering a direct getter plus
 * callback-based read, insert, update and delete operations.
 */
package io.summa.coligo.grid.settings;

import android.content.Context;

public interface ISettingsStateProvider {

  void getSettings(SettingsStateProviderCallback callback);

  SettingsState getSettings();

  void initialize(Context context) throws IllegalStateException;

  void insertSettings(SettingsState settingsState, SettingsStateProviderCallback stateChanged);

  void updateSettings(SettingsState settingsState, SettingsStateProviderCallback stateChanged);

  void deleteSettings(SettingsStateProviderCallback stateChanged);

}
