/*
 * Presence states held as plain string constants rather than an enum, so any string can be passed
 * wherever one of these statuses is expected.
 */
package io.summa.coligo.grid.presence;

/**
 * Presence status values.
 */
public class PresenceStatus {

  public static final String ONLINE = "online";
  public static final String OFFLINE = "offline";
  public static final String ON_DEVICE = "on-device";
  public static final String AWAY = "away";
  public static final String BUSY = "busy";

}
