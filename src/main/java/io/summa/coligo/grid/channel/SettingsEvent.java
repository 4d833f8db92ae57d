package io.summa.coligo.grid.channel;

/**
 * Events of the settings channel.
 */
public final class SettingsEvent extends ChannelEvent {
	/**
	 * Settings state event.
	 */
	public static final SettingsEvent SETTINGS_STATE = new SettingsEvent(2);
	/**
	 * Event indicating that own presence updated.
	 */
	public static final SettingsEvent PRESENCE_UPDATED = new SettingsEvent(3);
	/**
	 * Event indicating that an error on updating presence.
	 */
	public static final SettingsEvent PRESENCE_UPDATE_ERROR = new SettingsEvent(4);
	/**
	 * Event indicating that job title changed.
	 */
	public static final SettingsEvent JOB_TITLE_UPDATED = new SettingsEvent(5);
	/**
	 * Error updating job title.
	 */
	public static final SettingsEvent JOB_TITLE_UPDATE_ERROR = new SettingsEvent(6);
	/**
	 * Event indicating that own state updated.
	 */
	public static final SettingsEvent STATE_UPDATED = new SettingsEvent(7);

	/**
	 * Codes start at 2 because 0 and 1 are ERROR and JOINED, which GridChannel handles itself. New
	 * events must avoid them.
	 */
	private SettingsEvent() {
	}

	private SettingsEvent(int event) {
		super(event);
	}
}
