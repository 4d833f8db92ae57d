/*
 * Ties the encrypted preference store to one fixed preferences file and adds a call-notification
 * metric kept as a plain string set, outside the base class's encryption. Add reads the stored set
 * into a copy, adds one entry and writes the copy back. Get returns what is stored, and reset
 * overwrites the set with an empty one.
 */
package io.summa.coligo.grid.helper;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesManagerImpl extends SharedPreferencesManager {

    public static final String PREF_CALL_NOTIFICATION_METRIC = "call_notification_metric";
    public static final String PREF_ENABLE_CALLS             = "enable_calls";
    public static final String PREF_MOBILE_DEVICE            = "mobile_device";
    public static final String PREF_MOBILE_DEVICE_OVERRIDE   = "mobile_device_override";
    private static final String PREF_SHARED_PREFERENCES_NAME = "io.summa.coligo.grid.preferences";
    public static final String PREF_USER_LOGGED_IN           = "user_logged_in";
    public static final String PREF_USE_INTERNAL_MEMORY      = "use_internal_memory";


    public SharedPreferencesManagerImpl(Context context) throws IllegalArgumentException {
        super(context, PREF_SHARED_PREFERENCES_NAME);
    }

    //===================================
    // Call metrics
    //===================================

    public void addCallFromPushPreference(String chatId, long lastMessageReceived) {
        // Copy the stored set, the instance returned by getStringSet must not be modified
        Set<String> preferences = new HashSet<>(
                sharedPreferences.getStringSet(PREF_CALL_NOTIFICATION_METRIC, new HashSet<String>()));
        // Example: chat id abc with time 1500 gives the entry abc_1500; adding the same pair again
        // leaves the set unchanged.
        preferences.add(chatId + "_" + lastMessageReceived);
        sharedPreferences.edit().putStringSet(PREF_CALL_NOTIFICATION_METRIC, preferences).apply();
    }

    public Set<String> getCallFromPushPreference() {
        // Returns the stored instance, not a copy, so callers must not modify it, for the same
        // reason add copies it.
        return sharedPreferences.getStringSet(PREF_CALL_NOTIFICATION_METRIC, new HashSet<String>());
    }

    public void resetCallFromPushPreference() {
        Set<String> empty = new HashSet<>();
        // Stores an empty set instead of removing the key; get returns an empty set in both cases.
        sharedPreferences.edit().putStringSet(PREF_CALL_NOTIFICATION_METRIC, empty).apply();
    }
}
