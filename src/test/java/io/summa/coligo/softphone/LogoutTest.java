/*
 * Drives a signed-in user through the drawer to the Settings screen and taps log out. It then
 * checks that the app lands on the login screen, the server no longer holds the user's session and
 * the InitializationService is stopped. After that it starts the app again through the launcher
 * intent and expects the splash screen to lead to login, with the last user name filled in and
 * sign-in disabled. Each activity is built by hand from the intent that the screen before it
 * started, so the test follows the app's own chain of screens.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.summa.coligo.softphone.activity.LoginActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.softphone.activity.SplashActivity;

/**
 * Signing out from the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Started before each test and stopped after it; the tests reach the server through
     * host.server.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signingOutFromSettingsReturnsToTheLoginScreenAndTheNextLaunchAsksForCredentials() {
        MainActivity main = host.signIn("anna", "anna-pass");
        // Waits until the server sees the session, so the later isSignedIn false check comes from
        // the logout and not from a sign-in still in flight.
        AppHost.waitFor("anna's session", () -> host.server.isSignedIn("anna"));

        // The drawer's slide is not animated here, so its item is clicked as it lies.
        main.findViewById(R.id.hamburgerReplacement).performClick();
        // Lets the drawer open before its Settings row is looked up by its text.
        AppHost.idle();
        LoginTest.find(main.getWindow().getDecorView(), main.getString(R.string.navigation_settings)).performClick();
        Intent next = AppHost.nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the started intent without opening its screen, so the settings
        // screen is built from that intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertNotNull("the settings layout", settings.findViewById(R.id.myLogOutHolder));

        settings.findViewById(R.id.myLogOutHolder).performClick();
        next = AppHost.nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(host.server.isSignedIn("anna"));
        // Stopping the background service is part of logout; its intent is the next one the
        // application records as stopped.
        assertEquals(InitializationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        LoginTest.endProcess();
        // After the process ends, the launch goes through the package's launcher intent, as a tap
        // on the app icon would.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        next = AppHost.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The stored last user name is filled in asynchronously, so the test polls for it instead
        // of reading it once.
        AppHost.waitFor("the last user name in the form",
                () -> "anna".equals(((EditText) login.findViewById(R.id.username)).getText().toString()));
        // The form holds no password after logout, so the sign-in button is expected to be
        // disabled.
        assertFalse(login.findViewById(R.id.btnSignIn).isEnabled());
    }
}
