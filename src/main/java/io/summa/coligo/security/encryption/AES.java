package io.summa.coligo.security.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM text encryption. The key is derived once from seed and salt with PBKDF2, and every
 * encryption uses a fresh random IV, kept in front of the cipher text. The result is Base64 text
 * (standard alphabet, no line breaks).
 * <p>
 * Callers append {@link #getSalt()} to the cipher text as an "encrypted" marker and strip it
 * again before {@link #decrypt(String)}.
 */
public class AES {

    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH = 256;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;
    private final String salt;

    /**
     * @param seed The secret the key is derived from.
     * @param salt The key derivation salt; must not be empty.
     * @throws SecurityException if the key cannot be derived
     */
    public AES(String seed, String salt) {
        this(seed, salt, ITERATIONS, KEY_LENGTH);
    }

    protected AES(String seed, String salt, int iterations, int keyLength) {
        if (seed == null || salt == null || salt.isEmpty()) {
            throw new SecurityException("Encryption seed and salt are required");
        }
        this.salt = salt;
        PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                iterations, keyLength);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION);
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
            Arrays.fill(keyBytes, (byte) 0);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not derive encryption key", e);
        } finally {
            spec.clearPassword();
        }
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Empty text decrypts to empty text, as the stores keep an unset value as "".
     *
     * @throws GeneralSecurityException if the text is not Base64, too short, or was not encrypted
     *                                  with this key (the GCM tag does not match)
     */
    public String decrypt(String cipherText) throws GeneralSecurityException {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }
        byte[] data;
        try {
            data = Base64.decode(cipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Cipher text is not Base64", e);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH / 8) {
            throw new GeneralSecurityException("Cipher text is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    public String getSalt() {
        return salt;
    }
}
