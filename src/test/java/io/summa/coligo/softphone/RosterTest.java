/*
 * Tests the roster tab against the server that AppHost starts. The tests read the RecyclerView as
 * a flat list of strings, in which group headers are the all-caps entries; group() slices out one
 * group's members. One test toggles a favourite, searches, and switches the row's default action
 * through a separate SettingsActivity. Other tests follow a peer signing in and out, and check
 * that a user diff which skips a version is dropped in favour of a full roster fetch, with the
 * diff version counting again from zero. The last test checks RosterUsersFiltered.search alone,
 * without a host.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.summa.coligo.grid.RosterManager;
import io.summa.coligo.grid.diff.DiffVersion;
import io.summa.coligo.grid.diff.DiffVersionProvider;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

/**
 * The roster tab, its groups, presence, favourites, search and the row's default action,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class RosterTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private MainActivity signIn() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        // Waiting for the last group header ensures the roster has loaded before any test reads
        // it.
        waitForRows(main, "FINANCE AND LOGISTICS");
        return main;
    }

    private static View list(MainActivity main) {
        return TabScreens.shown(main.getWindow().getDecorView(), R.id.rvRoster);
    }

    private static List<String> rows(MainActivity main) {
        List<View> lists = TabScreens.all(main.getWindow().getDecorView(), R.id.rvRoster);
        // An empty list when no roster view is shown yet lets waitFor keep polling instead of
        // failing with an index error.
        return lists.isEmpty() ? Collections.<String>emptyList() : TabScreens.rows(lists.get(0), R.id.tvGroupName, R.id.tvUsername);
    }

    private static void waitForRows(MainActivity main, String... expected) {
        AppHost.waitFor("roster rows " + Arrays.toString(expected), () -> rows(main).containsAll(Arrays.asList(expected)));
    }

    /**
     * Returns the members between a header and the next all-caps row. Example: for rows
     * [FAVORITES, A, ONLINE, …], group "FAVORITES" gives start 1; end stops at index 2, giving
     * [A]. A missing header gives indexOf −1 and start 0; row 0 is itself a header, so the result
     * is empty. A user name written all in capitals would end a group early.
     */
    private static List<String> group(MainActivity main, String name) {
        List<String> rows = rows(main);
        int start = rows.indexOf(name) + 1;
        int end = start;
        while (end < rows.size() && !rows.get(end).equals(rows.get(end).toUpperCase())) {
            end++;
        }
        return rows.subList(start, end);
    }

    @Test
    public void showsTheGroupsTogglesAFavouriteSearchesAndOpensARow() throws Exception {
        MainActivity main = signIn();
        // The same user can be listed under more than one group; the rows come in the order the
        // adapter shows them.
        assertEquals(Arrays.asList("FAVORITES", "Ben Keller", "ONLINE", "Anna Berg", "SALES", "Anna Berg", "SUPPORT", "Ben Keller",
                "FINANCE AND LOGISTICS", "Clara Meier", "David Roth"), rows(main));

        View clara = TabScreens.row(list(main), R.id.tvUsername, "Clara Meier");
        // The long click reveals the favourite control. The row is looked up again after idling,
        // since the list may have rebound its views.
        clara.findViewById(R.id.clMainLayout).performLongClick();
        AppHost.idle();
        TabScreens.row(list(main), R.id.tvUsername, "Clara Meier").findViewById(R.id.llFavourite).performClick();
        AppHost.waitFor("Clara among the favourites", () -> group(main, "FAVORITES").contains("Clara Meier"));
        assertEquals(Arrays.asList("Ben Keller", "Clara Meier"), group(main, "FAVORITES"));

        TabScreens.search(main, "cla");
        // During a search the list holds only matching users, with no group headers.
        AppHost.waitFor("the search result", () -> rows(main).equals(Arrays.asList("Clara Meier")));
        TabScreens.closeSearch(main);
        waitForRows(main, "FINANCE AND LOGISTICS");

        // The row's default action is a chat until the settings choose the profile.
        TabScreens.row(list(main), R.id.tvUsername, "Ben Keller").findViewById(R.id.clMainLayout).performClick();
        Intent chat = AppHost.nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("chat_id") != null);

        // Settings run in their own activity; the main screen picks up the new default action on
        // the next row click without being recreated.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Option 2 is the profile and option 1 the call; each choice is confirmed by the label the
        // settings screen then shows.
        chooseDefaultAction(settings, 2, R.string.roster_default_option_info);
        TabScreens.row(list(main), R.id.tvUsername, "Ben Keller").findViewById(R.id.clMainLayout).performClick();
        Intent profile = AppHost.nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BEN, profile.getStringExtra("uid"));

        // A call first asks the server for the colleague's profile, whose numbers join the extension.
        chooseDefaultAction(settings, 1, R.string.roster_default_option_call);
        TabScreens.row(list(main), R.id.tvUsername, "Ben Keller").findViewById(R.id.clMainLayout).performClick();
        AppHost.waitFor("the numbers to choose from",
                () -> main.getSupportFragmentManager().findFragmentByTag(DialDialogFragment.class.getSimpleName()) != null);
        RadioGroup numbers = main.getSupportFragmentManager().findFragmentByTag(DialDialogFragment.class.getSimpleName())
                .getView().findViewById(R.id.rgOptions);
        // Two numbers are offered: the extension containing "202" and a mobile number from the
        // fetched profile.
        assertEquals(2, numbers.getChildCount());
        assertTrue(((TextView) numbers.getChildAt(0)).getText().toString().contains("202"));
        assertTrue(((TextView) numbers.getChildAt(1)).getText().toString().contains("Mobile"));
    }

    private static void chooseDefaultAction(SettingsActivity settings, int position, int label) {
        settings.findViewById(R.id.defaultActionHolder).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking the item view inside the latest AlertDialog's list is what the settings
        // listener receives from a real tap.
        options.performItemClick(options.getChildAt(position), position, options.getItemIdAtPosition(position));
        AppHost.idle();
        assertEquals(settings.getString(label), ((TextView) settings.findViewById(R.id.tvDefaultActionValue)).getText().toString());
    }

    private static String presence(String userId) {
        // The provider holds no roster while a fetched one replaces it.
        Roster roster = RosterProvider.INSTANCE.get();
        if (roster == null) {
            return null;
        }
        for (RosterUser user : roster.getUsers()) {
            if (userId.equals(user.getFieldValue(RosterUser.ID))) {
                return user.getPresence();
            }
        }
        return null;
    }

    @Test
    public void theOnlineGroupFollowsAColleagueSigningInAndOut() throws Exception {
        MainActivity main = signIn();
        // Before the peer signs in, only the signed-in user is online.
        assertEquals(Arrays.asList("Anna Berg"), group(main, "ONLINE"));
        SignedInPeer ben = SignedInPeer.signIn(host.server, "ben", "ben-pass");
        AppHost.waitFor("Ben online", () -> group(main, "ONLINE").contains("Ben Keller"));
        assertEquals("online", presence(BEN));
        ben.signOut();
        AppHost.waitFor("Ben offline", () -> !group(main, "ONLINE").contains("Ben Keller"));
        AppHost.waitFor("Ben's presence offline", () -> "offline".equals(presence(BEN)));
        assertEquals(Arrays.asList("Anna Berg"), group(main, "ONLINE"));
    }

    @Test
    public void aDiffThatSkipsAVersionIsDroppedAndTheWholeRosterFetched() throws Exception {
        MainActivity main = signIn();
        // The app missed a user diff: its stored version is ahead of what the server counts.
        DiffVersion version = DiffVersionProvider.INSTANCE.obtain();
        version.setVersion(RosterManager.class, RosterManager.ON_USER_DIFF, "5");
        DiffVersionProvider.INSTANCE.updateVersion(version);

        SignedInPeer ben = SignedInPeer.signIn(host.server, "ben", "ben-pass");
        AppHost.waitFor("Ben's presence from the fetched roster", () -> "online".equals(presence(BEN)));
        // After the full fetch the stored version is reset to 0.
        assertEquals("0", DiffVersionProvider.INSTANCE.obtain().getVersion(RosterManager.class, RosterManager.ON_USER_DIFF));
        AppHost.waitFor("Ben online", () -> group(main, "ONLINE").contains("Ben Keller"));

        // The versions count from the full roster again, so the next diff applies.
        ben.signOut();
        AppHost.waitFor("Ben's presence offline", () -> "offline".equals(presence(BEN)));
        // The sign-out diff is then applied in sequence and raises the version to 1.
        AppHost.waitFor("the user diff version 1",
                () -> "1".equals(DiffVersionProvider.INSTANCE.obtain().getVersion(RosterManager.class, RosterManager.ON_USER_DIFF)));
    }

    @Test
    public void searchMatchesTheNameTheExtensionNumberOrTheJobTitle() {
        // A pure unit check: no host is started, so host stays null and the @After method skips
        // stop.
        RosterUsersFiltered roster = new RosterUsersFiltered();
        roster.addUser(user("1", "Ben Keller", "202@pbx.localhost", "Support Engineer"));
        roster.addUser(user("2", "Clara Meier", "203@pbx.localhost", "Head of Finance"));
        roster.addUser(user("3", "Anna Berg", "201@pbx.localhost", null));
        // "R" matches each name ignoring case, and the results come back sorted by name, not in
        // the order the users were added.
        assertEquals(Arrays.asList("Anna Berg", "Ben Keller", "Clara Meier"), names(roster.search("R")));
        assertEquals(Arrays.asList("Clara Meier"), names(roster.search("MEI")));
        assertEquals(Arrays.asList("Ben Keller"), names(roster.search("202")));
        assertEquals(Arrays.asList("Clara Meier"), names(roster.search("finance")));
        // Every extension contains "pbx", yet none match, so the part after the "@" is not
        // searched.
        assertEquals(Collections.emptyList(), names(roster.search("pbx")));
        // Without a query, search returns all users in the order they were added.
        assertEquals(Arrays.asList("Ben Keller", "Clara Meier", "Anna Berg"), names(roster.search()));
    }

    private static final String BEN = "5d2e8b40-7c3a-4f61-8e2b-2a1d3c4b2022";

    private static RosterUser user(String id, String name, String extension, String jobTitle) {
        RosterUser user = new RosterUser();
        user.setFieldValue(RosterUser.ID, id);
        user.setFieldValue(RosterUser.DISPLAY_NAME, name);
        user.setFieldValue(RosterUser.EXTENSION, extension);
        // A null job title leaves the field unset instead of storing null, as with a user who has
        // no title.
        if (jobTitle != null) {
            user.setFieldValue(RosterUser.JOB_TITLE, jobTitle);
        }
        return user;
    }

    private static List<String> names(List<RosterUser> users) {
        List<String> names = new java.util.ArrayList<>();
        for (RosterUser user : users) {
            names.add(user.getFieldValue(RosterUser.DISPLAY_NAME));
        }
        return names;
    }
}
