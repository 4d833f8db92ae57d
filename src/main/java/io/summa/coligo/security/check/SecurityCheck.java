/*
 * Decides whether the device shows signs of root by running four checks in a fixed order on a
 * caller-supplied executor and reporting one boolean to a SecurityCheckCallback. The first check
 * that finds something ends the run. A file, package or system property that cannot be read counts
 * as no sign. Each check logs what it found, and nothing is cached, so every checkSecurity call
 * runs all of them again.
 */
package io.summa.coligo.security.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Looks for signs that the device is rooted: su binaries and Superuser apps in the usual places,
 * root manager apps, a build signed with test keys, and a debuggable build with adb running as
 * root (ro.debuggable=1 with ro.secure=0). Emulators as such are not flagged.
 */
public class SecurityCheck {

    /**
     * Each path is probed with File.exists and the first one that exists ends the search with
     * true. A path the app is not allowed to inspect is skipped and counts as absent.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su-backup",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/cache/su",
            "/data/su",
            "/dev/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/SuperSU/SuperSU.apk"
    };

    /**
     * Probed one by one through PackageManager. Any single installed package is enough to report
     * the device as compromised.
     */
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root"
    };

    private final String tag = SecurityCheck.class.getSimpleName();

    private final Context context;

    private final Executor executor;

    public SecurityCheck(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Runs the checks on the executor and hands the result to the callback there.
     */
    public void checkSecurity(final SecurityCheckCallback callback) {
        // The checks touch the file system and PackageManager, so they run on the given executor.
        // The callback is invoked on that executor's thread, which need not be the main thread, so
        // a caller that updates UI must switch threads itself.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean compromised = isCompromised();
                Log.d(tag, "Security check done, compromised: " + compromised);
                callback.onCheck(compromised);
            }
        });
    }

    private boolean isCompromised() {
        // The || chain short-circuits: the plain string test on the build tags runs first, and
        // once any check returns true the later ones are not run.
        return hasTestKeys() || hasSuFiles() || hasRootPackages() || isInsecureDebuggableBuild();
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null TAGS value counts as not found.
        boolean found = tags != null && tags.contains("test-keys");
        if (found) {
            Log.w(tag, "Build is signed with test keys");
        }
        return found;
    }

    private boolean hasSuFiles() {
        for (String path : SU_PATHS) {
            try {
                if (new File(path).exists()) {
                    Log.w(tag, "Found " + path);
                    return true;
                }
            } catch (SecurityException e) {
                // A SecurityException on one path does not stop the loop; that path is treated as
                // absent.
                Log.v(tag, "No access to " + path);
            }
        }
        return false;
    }

    private boolean hasRootPackages() {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // Flags 0 asks for no extra package data. Only whether the call throws
                // NameNotFoundException matters.
                packageManager.getPackageInfo(packageName, 0);
                Log.w(tag, "Found root manager app " + packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private boolean isInsecureDebuggableBuild() {
        // Both conditions must hold. A property that cannot be read comes back as "", which equals
        // neither "1" nor "0", so a failed read never flags the device.
        boolean insecure = "1".equals(getSystemProperty("ro.debuggable"))
                && "0".equals(getSystemProperty("ro.secure"));
        if (insecure) {
            Log.w(tag, "Build is debuggable and adb runs as root");
        }
        return insecure;
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties; empty when it
     * cannot be read.
     */
    private String getSystemProperty(String name) {
        try {
            // The class is not in the public SDK, so it is looked up by name and its static
            // get(String) is invoked with a null receiver. Any reflection failure ends in the
            // catch below.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            Log.v(tag, "Could not read " + name + ": " + e);
            return "";
        }
    }
}
