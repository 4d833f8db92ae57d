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
     * @param hidden true when presence is now hidden.
     */
    void onPresenceUpdated(boolean hidden);

    /**
     * An error on updating presence.
     * @param shown true when presence is still shown after the failed update.
     */
    void onPresenceUpdateError(boolean shown);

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
