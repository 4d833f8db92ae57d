/*
 * Wraps the generated BuildConfig flags in build checks. A release is simply any non-debug build,
 * so isProductionAndRelease holds only for a non-debug build of the "production" flavor.
 */
package io.summa.coligo.softphone.util;

import io.summa.coligo.softphone.BuildConfig;

public class BuildConfigAppExtensions {

    public static boolean isRelease() {
        return !isDebug();
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static boolean isProduction() {
        return BuildConfig.FLAVOR.equals("production");
    }

    public static boolean isProductionAndRelease() {
        return isProduction() && isRelease();
    }

    public static String getFlavor() {
        return BuildConfig.FLAVOR;
    }
}
