/*
 * Holds an entity's uuid and name plus named values grouped by kind into ordered maps, lists and
 * nested maps, with string and integer values stored encrypted. The put methods turn each value
 * into a string, pass non-empty ones through encrypt and store them. The get methods look values
 * up and pass them through decrypt. One AES instance serves every instance; the static initializer
 * builds it once from a seed and salt that are generated on first run and kept in Hawk. Encrypted
 * text is the ciphertext followed by the salt, so decrypt can tell it apart from plain text stored
 * when no cipher was available.
 */
package io.summa.coligo.grid.database;

import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import io.summa.coligo.security.encryption.AES;
import io.summa.coligo.security.encryption.LightAES;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Data transfer object for grid entities.
 */
public final class GridEntityDTO {

    /**
     * Set while initializeEncryption runs, so a nested call on the same thread returns at once
     * instead of building the parameters again.
     */
    private static final AtomicBoolean initializing = new AtomicBoolean();
    private static final String hawkKey = "GRID_DTO_S_KEY";
    private static final String hawkSalt = "GRID_DTO_S_SALT";
    /**
     * Salt read from or written to Hawk at start-up; isEncrypted checks stored values for it as a
     * suffix. It stays null until initialization gets this far, and then isEncrypted reports false
     * for every value.
     */
    private static String encryptionSalt;
    /**
     * Cipher shared by every instance and set at most once by initializeEncryption. While it is
     * null, encrypt and decrypt pass data through unchanged.
     */
    private static final AtomicReference<AES> encryption = new AtomicReference<>();
    private static final String tag = GridEntityDTO.class.getSimpleName();

    static {
        initializeEncryption();
    }

    /**
     * Values of every kind are kept as strings keyed by data name, and LinkedHashMap keeps the
     * order in which names were first put. Within this class only strings, integers, stringLists
     * and stringMaps are filled by put methods; the other maps come in through their setters as
     * given.
     */
    private Map<String, String> longs = new LinkedHashMap<>();
    private Map<String, String> bytes = new LinkedHashMap<>();
    private Map<String, String> floats = new LinkedHashMap<>();
    private Map<String, String> doubles = new LinkedHashMap<>();
    private Map<String, String> strings = new LinkedHashMap<>();
    private Map<String, String> booleans = new LinkedHashMap<>();
    private Map<String, String> integers = new LinkedHashMap<>();

    private Map<String, List<String>> longLists = new LinkedHashMap<>();
    private Map<String, List<String>> byteLists = new LinkedHashMap<>();
    private Map<String, List<String>> floatLists = new LinkedHashMap<>();
    private Map<String, List<String>> doubleLists = new LinkedHashMap<>();
    private Map<String, List<String>> stringLists = new LinkedHashMap<>();
    private Map<String, List<String>> integerLists = new LinkedHashMap<>();
    private Map<String, List<String>> booleanLists = new LinkedHashMap<>();

    private Map<String, Map<String, String>> longMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> byteMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> floatMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> stringMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> doubleMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> integerMaps = new LinkedHashMap<>();
    private Map<String, Map<String, String>> booleanMaps = new LinkedHashMap<>();

    /**
     * Copied from the persistable's getUuid and getIdentifier by the public constructor; the
     * no-argument constructor leaves both blank.
     */
    private String uuid;
    private String entity;

    /**
     * Creates an empty DTO with blank uuid and entity.
     */
    GridEntityDTO() {
        uuid = "";
        entity = "";
    }

    /**
     * Creates a GridEntityDTO for an entity.
     *
     * @param persistable entity implementing persistable
     */
    public GridEntityDTO(final Persistable<?> persistable) {
        this.uuid = persistable.getUuid();
        this.entity = persistable.getIdentifier();
    }

    /**
     * Gets string data decrypted.
     *
     * @param name name of the data
     * @return resulting string
     */
    public String getDataString(final String name) {
        // A missing name hands null to decrypt, which returns the empty string, so absent and
        // empty values read the same.
        return decrypt(strings.get(name));
    }

    /**
     * Puts encrypted string data to the dto.
     *
     * @param name name of the data
     * @param data data string
     */
    public void putDataString(final String name,
                              final String data) {
        String content;
        // Null or empty data is stored as an empty string rather than encrypted, so it reads back
        // as empty.
        if (TextUtils.isEmpty(data)) {
            content = "";
        } else {
            content = encrypt(data);
        }
        strings.put(name, content);
    }

    /**
     * Puts encrypted integer data to the dto.
     *
     * @param name name of the data
     * @param data data integer
     */
    public void putDataInt(final String name,
                           final Integer data) {
        // Example: 42 becomes "42" and is stored encrypted, while null is stored as an empty
        // string. getDataInteger reads the empty string back as 0, so null and 0 cannot be told
        // apart after a round trip.
        String dataString;
        if (data != null) {
            dataString = data.toString();
        } else {
            dataString = "";
        }
        String content;
        if (!TextUtils.isEmpty(dataString)) {
            content = encrypt(dataString);
        } else {
            content = "";
        }
        integers.put(name, content);
    }

    /**
     * Puts list of encrypted data strings to the dto.
     *
     * @param name name of the data
     * @param data data string list
     */
    public void putDataStringList(final String name,
                                  final List<String> data) {
        // A null list stores an empty list under the name. Null or empty elements stay in place as
        // empty strings, so element positions are preserved.
        List<String> strings = new LinkedList<>();
        if (data != null) {
            String content;
            for (String string : data) {
                if (TextUtils.isEmpty(string)) {
                    content = "";
                } else {
                    content = encrypt(string);
                }
                strings.add(content);
            }
        }
        stringLists.put(name, strings);
    }

    /**
     * Puts a map of (key + encrypted data string field) to the dto.
     *
     * @param name name of the data
     * @param data data string map
     */
    public void putDataStringMap(final String name,
                                 final Map<String, String> data) {
        Map<String, String> stringMap = new LinkedHashMap<>();
        if (data != null) {
            // Entries whose value is null are left out of the stored map, while empty values are
            // kept as empty strings.
            for (String key : data.keySet()) {
                String string = data.get(key);
                if (string == null) {
                    continue;
                }
                String content;
                if (TextUtils.isEmpty(string)) {
                    content = "";
                } else {
                    content = encrypt(string);
                }
                stringMap.put(key, content);
            }
        }
        stringMaps.put(name, stringMap);
    }

    /**
     * Gets integer data decrypted.
     *
     * @param name name of the data
     * @return resulting integer
     */
    public Integer getDataInteger(final String name) {
        String data = integers.get(name);
        // A missing or empty entry returns 0 without decrypting. If the decrypted text is not a
        // number, for example because decryption failed and the stored text came back unchanged,
        // the exception is logged and 0 is returned.
        if (!TextUtils.isEmpty(data)) {
            int result = 0;
            try {
                result = Integer.valueOf(decrypt(data));
            } catch (NumberFormatException ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
            return result; // NumberFormatException puts the value to 0
        }
        return 0;
    }

    /**
     * Gets a list of string data decrypted.
     *
     * @param name name of the data
     * @return resulting string list
     */
    public List<String> getDataStringList(final String name) {
        List<String> list = stringLists.get(name);
        // A new list is built on every call and is empty when the name is missing, so callers can
        // change it without touching the stored encrypted values.
        List<String> result = new LinkedList<>();
        if (list != null) {
            for (String string : list) {
                try {
                    result.add(decrypt(string));
                } catch (NumberFormatException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }
        return result;
    }

    /**
     * Gets a map of String data decrypted.
     *
     * @param name name of the data
     * @return resulting string map
     */
    public Map<String, String> getDataStringMap(String name) {
        Map<String, String> map = stringMaps.get(name);
        // Builds a fresh map in the stored key order; decrypt turns a null or empty value into an
        // empty string.
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            String string;
            for (String key : map.keySet()) {
                try {
                    string = map.get(key);
                    result.put(key, decrypt(string));
                } catch (NumberFormatException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }
        return result;
    }

    /**
     * Gets uuid of the entity.
     *
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets uuid for the entity.
     *
     * @param uuid uuid to be set
     */
    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /**
     * Gets name of the entity.
     *
     * @return entity name
     */
    public String getEntity() {
        return entity;
    }

    /**
     * Sets entity name.
     *
     * @param entity entity name to be set
     */
    public void setEntity(final String entity) {
        this.entity = entity;
    }

    /**
     * Returns the ciphertext with the cipher's salt appended, which is the suffix isEncrypted
     * later looks for. With no cipher, or on a GeneralSecurityException, the plain data is
     * returned, so the value is stored readable rather than lost.
     */
    protected String encrypt(final String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        AES aes = encryption.get();
        String result;
        if (aes != null) {
            try {
                result = aes.encrypt(data);
                result += aes.getSalt();
            } catch (GeneralSecurityException ex) {
                result = data;
                Log.e(tag, ex.getMessage(), ex);
            }
        } else {
            // at least, if it is null, do not break it, but result plain data
            result = data;
        }
        return result;
    }

    /**
     * Null or empty input gives an empty string. Data without the salt suffix is returned as is,
     * which lets plain values stored by the fallbacks in encrypt read back. For encrypted data the
     * salt text is removed with String.replace before decrypting, and on failure the stored text
     * is returned unchanged.
     */
    protected String decrypt(final String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        String result;
        if (isEncrypted(data)) {
            AES aes = encryption.get();
            if (aes != null) {
                try {
                    String salt = aes.getSalt();
                    result = data.replace(salt, "");
                    result = aes.decrypt(result);
                } catch (GeneralSecurityException ex) {
                    result = data;
                    Log.e(tag, ex.getMessage(), ex);
                }
            } else {
                // at least, if it is null, do not break it, but result plain data
                result = data;
            }
        } else {
            result = data;
        }
        return result;
    }

    /**
     * Expects non-null data; within this class its caller, decrypt, returns early on null or empty
     * input before calling it.
     */
    protected boolean isEncrypted(final String data) {
        boolean result = false;
        if (encryptionSalt != null) {
            result = data.endsWith(encryptionSalt);
        }
        return result;
    }

    /**
     * Looks up a stored seed. When there is none, it generates a seed and a salt and saves both,
     * throwing SecurityException if Hawk reports that either save failed. When a seed exists, the
     * salt must exist too. The cipher is created only if none is set yet.
     */
    private static synchronized void initializeEncryption() throws SecurityException {
        if (initializing.get()) {
            return;
        }
        initializing.set(true);
        Log.v(tag, "Initializing encryption");
        String seed = Hawk.get(hawkKey);
        if (seed == null) {
            Log.v(tag, "Encryption parameters will be generated");
            seed = randomString();
            encryptionSalt = randomString();
            Log.i(tag, "Encryption parameters generated");
            // Both values are written before the cipher is built, so later class loads read the
            // same seed and salt and can decrypt data stored earlier.
            if (!Hawk.put(hawkKey, seed)) {
                throw new SecurityException("Could not initialize encryption key");
            }
            if (!Hawk.put(hawkSalt, encryptionSalt)) {
                throw new SecurityException("Could not initialize encryption salt (1)");
            }
        } else {
            Log.v(tag, "Encryption parameters are available");
            encryptionSalt = Hawk.get(hawkSalt);
            if (encryptionSalt == null) {
                throw new SecurityException("Could not initialize encryption salt (2)");
            }
        }
        if (encryption.get() == null) {
            encryption.set(new LightAES(seed, encryptionSalt));
        }
        Log.i(tag, "Encryption initialized");
        initializing.set(false);
    }

    /**
     * Getters return the live maps, so changes made by the caller go straight into this DTO.
     */
    public Map<String, String> getLongs() {
        return longs;
    }

    public Map<String, String> getBytes() {
        return bytes;
    }

    public Map<String, String> getFloats() {
        return floats;
    }

    public Map<String, String> getDoubles() {
        return doubles;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public Map<String, String> getIntegers() {
        return integers;
    }

    public Map<String, String> getBooleans() {
        return booleans;
    }

    public Map<String, List<String>> getByteLists() {
        return byteLists;
    }

    public Map<String, List<String>> getLongLists() {
        return longLists;
    }

    public Map<String, List<String>> getFloatLists() {
        return floatLists;
    }

    public Map<String, List<String>> getDoubleLists() {
        return doubleLists;
    }

    public Map<String, List<String>> getStringLists() {
        return stringLists;
    }

    public Map<String, List<String>> getIntegerLists() {
        return integerLists;
    }

    public Map<String, List<String>> getBooleanLists() {
        return booleanLists;
    }

    public Map<String, Map<String, String>> getByteMaps() {
        return byteMaps;
    }

    public Map<String, Map<String, String>> getLongMaps() {
        return longMaps;
    }

    public Map<String, Map<String, String>> getFloatMaps() {
        return floatMaps;
    }

    public Map<String, Map<String, String>> getDoubleMaps() {
        return doubleMaps;
    }

    public Map<String, Map<String, String>> getStringMaps() {
        return stringMaps;
    }

    public Map<String, Map<String, String>> getIntegerMaps() {
        return integerMaps;
    }

    public Map<String, Map<String, String>> getBooleanMaps() {
        return booleanMaps;
    }

    /**
     * Setters replace the map outright: the given map is kept as the field, and this class does
     * not pass its values through encrypt.
     */
    public void setLongs(Map<String, String> longs) {
        this.longs = longs;
    }

    public void setBytes(Map<String, String> bytes) {
        this.bytes = bytes;
    }

    public void setFloats(Map<String, String> floats) {
        this.floats = floats;
    }

    public void setDoubles(Map<String, String> doubles) {
        this.doubles = doubles;
    }

    public void setStrings(Map<String, String> strings) {
        this.strings = strings;
    }

    public void setIntegers(Map<String, String> integers) {
        this.integers = integers;
    }

    public void setBooleans(Map<String, String> booleans) {
        this.booleans = booleans;
    }

    public void setByteLists(Map<String, List<String>> byteLists) {
        this.byteLists = byteLists;
    }

    public void setLongLists(Map<String, List<String>> longLists) {
        this.longLists = longLists;
    }

    public void setFloatLists(Map<String, List<String>> floatLists) {
        this.floatLists = floatLists;
    }

    public void setDoubleLists(Map<String, List<String>> doubleLists) {
        this.doubleLists = doubleLists;
    }

    public void setStringLists(Map<String, List<String>> stringLists) {
        this.stringLists = stringLists;
    }

    public void setIntegerLists(Map<String, List<String>> integerLists) {
        this.integerLists = integerLists;
    }

    public void setBooleanLists(Map<String, List<String>> booleanLists) {
        this.booleanLists = booleanLists;
    }

    public void setByteMaps(Map<String, Map<String, String>> byteMaps) {
        this.byteMaps = byteMaps;
    }

    public void setLongMaps(Map<String, Map<String, String>> longMaps) {
        this.longMaps = longMaps;
    }

    public void setFloatMaps(Map<String, Map<String, String>> floatMaps) {
        this.floatMaps = floatMaps;
    }

    public void setDoubleMaps(Map<String, Map<String, String>> doubleMaps) {
        this.doubleMaps = doubleMaps;
    }

    public void setStringMaps(Map<String, Map<String, String>> stringMaps) {
        this.stringMaps = stringMaps;
    }

    public void setIntegerMaps(Map<String, Map<String, String>> integerMaps) {
        this.integerMaps = integerMaps;
    }

    public void setBooleanMaps(Map<String, Map<String, String>> booleanMaps) {
        this.booleanMaps = booleanMaps;
    }


    /**
     * Random string generator.
     *
     * @return instance of random string
     */
    private static String randomString() {
        // Four bytes from SecureRandom, decoded as UTF-8, form each generated seed and salt. The
        // result is persisted, so this runs only when Hawk holds no seed yet.
        byte[] bytes = new byte[4];
        new SecureRandom().nextBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
