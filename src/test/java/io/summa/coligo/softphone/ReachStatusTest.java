/*
 * Signs in, opens the drawer without animation, and expands both groups of the reach-status list.
 * Each visible row is read as one string via TabScreens.rows; the expected strings show a row's
 * texts joined by " | ". Choosing a status must show it in the list header and in the signed-in
 * user's roster presence message. Removing the manual status must clear both. The host is created
 * inside the test, so the @After method stops it only if it was set.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * The reach status in the drawer: the statuses the stand-in server offers, starting one,
 * removing the manual override, and the call forwarding shown beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ReachStatusTest {

    /**
     * Roster id of the signed-in user, used to read that user's presence message.
     */
    private static final String ANNA = "3f1c2a9e-6b1d-4c55-9a57-1e0c0b6a2011";

    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private static List<String> rows(ExpandableListView list) {
        // Rows are built from the group title, status, item label and forwarding text and number
        // views, so one string covers both header and child rows.
        return TabScreens.rows(list, R.id.tvReachTitle, R.id.tvReachStatus, R.id.lblListItem, R.id.tvForwardText, R.id.tvForwardNumber);
    }

    private static String statusInRoster() {
        for (RosterUser user : RosterProvider.INSTANCE.get().getUsers()) {
            if (ANNA.equals(user.getFieldValue(RosterUser.ID))) {
                // Looked up on every poll because the roster held by the provider can change
                // between calls; the method returns null while the user is not listed.
                return user.getFieldValue(RosterUser.PRESENCE_MESSAGE);
            }
        }
        return null;
    }

    @Test
    public void listsTheStatusesStartsOneAndRemovesTheOverride() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        main.findViewById(R.id.hamburgerReplacement).performClick();
        // The drawer starts to slide open; Robolectric draws no frames, so the slide ends at once.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.idle();
        ExpandableListView list = main.findViewById(R.id.expendable_status_list);
        // Group 0 holds the selectable statuses and group 1 the call forwarding, as the expected
        // rows show.
        list.expandGroup(0);
        list.expandGroup(1);
        AppHost.idle();
        List<String> offered = Arrays.asList("My status", "Office", "Home office", "Holiday", "Do not disturb",
                "Remove manual status", "Call forwarding", "Forward on no answer | +41 79 555 20 11");
        TabScreens.waitForRows(() -> rows(list), offered);

        TabScreens.row(list, R.id.lblListItem, "Holiday").performClick();
        // Picking a status collapses group 0, so the list afterwards shows only its header with
        // the chosen status.
        AppHost.waitFor("the status started", () -> rows(list).contains("My status | Holiday"));
        // The status list closes after a choice; the colleagues see the status in the roster.
        assertEquals(Arrays.asList("My status | Holiday", "Call forwarding", "Forward on no answer | +41 79 555 20 11"), rows(list));
        AppHost.waitFor("the status in the roster", () -> "Holiday".equals(statusInRoster()));

        list.expandGroup(0);
        AppHost.idle();
        TabScreens.row(list, R.id.lblListItem, "Remove manual status").performClick();
        // With the override removed, the header row has no status part, so it reads just "My
        // status".
        AppHost.waitFor("the override removed", () -> rows(list).get(0).equals("My status"));
        // An empty string, not null: the user is still in the roster, with an empty presence
        // message.
        AppHost.waitFor("the status gone from the roster", () -> "".equals(statusInRoster()));
    }
}
