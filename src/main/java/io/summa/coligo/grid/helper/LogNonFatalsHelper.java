/*
 * Sends error messages to the Android log under the simple name of the given class.
 */
package io.summa.coligo.grid.helper;

import android.util.Log;

import io.summa.coligo.grid.BuildConfigGridExtensions;

/**
 * Helper class for log non fatals checking and logging.
 */
public class LogNonFatalsHelper {

    /**
     * Always logs, whatever the build type.
     */
    public static void log(Class c, String message, Throwable t) {
        Log.e(c.getSimpleName(), message, t);

        if(BuildConfigGridExtensions.isRelease()) {

        }
    }

    /**
     * Logs only in debug builds, and drops the throwable argument when it is null.
     */
    public static void log(Class c, String message, Throwable t, boolean close) {
        if (BuildConfigGridExtensions.isDebug()) {
            if (t == null) {
                Log.e(c.getSimpleName(), message);
            } else {
                Log.e(c.getSimpleName(), message, t);
            }
        }

        if (BuildConfigGridExtensions.isRelease()) {

        }
    }
}
