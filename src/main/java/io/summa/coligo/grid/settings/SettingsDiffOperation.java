/*
 * Settings diff operation whose removed entries are lists of path segments, as SettingsMapper
 * consumes them.
 */
package io.summa.coligo.grid.settings;

import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class SettingsDiffOperation extends DiffOperation<String, String, List<String>> {

}
