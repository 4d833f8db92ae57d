/*
 * Holds shared integer constants: a permission-settings request code and two activity-finish
 * values.
 */
package io.summa.coligo.softphone.util;

public class Config {
    public static final int REQUEST_PERMISSION_SETTING = 1;
    public static final int BUSY_ACTIVITY_FINISH = 3000;
    public static final int DELAY_ACTIVITY_FINISH = 1000;
}
