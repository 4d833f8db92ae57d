package io.summa.coligo.grid;

public class BuildConfigGridExtensions {

    /**
     * Release means any non-debug build.
     */
    public static boolean isRelease() {
        return !isDebug();
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Calling is a paid feature, so no build enables it by default: it depends on the account's
     * coligo_mobile setting alone (see SettingsState.hasAccountWithSopho()).
     */
    public static boolean isSophoEnabledByDefault() {
        return false;
    }
}
