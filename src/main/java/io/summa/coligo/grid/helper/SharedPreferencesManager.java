package io.summa.coligo.grid.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.security.encryption.AES;

import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SharedPreferencesManager base class.
 * <p>
 * This class provides basic functionality for reading and writing to encrypted {@link android.content.SharedPreferences}.
 */

public abstract class SharedPreferencesManager {

    /**
     * Hawk keys under which the generated key and salt UUIDs persist, so the same encryption
     * survives restarts.
     */
    private static final String hawkKey = "SHARED_PREFERENCES_KEY";
    private static final String hawkSalt = "SHARED_PREFERENCES_SALT";
    private static final AtomicBoolean initializing = new AtomicBoolean();
    /**
     * Shared by every manager instance. Until initializeEncryption() sets it, encrypt, decrypt and
     * isEncrypted throw for any non-empty input.
     */
    private static final AtomicReference<AES> encryption = new AtomicReference<>();
    /**
     * The log tag is taken from PersistableModel, so this class logs under that name.
     */
    private static final String tag = PersistableModel.class.getSimpleName();


    protected final SharedPreferences sharedPreferences;
    protected String name;

    /**
     * The name must be non-empty. Each name maps to its own private preferences file.
     */
    public SharedPreferencesManager(Context context, String name) throws IllegalArgumentException {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("No shared preferences name provided");
        }
        this.name = name;
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        sharedPreferences.edit().apply();
    }

    //===================================
    // Getters
    //===================================

    /**
     * Get a boolean from shared preferences.
     *
     * @param key          The key under which the boolean value can be found
     * @param defaultValue The default value of the boolean
     * @return The found boolean or the default value if nothing was found
     * @throws GeneralSecurityException if the re-encryption of the stored item fails
     */
    public boolean getBooleanSharedPreference(String key, boolean defaultValue) throws GeneralSecurityException {

        // If both typed reads below throw, this stays "". It is then stored as "" and parsed as
        // false, whatever defaultValue is.
        String encoded = "";

        // The value may be stored as a plain boolean or as an (encrypted) string
        try {
            // getBoolean throws ClassCastException when the key holds a String, which is how
            // encrypted values are stored. A missing key yields the default, e.g. "true". That
            // text is not encrypted, so the default gets encrypted and persisted below.
            encoded = String.valueOf(sharedPreferences.getBoolean(key, defaultValue));
        } catch (ClassCastException e) {
            try {
                encoded = sharedPreferences.getString(key, "");
            } catch (ClassCastException e1) {
                Log.e(tag, e1.getMessage(), e1);
            }
        }

        // Perform (re-)encryption where needed
        if (!isEncrypted(encoded)) {
            Log.v(tag, getLogEncryptionStart(key));
            // Drops the plain value before the encrypted string is written under the same key.
            sharedPreferences.edit().remove(key).apply();
            // The returned text is the stored encrypted form, so decrypt below reads what was
            // written. Empty input comes back as "".
            encoded = setSharedPreference(key, encoded);
            Log.v(tag, getLogEncryptionEnd(key));
        }

        // Return value always decrypted
        return Boolean.parseBoolean(decrypt(encoded));
    }

    /**
     * Get a int from shared preferences.
     *
     * @param key          The key under which the integer value can be found
     * @param defaultValue The default value of the integer
     * @return The found integer or the default value if nothing was found
     * @throws GeneralSecurityException if the re-encryption of the stored item fails
     * @throws NumberFormatException    if shared preference is neither integer nor encrypted integer
     */
    public int getIntSharedPreference(String key, int defaultValue) throws GeneralSecurityException, NumberFormatException {
        // If both typed reads below throw, this stays "". parseInt("") then throws
        // NumberFormatException.
        String encoded = "";

        // The value may be stored as a plain integer or as an (encrypted) string
        try {
            // A missing key yields the default, e.g. "5". That is then encrypted and written back
            // on this same call.
            encoded = String.valueOf(sharedPreferences.getInt(key, defaultValue));
        } catch (ClassCastException e) {
            try {
                encoded = sharedPreferences.getString(key, "");
            } catch (ClassCastException e1) {
                Log.e(tag, e1.getMessage(), e1);
            }
        }

        // Perform (re-)encryption where needed
        if (!isEncrypted(encoded)) {
            Log.v(tag, getLogEncryptionStart(key));
            sharedPreferences.edit().remove(key).apply();
            encoded = setSharedPreference(key, encoded);
            Log.v(tag, getLogEncryptionEnd(key));
        }

        // Return value always decrypted
        return Integer.parseInt(decrypt(encoded));
    }

    /**
     * Get a string from shared preferences.
     *
     * @param key          The key under which the string value can be found
     * @param defaultValue The default value of the string
     * @return The found string or the default value if nothing was found
     * @throws GeneralSecurityException if the re-encryption of the stored item fails
     */
    public String getStringSharedPreference(String key, String defaultValue) throws GeneralSecurityException {
        String encoded;
        try {
            // A missing key returns defaultValue, which is then encrypted and stored. A null or
            // empty result is stored as "" and returned as "".
            encoded = sharedPreferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(tag, e.getMessage(), e);
            encoded = "";
        }

        // Perform (re-)encryption where needed
        if (!isEncrypted(encoded)) {
            Log.v(tag, getLogEncryptionStart(key));
            sharedPreferences.edit().remove(key).apply();
            setSharedPreference(key, encoded);
            Log.v(tag, getLogEncryptionEnd(key));
            // Unlike the other getters, this re-reads the stored value instead of using the
            // setter's return value.
            encoded = sharedPreferences.getString(key, defaultValue);
        }

        // Return value always decrypted
        return decrypt(encoded);
    }

    //===================================
    // Setters
    //===================================

    /**
     * Add a boolean to shared preferences
     *
     * @param key   The key under which the boolean value is stored
     * @param value The value to be stored
     * @throws GeneralSecurityException if the encryption of the item fails
     */
    public void setSharedPreference(String key, boolean value) throws GeneralSecurityException {
        setSharedPreference(key, String.valueOf(value));
    }

    /**
     * Add an integer to shared preferences
     *
     * @param key   The key under which the integer value is stored
     * @param value The value to be stored
     * @throws GeneralSecurityException if the encryption of the item fails
     */
    public void setSharedPreference(String key, int value) throws GeneralSecurityException {
        setSharedPreference(key, String.valueOf(value));
    }

    /**
     * Add a string to shared preferences.
     *
     * @param key   The key under which the string value is stored
     * @param value The item to be stored
     * @throws GeneralSecurityException if the encryption of the item fails
     * @return The encrypted item
     */
    public String setSharedPreference(String key, String value) throws GeneralSecurityException {
        // Perform encryption
        String encoded;
        // Null or empty values are stored as plain "". isEncrypted("") is false, so every later
        // read of such a key repeats the migration step.
        if (TextUtils.isEmpty(value)) {
            encoded = "";
        } else {
            encoded = encrypt(value);
        }

        // Store item
        sharedPreferences.edit().putString(key, encoded).apply();
        return encoded;
    }

    /**
     * Clear all shared preferences
     */
    public void resetSharedPreferences() {
        // Clears only this file. The key and salt kept in Hawk are left as they are.
        sharedPreferences.edit().clear().apply();
    }

    //===================================
    // Encryption methods
    //===================================

    /**
     * Encrypt a String by using AES encryption with a salt that is appended at the end.
     *
     * @param source The String to be encrypted
     * @return The encrypted string with salt
     * @throws GeneralSecurityException if the AES class is not (properly) initialized
     */
    protected String encrypt(String source) throws GeneralSecurityException {
        // Empty input short-circuits, so it works even before the AES instance exists.
        if (TextUtils.isEmpty(source)) {
            return "";
        }

        AES encryption = SharedPreferencesManager.encryption.get();
        if (encryption == null) {
            throw new GeneralSecurityException("No AES instance available");
        }

        // The salt is appended as a plain suffix. That suffix is the only marker isEncrypted looks
        // for.
        return encryption.encrypt(source) + encryption.getSalt();
    }

    /**
     * Decrypt an encrypted String that has a salt at the end.
     *
     * @param source The String to be decrypted
     * @return The decrypted string
     * @throws GeneralSecurityException if the AES class is not (properly) initialized
     */
    protected String decrypt(String source) throws GeneralSecurityException {
        if (TextUtils.isEmpty(source)) {
            return "";
        }

        // Retrieve encryption and salt
        AES encryption = SharedPreferencesManager.encryption.get();
        if (encryption == null) {
            throw new GeneralSecurityException("No AES instance available");
        }

        // Return the decrypted item, having removed the salt
        return encryption.decrypt(source.replace(encryption.getSalt(), ""));
    }

    /**
     * Check if a String is encrypted.
     *
     * @param source The String to verify
     * @return true if String is encrypted, false if not
     * @throws GeneralSecurityException if the AES class is not (properly) initialized
     */
    protected boolean isEncrypted(String source) throws GeneralSecurityException {
        if (TextUtils.isEmpty(source)) {
            return false;
        }

        // Retrieve encryption and salt
        AES encryption = SharedPreferencesManager.encryption.get();
        if (encryption == null) {
            throw new GeneralSecurityException("No AES instance available");
        }

        // If there is a salt recognized, it is encrypted
        return (source.endsWith(encryption.getSalt()));
    }

    //===================================
    // Initialization
    //===================================

    /**
     * Initialize the AES encryption using a random UUID key and salt.
     * The identifiers are stored into Hawk.
     *
     * @throws SecurityException if storage or retrieval of the identifiers to Hawk fails
     */
    public static synchronized void initializeEncryption() throws SecurityException {
        // The method is synchronized, so a concurrent caller waits here rather than seeing the
        // flag mid-run.
        if (initializing.get()) {
            return;
        }
        initializing.set(true);
        try {
            Log.v(tag, "Initializing encryption");

            // Retrieve key and salt from Hawk
            UUID key = Hawk.get(hawkKey);
            UUID salt;

            // Generate new key and salt if not yet available
            if (key == null) {
                Log.v(tag, "Encryption parameters will be generated");

                key = UUID.randomUUID();
                salt = UUID.randomUUID();

                // The key is written before the salt.
                if (!Hawk.put(hawkKey, key)) {
                    throw new SecurityException("Could not initialize encryption key");
                } else if (!Hawk.put(hawkSalt, salt)) {
                    throw new SecurityException("Could not initialize encryption salt (1)");
                }
            } else {
                Log.v(tag, "Encryption parameters are available");

                salt = Hawk.get(hawkSalt);
                if (salt == null) {
                    throw new SecurityException("Could not initialize encryption salt (2)");
                }
            }

            // Create our static encryption instance common for all shared preferences
            if (encryption.get() == null) {
                // UUID.toString() gives 36-character strings, which become the AES key and salt
                // inputs.
                String keyString = key.toString();
                String saltString = salt.toString();
                encryption.set(new AES(keyString, saltString));
            }

            Log.i(tag, "Encryption initialized");
        } finally {
            initializing.set(false);
        }
    }

    //===================================
    // Utils
    //===================================

    private String getLogEncryptionStart(String key) {
        return String.format("Encryption, migrating '%s', start", key);
    }

    private String getLogEncryptionEnd(String key) {
        return String.format("Encryption, migrating '%s', end", key);

    }
}
