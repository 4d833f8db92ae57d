package io.summa.coligo.grid.channel;

import io.summa.coligo.grid.settings.SettingsState;

/**
 * Listener for Settings updates.
 */
public interface SettingsListener {
    /**
     * Settings state was received.
     * @param settingsState settings state.
     */
    void onSettingsReceived(SettingsState settingsState);

    /**
     * Presence updated.
     * @param presence presence state.
     */
    void onPresenceUpdated(boolean presence);

    /**
     * An error on updating presence.
     * @param occupied desired occupied state.
     */
    void onPresenceUpdateError(boolean occupied);

    /**
     * Job title update.
     * @param jobTitle new job title.
     */
    void onJobTitleUpdated(String jobTitle);

    /**
     * Error updating Job title.
     * @param jobTitle job title.
     */
    void onJobTitleUpdateError(String jobTitle);
}
