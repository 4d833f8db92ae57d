/*
 * Persistable record of the authenticated user, where username, password, user ID and token are
 * kept encrypted in the fields and decrypted on read, while app name, version, environment and
 * token timing stay plain. instantiate writes the raw fields into a GridEntityDTO and
 * populateWithData reads them back, so storage holds the encrypted form. Getters for the encrypted
 * fields first re-encrypt any value that isEncrypted does not recognise, which migrates plain
 * values loaded from storage and is why they can throw GeneralSecurityException.
 */
package io.summa.coligo.grid.auth;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.UUIDHelper;

import java.security.GeneralSecurityException;

public final class AuthModel extends PersistableModel {
    
    public static final String AUTH_MODEL_FIELDS = "auth_model_fields";

    // FIELDS
    public static final String AUTH_MODEL_DB_NAME = "auth_model_db";
    /**
     * Keys under which instantiate and populateWithData store each field in the GridEntityDTO;
     * instantiate does not write DEVICE_ID.
     */
    public static final String USERNAME = "username";
    public static final String PASS = "password";
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "app_ver";
    public static final String ACTIVE = "active";
    public static final String USER_ID = "user_id";
    public static final String DEVICE_ID = "device_id";
    public static final String ENVIRONMENT = "environment";
    public static final String TOKEN = "token";
    public static final String TOKEN_EXPIRY = "token_expiry";
    public static final String TOKEN_GENERATED_TIME = "token_generated_time";


    private final String tag = AuthModel.class.getSimpleName();

    private String username;
    private String password;
    private String appName;
    private String appVersion;
    private Integer active;
    private String userId;
    private String environment;
    private String token;
    private Integer tokenExpiryInterval;
    private String tokenGeneratedTime;

    /**
     * Plain-text user ID cache, volatile so a value set or decrypted on one thread is visible to
     * others.
     */
    private volatile String userIdDecrypted;

    @Override
    public String getIdentifier() {
        // The same name is used by AuthModelProvider to select and nuke stored records, so every
        // AuthModel lands in one shared auth collection.
        return AUTH_MODEL_DB_NAME;
    }

    public String getUsername() throws GeneralSecurityException {
        // A plain value is encrypted into the field before decrypting, so the migration only
        // changes memory until the model is saved again.
        if (!isEncrypted(this.username)) {
            Log.v(tag, "Encryption, migrating username, start: " + this.username);
            setUsername(this.username);
            Log.v(tag, "Encryption, migrating username, end: " + this.username);
        }
        return decrypt(this.username);
    }

    public void setUsername(String username) throws GeneralSecurityException {
        // Null and empty input both become an empty string, which is stored without encryption.
        if (TextUtils.isEmpty(username)) {
            this.username = "";
        } else {
            this.username = encrypt(username);
        }
    }

    public String getPassword() throws GeneralSecurityException {
        if (!isEncrypted(this.password)) {
            Log.v(tag, "Encryption, migrating password, start");
            setPassword(this.password);
            Log.v(tag, "Encryption, migrating password, end: " + this.password);
        }
        return decrypt(this.password);
    }

    public void setPassword(String password) throws GeneralSecurityException {
        if (TextUtils.isEmpty(password)) {
            this.password = "";
        } else {
            this.password = encrypt(password);
        }
    }

    public String getDeviceId() {
        // The device ID is not a stored field; it is looked up from UUIDHelper on every call.
        return UUIDHelper.getUniqueIdentifier();
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * User's ID in Grid that is authenticated.
     * @return {@link String}
     * @throws GeneralSecurityException {@link GeneralSecurityException}
     */
    public String getUserId() throws GeneralSecurityException {
        // Same migration as getUsername, but through setUserId, which also fills the plain-text
        // cache.
        if (!isEncrypted(this.userId)) {
            Log.v(tag, "Encryption, migrating user ID, start: " + this.userId);
            setUserId(this.userId);
            Log.v(tag, "Encryption, migrating user ID, end: " + this.userId);
        }
        // Decrypts only once; after that the cache is returned. populateWithData resets the
        // cache, so the user ID from a newly loaded record is decrypted again.
        if (TextUtils.isEmpty(userIdDecrypted)) {
            this.userIdDecrypted = decrypt(this.userId);
        }
        return this.userIdDecrypted;
    }

    public void setUserId(String userId) throws GeneralSecurityException {
        // For a non-empty ID the cache receives the plain value directly, so a following getUserId
        // skips decryption.
        this.userIdDecrypted = userId;
        if (TextUtils.isEmpty(userIdDecrypted)) {
            this.userId = "";
        } else {
            this.userId = encrypt(userId);
        }
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getToken() throws GeneralSecurityException {
        if (!isEncrypted(this.token)) {
            Log.v(tag, "Encryption, migrating token, start");
            setToken(this.token);
            Log.v(tag, "Encryption, migrating token, end: " + this.token);
        }
        return decrypt(this.token);
    }

    public void setToken(String token) throws GeneralSecurityException {
        if (TextUtils.isEmpty(token)) {
            this.token = "";
        } else {
            this.token = encrypt(token);
        }
    }

    public void clearToken() {
        // Leaves the field null, unlike setToken with empty input, which stores an empty string;
        // instantiate then writes null under TOKEN.
        this.token = null;
    }

    public Integer getTokenExpiryInterval() {
        return tokenExpiryInterval;
    }

    public void setTokenExpiryInterval(Integer tokenExpiryInterval) {
        this.tokenExpiryInterval = tokenExpiryInterval;
    }

    public String getTokenGeneratedTime() {
        return tokenGeneratedTime;
    }

    public void setTokenGeneratedTime(String tokenGeneratedTime) {
        this.tokenGeneratedTime = tokenGeneratedTime;
    }

    @Override
    public GridEntityDTO instantiate() {
        // Encrypted fields are written exactly as held, as ciphertext or a not yet migrated plain
        // value, never decrypted here.
        GridEntityDTO entityDTO = super.instantiate();

        entityDTO.putDataString(USERNAME, username);
        entityDTO.putDataString(PASS, password);
        entityDTO.putDataString(APP_NAME, appName);
        entityDTO.putDataString(APP_VERSION, appVersion);
        entityDTO.putDataInt(ACTIVE, active);
        entityDTO.putDataString(USER_ID, userId);
        entityDTO.putDataString(ENVIRONMENT, environment);
        entityDTO.putDataString(TOKEN, token);
        entityDTO.putDataInt(TOKEN_EXPIRY, tokenExpiryInterval);
        entityDTO.putDataString(TOKEN_GENERATED_TIME, tokenGeneratedTime);

        return entityDTO;
    }


    @Override
    public AuthModel populateWithData(GridEntityDTO entityDTO) {
        // Every field is overwritten from the DTO, so a reused instance keeps nothing from a
        // previously loaded record.
        super.populateWithData(entityDTO);

        this.username = entityDTO.getDataString(USERNAME);
        this.password = entityDTO.getDataString(PASS);
        this.appName = entityDTO.getDataString(APP_NAME);
        this.appVersion = entityDTO.getDataString(APP_VERSION);
        this.active = entityDTO.getDataInteger(ACTIVE);
        this.userId = entityDTO.getDataString(USER_ID);
        this.userIdDecrypted = null;
        this.environment = entityDTO.getDataString(ENVIRONMENT);
        this.token = entityDTO.getDataString(TOKEN);
        this.tokenExpiryInterval = entityDTO.getDataInteger(TOKEN_EXPIRY);
        this.tokenGeneratedTime = entityDTO.getDataString(TOKEN_GENERATED_TIME);

        return this;
    }
}
