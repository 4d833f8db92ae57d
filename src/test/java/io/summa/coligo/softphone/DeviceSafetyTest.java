/*
 * Checks three storage and device guards: after a normal sign-in the stored login is only held
 * encrypted, and a relaunch on a device whose build tags include test-keys wipes that login and
 * closes the open screens; AES output differs on each call, decrypts back and refuses text from
 * another seed, altered text and non-base64; a preference written in plain form still reads
 * correctly and is stored encrypted after its first read. The app tests start their own host and
 * stop it in a finally block, while the login checks go through the shared AuthModelProvider and
 * Hawk singletons.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.security.GeneralSecurityException;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.security.encryption.AES;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SplashActivity;

/**
 * The device-safety check and the storage encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSafetyTest {

    /**
     * The SharedPreferences file the SDK writes its settings to; the tests read it directly to see
     * the form kept at rest.
     */
    private static final String GRID_PREFERENCES = "io.summa.coligo.grid.preferences";

    @Test
    public void onARootedDeviceTheLoginIsWipedAndTheScreensClose() throws Exception {
        AppHost host = AppHost.start();
        try {
            MainActivity main = host.signIn("anna", "anna-pass");
            // The active model may not be set the moment signIn returns, so it is polled for
            // before storage is inspected.
            AppHost.waitFor("the stored login", () -> AuthModelProvider.INSTANCE.getActiveModel() != null);

            // Stored at rest only in encrypted form.
            SharedPreferences raw = host.app.getSharedPreferences(GRID_PREFERENCES, Context.MODE_PRIVATE);
            assertEncrypted("true", raw.getString(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, ""));
            AuthModel model = AuthModelProvider.INSTANCE.getActiveModel();
            // The raw data string must not hold the plain user name, while the model's getter
            // still decodes it back to anna.
            assertNotEquals("anna", model.instantiate().getDataString(AuthModel.USERNAME));
            assertEquals("anna", model.getUsername());
            assertFalse(main.isFinishing());

            // Build tags containing test-keys make the device check fail; the check runs on
            // launch, so a new splash screen is built from the launcher intent.
            ShadowBuild.setTags("release-keys,test-keys");
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Robolectric.buildActivity(SplashActivity.class, launch).setup();

            AppHost.waitFor("the open screens to close", main::isFinishing);
            assertNull(AuthModelProvider.INSTANCE.getActiveModel());
            assertFalse(Hawk.contains("SHARED_PREFERENCES_KEY"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aesRoundTripsAndRefusesForeignOrAlteredText() throws Exception {
        AES aes = new AES("seed-one", "salt");
        String secret = "anna-pass";
        String encrypted = aes.encrypt(secret);
        assertNotEquals(secret, encrypted);
        // Encrypting the same text twice must give different results, so equal secrets cannot be
        // spotted by comparing stored values.
        assertNotEquals("a fresh IV each time", encrypted, aes.encrypt(secret));
        assertEquals(secret, aes.decrypt(encrypted));
        // An empty string decrypts to an empty string instead of throwing, which is how an unset
        // value comes back.
        assertEquals("an unset value", "", aes.decrypt(""));

        assertRefused(new AES("seed-two", "salt"), encrypted);
        char[] altered = encrypted.toCharArray();
        // Swaps the middle character between A and B so it always changes: a 'Q' or a 'B' becomes
        // 'A', an 'A' becomes 'B'.
        altered[altered.length / 2] = altered[altered.length / 2] == 'A' ? 'B' : 'A';
        assertRefused(aes, new String(altered));
        assertRefused(aes, "not base64 !");
    }

    @Test
    public void aPlainPreferenceIsEncryptedWhenFirstRead() throws Exception {
        AppHost host = AppHost.start();
        try {
            SharedPreferences raw = host.app.getSharedPreferences(GRID_PREFERENCES, Context.MODE_PRIVATE);
            // Writes the flag as a plain boolean straight into the file, bypassing the SDK's
            // encryption.
            raw.edit().putBoolean(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, false).commit();

            // The first read must still decode the plain value as false and re-store it encrypted;
            // the second read checks that the encrypted form gives the same answer.
            assertFalse(GridProvider.INSTANCE.obtain(host.app).getCallManager().incomingCallsEnabled());
            assertEncrypted("false", raw.getString(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, ""));
            assertFalse(GridProvider.INSTANCE.obtain(host.app).getCallManager().incomingCallsEnabled());
        } finally {
            host.stop();
        }
    }

    private static void assertEncrypted(String plain, String stored) {
        // Fails when nothing is stored or the plain text shows through: "true" stored as "true"
        // fails, a ciphertext without that substring passes.
        assertFalse("stored as " + stored, stored.isEmpty() || stored.contains(plain));
    }

    /**
     * Passes only when decrypt throws a GeneralSecurityException; a normal return fails the test
     * and any other exception propagates.
     */
    private static void assertRefused(AES aes, String text) {
        try {
            aes.decrypt(text);
            fail("decrypted " + text);
        } catch (GeneralSecurityException expected) {
            // refused
        }
    }
}
