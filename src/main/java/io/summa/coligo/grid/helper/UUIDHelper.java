/*
 * Keeps one device identifier in Hawk: get creates and stores a random UUID when none is stored
 * and otherwise returns the stored one. Clear deletes it, so the next get creates a new one.
 */
package io.summa.coligo.grid.helper;

import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import java.util.UUID;

public class UUIDHelper {
    private static final String KEY = "KEY_IDENTIFIER_DEVICE";
    public static final String TAG = "UUIDHelper";

    public static String getUniqueIdentifier() {
        String identifier = Hawk.get(KEY, "");
        if (TextUtils.isEmpty(identifier)) {
            identifier = UUID.randomUUID().toString();
            // The result of put is not checked; if the write fails, the next call generates a
            // different identifier.
            Hawk.put(KEY, identifier);
            Log.i(TAG, "Device ID (new): " + identifier);
        } else {
            Log.i(TAG, "Device ID (existing): " + identifier);
        }

        return identifier;
    }

    public static void clearUniqueIdentifier() {
        Log.i(TAG, "Device ID (cleared)");
        Hawk.delete(KEY);
    }
}
