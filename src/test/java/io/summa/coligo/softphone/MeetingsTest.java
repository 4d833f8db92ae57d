package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * The user's own meeting room from the drawer: hosting it opens the meetings web app with a
 * token from the stand-in server in a custom tab, sharing it hands the invite link to the chooser.
 * Joining another user's room from an invite in a chat opens it with the user's display name.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private static void choose(MainActivity main, String option) {
        main.findViewById(R.id.hamburgerReplacement).performClick();
        // Robolectric draws no frames, so the drawer's slide ends at once.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.idle();
        TabScreens.row((ListView) main.findViewById(R.id.optionsList), R.id.tvDrawerOption, option)
                .findViewById(R.id.tvDrawerOption).performClick();
    }

    @Test
    public void hostsTheRoomInACustomTabAndSharesItsInvite() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        String meetings = "http://localhost:" + host.server.httpPort() + "/";

        choose(main, main.getString(R.string.navigation_my_meeting_room));
        Intent tab = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue("a custom tab", tab.hasExtra("android.support.customtabs.extra.SESSION"));
        String url = tab.getDataString();
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(meetings) + "\\?token=[0-9a-f]{32}"));

        choose(main, main.getString(R.string.navigation_share_my_meeting_room));
        Intent chooser = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.chat_share_message_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(meetings + "meeting/318447201", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void joinsAnInviteFromAChatWithTheDisplayName() throws Exception {
        host = AppHost.start();
        ChatPeer ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
        try {
            MainActivity main = host.signIn("anna", "anna-pass");
            ben.openRoom(ChatScreens.ANNA_BEN_CHAT);
            String invite = "https://meetings.alpha.example/meeting/204519";
            ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage(invite)));
            ChatActivity chat = ChatScreens.openFromRoster(main, "Ben Keller");
            ChatScreens.tapText(chat, chat.getString(R.string.chat_meeting_invite_join));
            Intent tab = AppHost.nextStarted(chat);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            // The display name "Anna Berg" goes into the query encoded.
            assertEquals(invite + "?userName=Anna%20Berg", tab.getDataString());
        } finally {
            ben.close();
        }
    }
}
