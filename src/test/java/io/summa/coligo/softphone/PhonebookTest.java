/*
 * Exercises the main screen's third tab, the phonebook. It lists the server's contact groups and
 * favourites together with the device's own contacts, filters them by search, and turns a tapped
 * contact into a dial intent by way of the number-choice and softphone-disabled dialogs. One case
 * checks that device numbers without a country code are dialled as written. Another toggles
 * favourites with a long press and checks the diff version the app stores for member diffs,
 * including its reset to 0 after the stored version was set ahead. Rows are read as text from the
 * first phonebook list in the window, so the assertions compare the visible rows in order.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.summa.coligo.grid.PhonebookManager;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;
import io.summa.coligo.softphone.widget.dialog.SoftphoneDisabledDialogFragment;

/**
 * The phonebook tab with the company's contacts from the stand-in server and the device's own
 * contacts, its search, and a number tapped leading to the call path; favourites and the diff
 * versions they come back with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PhonebookTest {

    /**
     * Started inside each test so a test can prepare the app before sign-in; stop() checks for
     * null in case a test fails before the host starts.
     */
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private static List<String> rows(MainActivity main) {
        // Returns an empty list while the phonebook view is not in the window, so waits can poll
        // before the tab has loaded.
        List<View> lists = TabScreens.all(main.getWindow().getDecorView(), R.id.rvPhonebook);
        return lists.isEmpty() ? Collections.<String>emptyList()
                : TabScreens.rows(lists.get(0), R.id.tvGroupName, R.id.tvUsername, R.id.tvJobtitle);
    }

    private static View row(MainActivity main, String name) {
        // Finds the named row in the phonebook list that is shown, so it can be clicked.
        return TabScreens.row(TabScreens.shown(main.getWindow().getDecorView(), R.id.rvPhonebook), R.id.tvUsername, name);
    }

    private static String dialled(MainActivity main) {
        Intent dial = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part is the number handed to the dialer: tel:+41795551234 gives
        // +41795551234.
        return dial.getData().getSchemeSpecificPart();
    }

    @Test
    public void showsCompanyAndDeviceContactsSearchesAndTakesATappedNumberToTheCallPath() throws Exception {
        host = AppHost.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The device contact is installed before sign-in, with READ_CONTACTS granted, so the local
        // contacts section can load.
        DeviceContacts.install(new String[]{"Hanna Vogt", "+41 43 555 98 76"});
        DeviceContacts.installDialer(host.app);
        // The user went through the onboarding before, which is when the app may read the device's contacts.
        new SharedPreferencesAppManager(host.app).setSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, false);
        MainActivity main = host.signIn("anna", "anna-pass");
        TabScreens.showTab(main, 2);
        // Group headers and rows in display order; Eva Frei appears twice, under FAVORITES and
        // again in her own group CUSTOMERS.
        List<String> expected = Arrays.asList("FAVORITES", "Eva Frei | Purchasing", "CUSTOMERS", "Eva Frei | Purchasing",
                "Greta Huber | Owner", "SUPPLIERS", "Franz Gruber | Account Manager", "LOCAL CONTACTS", "Hanna Vogt");
        TabScreens.waitForRows(() -> rows(main), expected);

        TabScreens.search(main, "gru");
        // Only the name containing "gru" remains, and its group header is dropped as well.
        TabScreens.waitForRows(() -> rows(main), Arrays.asList("Franz Gruber | Account Manager"));
        TabScreens.closeSearch(main);
        // Closing the search brings back the full list in the same order.
        TabScreens.waitForRows(() -> rows(main), expected);

        // Eva has two numbers: the app asks which one.
        row(main, "Eva Frei").findViewById(R.id.clMainLayout).performClick();
        AppHost.idle();
        DialDialogFragment choice = (DialDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DialDialogFragment.class.getSimpleName());
        RadioGroup numbers = choice.getView().findViewById(R.id.rgOptions);
        // Eva's two numbers become two radio buttons, and index 1 picks the second one.
        assertEquals(2, numbers.getChildCount());
        ((RadioButton) numbers.getChildAt(1)).setChecked(true);
        choice.getView().findViewById(R.id.btnOK).performClick();
        AppHost.idle();
        // Calling is not paid for: the app offers the phone's dialer, and remembers that.
        main.getSupportFragmentManager().findFragmentByTag(SoftphoneDisabledDialogFragment.class.getSimpleName())
                .getView().findViewById(R.id.btnOK).performClick();
        // The chosen number reaches the dialer without spaces.
        assertEquals("+41795551234", dialled(main));

        // The device's contact has one number, which goes straight on.
        row(main, "Hanna Vogt").findViewById(R.id.clMainLayout).performClick();
        // The stored "+41 43 555 98 76" goes straight to the dialer with its spaces removed.
        assertEquals("+41435559876", dialled(main));
    }

    @Test
    public void aDeviceNumberWithoutCountryCodeIsDialledAsWritten() throws Exception {
        host = AppHost.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two device contacts: a national number with a leading zero and a local number without an
        // area code.
        DeviceContacts.install(new String[]{"Hanna Vogt", "043 555 98 76"}, new String[]{"Ida Keller", "555 98 76"});
        DeviceContacts.installDialer(host.app);
        // Onboarding is marked as seen so the app reads the device's contacts, as in the first
        // test.
        new SharedPreferencesAppManager(host.app).setSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, false);
        MainActivity main = host.signIn("anna", "anna-pass");
        TabScreens.showTab(main, 2);
        // Waits for the second device contact, which means both have loaded.
        AppHost.waitFor("the device's contacts", () -> rows(main).contains("Ida Keller"));

        // The app knows no country code for the user's country, so a national or a local number stays as written.
        row(main, "Hanna Vogt").findViewById(R.id.clMainLayout).performClick();
        AppHost.idle();
        // This test starts with fresh app state, so the softphone-disabled dialog shows again on
        // its first call.
        main.getSupportFragmentManager().findFragmentByTag(SoftphoneDisabledDialogFragment.class.getSimpleName())
                .getView().findViewById(R.id.btnOK).performClick();
        // Spaces are dropped and the leading zero is kept: "043 555 98 76" becomes 0435559876.
        assertEquals("0435559876", dialled(main));
        row(main, "Ida Keller").findViewById(R.id.clMainLayout).performClick();
        assertEquals("5559876", dialled(main));
    }

    private static void toggleFavourite(MainActivity main, String name) {
        // A long press reveals the row's actions, and idling lets them show; the row is looked up
        // again before its favourite action is clicked.
        row(main, name).findViewById(R.id.clMainLayout).performLongClick();
        AppHost.idle();
        row(main, name).findViewById(R.id.llFavourite).performClick();
    }

    private static List<String> favourites(MainActivity main) {
        List<String> rows = rows(main);
        // Rows between the FAVORITES and CUSTOMERS headers; both headers must be on screen.
        return rows.subList(rows.indexOf("FAVORITES") + 1, rows.indexOf("CUSTOMERS"));
    }

    @Test
    public void aFavouriteComesBackAsADiffAndASkippedVersionFetchesTheWholePhonebook() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        TabScreens.showTab(main, 2);
        // Waits for the SUPPLIERS header, which comes after the other server groups.
        AppHost.waitFor("the phonebook", () -> rows(main).contains("SUPPLIERS"));

        toggleFavourite(main, "Greta Huber");
        // Greta joins the favourites after Eva.
        TabScreens.waitForRows(() -> favourites(main), Arrays.asList("Eva Frei | Purchasing", "Greta Huber | Owner"));
        // The first member diff moves the stored version to 1.
        AppHost.waitFor("the member diff version 1",
                () -> "1".equals(DiffVersionProvider.INSTANCE.obtain().getVersion(PhonebookManager.class, PhonebookManager.ON_MEMBER_DIFF)));

        // The app missed a member diff: its stored version is ahead of what the server counts.
        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();
        version.setVersion(PhonebookManager.class, PhonebookManager.ON_MEMBER_DIFF, "5");
        // Writing the change back through the provider makes the app compare the next diff against
        // 5.
        DiffVersionProvider.INSTANCE.updateVersion(version);
        toggleFavourite(main, "Eva Frei");
        // Removing Eva leaves only Greta, loaded through a fetch of the whole phonebook.
        TabScreens.waitForRows(() -> favourites(main), Arrays.asList("Greta Huber | Owner"));
        // After the full fetch, the stored member-diff version is 0.
        assertEquals("0", DiffVersionProvider.INSTANCE.obtain().getVersion(PhonebookManager.class, PhonebookManager.ON_MEMBER_DIFF));
    }
}
