/*
 * Drives the settings screen under Robolectric and checks each change both on screen and where it
 * ends up. Each test starts a fresh AppHost with its server, signs a user in through host.signIn,
 * opens SettingsActivity with openSettings and taps rows with click. It then checks the switches
 * and either the server's record or the app's call manager. openSettings and click are static so
 * other test classes can reuse them, and both run AppHost.idle so the main looper has handled the
 * tap before the next assertion. Anything that goes through the server is polled with
 * AppHost.waitFor, because the round trip is asynchronous.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ProfileTest.findText;
import static io.summa.coligo.softphone.ProfileTest.rowOf;
import static io.summa.coligo.softphone.ProfileTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.softphone.widget.dialog.SophoDialogFragment;

/**
 * The settings screen, opened from the drawer, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-mdpi")
public class SettingsTest {

    /**
     * Server topics the client joins for softphone calls. The paid-user test expects all three
     * joined and then all three left, but on turning calls back on it only checks SOPHO and
     * ALERTER.
     */
    private static final String SOPHO = "Summa.Switch.Api.Sopho";
    private static final String MAPPING = "Summa.Switch.Api.Mapping";
    private static final String ALERTER = "Summa.Switch.Api.Alerter";

    /**
     * Started in setUp and stopped in tearDown for every test, so no server setting or sign-in
     * carries over from one test to the next.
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
    public void hidesAndShowsPresence() {
        // anna starts visible, so her presence switch is checked before anything is tapped.
        SettingsActivity settings = openSettings(host.signIn("anna", "anna-pass"));
        CompoundButton visible = settings.findViewById(R.id.swPresence);
        assertTrue(visible.isChecked());
        // no mobile device of anna's is known, so there is no incoming-calls choice
        assertEquals(View.GONE, settings.findViewById(R.id.rlIncomingCallHolder).getVisibility());

        // The tap goes to the holder row, not the switch. The test waits for presence_hide to read
        // "yes" on the server first and only then for the switch, because the switch follows the
        // settings that come back rather than the tap itself.
        click(settings, R.id.enablePresenceHolder);
        AppHost.waitFor("presence hidden", () -> "yes".equals(host.server.userSetting("anna", "presence_hide")));
        AppHost.waitFor("the switch to follow the settings", () -> !visible.isChecked());

        click(settings, R.id.enablePresenceHolder);
        // The second tap must flip presence_hide back to "no" on the server.
        AppHost.waitFor("presence shown", () -> "no".equals(host.server.userSetting("anna", "presence_hide")));
        // the settings of the first change may reach the app after the second click
        AppHost.waitFor("the switch to follow the settings again", visible::isChecked);
    }

    @Test
    public void offersTheUpgradeToAnUnpaidUser() {
        // anna has no coligo_mobile setting here, unlike in the paid-user test, so her calls
        // switch starts unchecked.
        SettingsActivity settings = openSettings(host.signIn("anna", "anna-pass"));
        CompoundButton calls = settings.findViewById(R.id.swSopho);
        assertFalse(calls.isChecked());

        click(settings, R.id.enableSophoHolder);
        // The dialog is found under its simple class name as the fragment tag; a null result means
        // the tap did not show it.
        SophoDialogFragment upgrade = (SophoDialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(SophoDialogFragment.class.getSimpleName());
        assertNotNull("no upgrade dialog", upgrade);
        withText(upgrade.getView(), settings.getString(R.string.call_disabled_sopho_options_text));
        assertFalse(calls.isChecked());
        // Refusing the upgrade must leave the SOPHO topic unjoined on the server.
        assertFalse(host.server.joined("anna", SOPHO));
    }

    @Test
    public void turnsSoftphoneCallsOffAndOnForAPaidUser() {
        // The setting is made before signIn so that the app sees it at sign-in and joins the three
        // softphone topics.
        host.server.setUserSetting("anna", "coligo_mobile", "with_softphone");
        MainActivity main = host.signIn("anna", "anna-pass");
        AppHost.waitFor("the softphone channels", () -> host.server.joined("anna", SOPHO)
                && host.server.joined("anna", MAPPING) && host.server.joined("anna", ALERTER));
        SettingsActivity settings = openSettings(main);
        CompoundButton calls = settings.findViewById(R.id.swSopho);
        assertTrue(calls.isChecked());

        // Turning calls off must make the app leave every softphone topic and set callsEnabled to
        // false in the call manager.
        click(settings, R.id.enableSophoHolder);
        AppHost.waitFor("the softphone channels left", () -> !host.server.joined("anna", SOPHO)
                && !host.server.joined("anna", MAPPING) && !host.server.joined("anna", ALERTER));
        AppHost.waitFor("the switch off", () -> !calls.isChecked());
        assertFalse(settings.getGrid().getCallManager().callsEnabled());

        // Turning calls on again rejoins. The wait checks only SOPHO and ALERTER, not MAPPING.
        click(settings, R.id.enableSophoHolder);
        AppHost.waitFor("the softphone channels joined again", () -> host.server.joined("anna", SOPHO)
                && host.server.joined("anna", ALERTER));
        AppHost.waitFor("the switch on", calls::isChecked);
        assertTrue(settings.getGrid().getCallManager().callsEnabled());
    }

    @Test
    public void takesIncomingCallsOnThisDeviceToo() {
        // david has a mobile device besides this one, which takes his calls until he says otherwise
        host.server.setUserSetting("david", "coligo_mobile", "with_softphone");
        MainActivity main = host.signIn("david", "david-pass");
        // The incoming-call row is only offered once another device is known, so the test waits
        // for the device list to fill before opening settings.
        AppHost.waitFor("david's devices", () -> !main.getGrid().getCallManager().getDevicesList().isEmpty());
        SettingsActivity settings = openSettings(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlIncomingCallHolder).getVisibility());
        CompoundButton incoming = settings.findViewById(R.id.swIncomingCall);
        assertFalse(incoming.isChecked());

        // This is asserted straight after the click with no waitFor, so the change is expected to
        // land in the call manager synchronously, without a server round trip.
        click(settings, R.id.rlIncomingCallHolder);
        assertTrue(incoming.isChecked());
        assertTrue(settings.getGrid().getCallManager().incomingCallsEnabled());
        click(settings, R.id.rlIncomingCallHolder);
        assertFalse(incoming.isChecked());
        assertFalse(settings.getGrid().getCallManager().incomingCallsEnabled());
    }

    @Test
    public void keepsAutoDownloadAndTheRosterActionOnTheDevice() {
        MainActivity main = host.signIn("anna", "anna-pass");
        SettingsActivity settings = openSettings(main);
        // Defaults on a fresh install: auto-download is off and the roster's default action reads
        // "Chat".
        assertFalse(((CompoundButton) settings.findViewById(R.id.swAutoDownload)).isChecked());
        assertEquals("Chat", ((TextView) settings.findViewById(R.id.tvDefaultActionValue)).getText().toString());

        click(settings, R.id.autoDownloadHolder);
        click(settings, R.id.defaultActionHolder);
        // The default-action row opens a list dialog. The item click at position 2 picks the third
        // entry, which the next assertion shows to be "Info".
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = actions.getListView();
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Lets the dialog's item handler run and dismiss the dialog before it is checked.
        AppHost.idle();
        assertFalse(actions.isShowing());
        assertEquals("Info", ((TextView) settings.findViewById(R.id.tvDefaultActionValue)).getText().toString());

        // both stay when the screen is opened again
        settings.finish();
        // A new activity is built here, so the values must come from stored settings and not from
        // the finished screen's views.
        SettingsActivity again = openSettings(main);
        assertTrue(((CompoundButton) again.findViewById(R.id.swAutoDownload)).isChecked());
        assertEquals("Info", ((TextView) again.findViewById(R.id.tvDefaultActionValue)).getText().toString());

        // and a tap on a colleague now opens the profile
        View roster = main.findViewById(R.id.rvRoster);
        // The roster fills asynchronously after sign-in, so the test waits for the row to appear
        // before tapping it.
        AppHost.waitFor("Ben in the roster", () -> findText(roster, "Ben Keller") != null);
        rowOf(withText(roster, "Ben Keller")).findViewById(R.id.clMainLayout).performClick();
        // With the default action now "Info", a tap on the row starts ProfileActivity, carrying
        // the display name in the USERNAME extra.
        Intent next = AppHost.nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ben Keller", next.getStringExtra(ProfileActivity.USERNAME));
    }

    /** Opens the settings from the drawer, as the user does. */
    static SettingsActivity openSettings(MainActivity main) {
        // Taps the drawer entry titled "Settings". Robolectric records the started intent instead
        // of launching it, so the activity is then built here from that same intent, keeping
        // whatever extras it carries.
        withText(main.findViewById(R.id.optionsList), "Settings").performClick();
        Intent intent = AppHost.nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs work that setup posted to the main looper, so views reflect loaded settings before
        // the caller asserts.
        AppHost.idle();
        return settings;
    }

    /**
     * Clicks the view with the given id and then idles the looper, so the handlers the click
     * posted have run before the caller's next line.
     */
    static void click(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        AppHost.idle();
    }
}
