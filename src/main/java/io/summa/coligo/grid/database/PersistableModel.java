/*
 * Base for models identified by a random UUID, which serialize into a GridEntityDTO carrying that
 * UUID and the model's identifier and take the UUID back from a DTO. Equality and hashing depend
 * only on the class and the UUID. Subclasses get encrypt, decrypt and isEncrypted helpers backed
 * by one AES instance. The static initializer builds that instance from a UUID seed and salt kept
 * in Hawk under keys separate from GridEntityDTO's.
 */
package io.summa.coligo.grid.database;

import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import io.summa.coligo.security.encryption.AES;

import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Model which identifies itself by UUID.
 */
public abstract class PersistableModel implements Persistable<PersistableModel> {

    private static final AtomicBoolean initializing = new AtomicBoolean();
    private static final String hawkKey = "PERSISTABLE_MODEL_KEY";
    private static final String hawkSalt = "PERSISTABLE_MODEL_SALT";
    /**
     * Shared cipher assigned by initializeEncryption; volatile so every thread sees the assigned
     * instance.
     */
    private static volatile AES encryption;
    private static final String tag = PersistableModel.class.getSimpleName();

    /**
     * A fresh random UUID per instance, until populateWithData replaces it.
     */
    private UUID uuid = UUID.randomUUID();

    @Override
    public GridEntityDTO serialize() {
        return instantiate();
    }

    @Override
    public GridEntityDTO instantiate() {
        return new GridEntityDTO(this);
    }

    @Override
    public PersistableModel populateWithData(final GridEntityDTO dto) {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, such as the
        // blank uuid of a DTO built with the no-argument constructor.
        uuid = UUID.fromString(dto.getUuid());
        return this;
    }

    @Override
    public String getUuid() {
        return uuid.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        return this.getUuid().equals(((PersistableModel) object).getUuid());
    }

    @Override
    public int hashCode() {
        // Uses the top 32 bits of the UUID: for 12345678-9abc-def0-..., the most significant bits
        // shifted right by 32 give 0x12345678. Equal UUIDs give equal hashes, which keeps hashCode
        // consistent with equals.
        return uuid != null ? parseIntFromUUID(uuid.toString()) : super.hashCode();
    }

    /**
     * Unlike GridEntityDTO, failures are thrown to the caller instead of falling back to plain
     * text.
     */
    protected String encrypt(final String data) throws GeneralSecurityException {
        return encryption.encrypt(data) + encryption.getSalt();
    }

    protected String decrypt(final String data) throws GeneralSecurityException {
        String result = data.replace(encryption.getSalt(), "");
        return encryption.decrypt(result);
    }

    /**
     * Null or empty data counts as not encrypted; otherwise the salt suffix appended by encrypt
     * decides.
     */
    protected boolean isEncrypted(final String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        return data.endsWith(encryption.getSalt());
    }

    private int parseIntFromUUID(final String uuidString) {
        return (int) (UUID.fromString(uuidString).getMostSignificantBits() >> 32);
    }

    /**
     * Follows the same flow as GridEntityDTO, but with UUIDs as seed and salt, and the cipher is
     * replaced on every completed run.
     */
    private static synchronized void initializeEncryption() throws SecurityException {
        if (initializing.get()) {
            return;
        }
        initializing.set(true);
        Log.v(tag, "Initializing encryption");
        UUID seed = Hawk.get(hawkKey);
        UUID encryptionSalt;
        if (seed == null) {
            Log.v(tag, "Encryption parameters will be generated");
            seed = UUID.randomUUID();
            encryptionSalt = UUID.randomUUID();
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
        encryption = new AES(seed.toString(), encryptionSalt.toString());
        Log.i(tag, "Encryption initialized");
        initializing.set(false);
    }

    static {
        // Runs after the static fields above are initialized, since static initializers run in
        // text order.
        initializeEncryption();
    }
}
