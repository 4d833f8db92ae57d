/*
 * Covers signing in through the login screen against the host's server, the launch after a
 * simulated process end that signs in again from the stored auth model (online, or in offline mode
 * with the server stopped), and the wipe of stored data when another user signs in or the server
 * moves to another address. The SDK lives in the GridProvider and AuthModelProvider singletons, so
 * endProcess drops the SDK while the stored model survives, which is what a real relaunch finds.
 * Screens are built from the intents the previous screen started, and the services a launch starts
 * are run explicitly through host.runStartedServices before the next screen is read.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import gridserver.GridServer;
import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.softphone.activity.LoginActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SplashActivity;

/**
 * Signing in through the login screen against the stand-in server, the next launch that signs
 * in by itself from the stored model (online, or offline when the server is down), and the wipe of
 * the stored data when the user or the server changes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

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
    public void aWrongPasswordShowsTheServersError() {
        LoginActivity login = openLogin();
        signIn(login, "anna", "not-her-password");

        // The error text comes back from the server, so it is awaited; the button is enabled again
        // and no screen has been opened.
        AppHost.waitFor("the server's error on the login screen", () -> shows(login, "Wrong credentials."));
        assertTrue(login.findViewById(R.id.btnSignIn).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(host.server.isSignedIn("anna"));
    }

    @Test
    public void emptyFieldsMeetTheScreensCheckAndTheSdksCheck() {
        LoginActivity login = openLogin();
        View signIn = login.findViewById(R.id.btnSignIn);
        // Both fields must be filled before sign-in is enabled.
        assertFalse(signIn.isEnabled());
        ((EditText) login.findViewById(R.id.username)).setText("anna");
        assertFalse("a password is needed too", signIn.isEnabled());

        // Any character enables the button; the SDK trims the user name and refuses it.
        signIn(login, "   ", "anna-pass");
        AppHost.waitFor("the SDK's empty-field error", () -> shows(login, "Empty username or password."));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theNextLaunchSignsInByItselfFromTheStoredModel() throws Exception {
        host.signIn("anna", "anna-pass");
        // The old server session ends with the process; waiting makes sure the session seen after
        // the launch is a new one.
        endProcess();
        AppHost.waitFor("the old session to end", () -> !host.server.isSignedIn("anna"));

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AppHost.waitFor("anna's new session", () -> host.server.isSignedIn("anna"));
    }

    @Test
    public void withAStoredModelAndTheServerDownOfflineModeOpensTheMainScreen() throws Exception {
        host.signIn("anna", "anna-pass");
        endProcess();
        // With the server stopped the relaunch cannot connect, so only the stored model can open
        // the main screen.
        host.server.stop();

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GridProvider.INSTANCE.obtain(host.app).getConnectionManager().isOfflineMode());
        // Builds the main screen in offline mode to show it comes up without a connection.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        AppHost.idle();
    }

    @Test
    public void anotherUserSigningInWipesTheStoredDataTheSameUserKeepsIt() throws Exception {
        host.signIn("anna", "anna-pass");
        // Incoming calls turned off serve as a stored setting that must survive the same user's
        // next sign-in.
        callManager().enableIncomingCalls(false);
        signOut();

        host.signIn("anna", "anna-pass");
        assertFalse("anna's choice is kept", callManager().incomingCallsEnabled());
        signOut();

        host.signIn("ben", "ben-pass");
        // A different user's sign-in wipes the setting, so it is back to enabled.
        assertTrue("anna's choice is gone", callManager().incomingCallsEnabled());
        AppHost.waitFor("ben's stored login", () -> AuthModelProvider.INSTANCE.getActiveModel() != null);
        assertEquals("ben", AuthModelProvider.INSTANCE.getActiveModel().getUsername());
    }

    @Test
    public void aServerAtAnotherAddressWipesTheStoredLogin() throws Exception {
        host.signIn("anna", "anna-pass");
        callManager().enableIncomingCalls(false);
        // Waits for the model to be stored, or there would be nothing for the server change to
        // wipe.
        AppHost.waitFor("the stored login", () -> AuthModelProvider.INSTANCE.getActiveModel() != null);
        endProcess();

        // Port 0 lets the system pick a free port, so the new server sits at a different address
        // from the host's.
        GridServer moved = GridServer.start(0);
        try {
            AppHost.pointAt(moved);
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Robolectric.buildActivity(SplashActivity.class, launch).setup();
            // The initialization service is run by hand; it finds the changed address, wipes the
            // stored login and settings and leaves the connection NOT_LOGGED_IN.
            host.runStartedServices(InitializationService.class);
            AppHost.waitFor("the wipe", () -> GridProvider.INSTANCE.obtain(host.app).getConnectionManager()
                    .getConnectionState() == ConnectionManager.ConnState.NOT_LOGGED_IN);
            assertNull(AuthModelProvider.INSTANCE.getActiveModel());
            assertTrue(callManager().incomingCallsEnabled());
            // The stored model is not used to sign anna in on the new server.
            assertFalse(moved.isSignedIn("anna"));

            // A second launch after the wipe ends on the login screen.
            assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(
                    Robolectric.buildActivity(SplashActivity.class, launch).setup().get()).getComponent().getClassName());
        } finally {
            moved.stop();
        }
    }

    private ICallManager callManager() {
        return GridProvider.INSTANCE.obtain(host.app).getCallManager();
    }

    /**
     * Signs out as the settings screen does; the app is then closed.
     */
    private void signOut() {
        AtomicBoolean out = new AtomicBoolean();
        // Uses the same disconnect call as the settings screen; onError leaves the flag false, so
        // a failed logout keeps waitFor waiting.
        GridProvider.INSTANCE.obtain(host.app).getConnectionManager().disconnect(new Callback() {
            @Override
            public void onSuccess() {
                out.set(true);
            }

            @Override
            public void onError() {
            }
        });
        AppHost.waitFor("the logout", out::get);
        // The process ends after logout so the next signIn starts a new SDK.
        endProcess();
    }

    private LoginActivity openLogin() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // With no stored model the splash screen must go to login; anything else fails here.
        Intent next = AppHost.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private static void signIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        View button = login.findViewById(R.id.btnSignIn);
        // Asserting the button is enabled catches a click the screen would ignore.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /**
     * The process ends: the SDK goes with it, the stored model stays.
     */
    static void endProcess() {
        GridProvider.INSTANCE.onContextDestroy();
    }

    /**
     * Launches the app from the launcher, plays the system for the services it starts and returns
     * the screen the splash screen opens.
     */
    private Intent launch() throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric does not run started services, so the launch's services are run before
        // reading the intent the splash screen started.
        host.runStartedServices(InitializationService.class);
        return AppHost.nextStarted(splash);
    }

    static boolean shows(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        // Only a view that is shown counts; a matching view that is hidden gives false.
        return view != null && view.isShown();
    }

    static TextView find(View view, String text) {
        // contentEquals compares against the view's CharSequence as it is, so styled text matches
        // without converting it to a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so when several views show the same text
            // the last-added one, drawn on top, is found first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
