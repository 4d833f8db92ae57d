/*
 * Contract for applying a settings diff operation to a settings state, returning a boolean
 * outcome.
 */
package io.summa.coligo.grid.settings;

public interface DiffSettingsMapper {

  boolean performSettingsDiffOperation(SettingsDiffOperation operation, SettingsState state);

}
