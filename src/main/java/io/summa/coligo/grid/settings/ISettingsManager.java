/*
 * Contract for changing the job title and presence visibility and for adding or removing settings
 * listeners.
 */
package io.summa.coligo.grid.settings;

import io.summa.coligo.grid.channel.SettingsListener;

public interface ISettingsManager {

  void setJobTitle(String jobTitle);

  void setPresenceState(boolean hidden);

  void subscribe(SettingsListener listener);

  void unsubscribe(SettingsListener listener);

}
