package io.summa.coligo.security.encryption;

/**
 * The same encryption as {@link AES} with a cheaper key derivation (fewer PBKDF2 rounds) and a
 * 128-bit key, for bulk data such as stored database entities.
 */
public class LightAES extends AES {

    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 128;

    public LightAES(String seed, String salt) {
        super(seed, salt, ITERATIONS, KEY_LENGTH);
    }
}
