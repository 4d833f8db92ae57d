/*
 * Signs anna in and checks the chat tab, at index 4. Each row's name, last message and unread
 * count must match, and so must the tab's unread badge. ben then writes in their chat from a
 * separate session. His row moves to the top with a higher count and the badge rises. Rows and
 * badge are read by polling, because both change only after socket traffic.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.summa.coligo.softphone.activity.MainActivity;

/**
 * The user's chats from the stand-in server with their names, last
 * messages and unread counts, kept up to date when a colleague writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ChatListTest {

    /**
     * Meeting id of the anna and ben chat, which ben joins to post into it.
     */
    private static final String CHAT_WITH_BEN = "56a80db2-85f2-452f-82a6-f24a68624843";

    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Each row becomes one string joined as "name | last message | unread". The list is empty
     * while no chat list view is in the window, so polling can begin before the tab is inflated.
     */
    private static List<String> rows(MainActivity main) {
        List<View> lists = TabScreens.all(main.getWindow().getDecorView(), R.id.rvChatList);
        return lists.isEmpty() ? Collections.<String>emptyList()
                : TabScreens.rows(lists.get(0), R.id.tvChatName, R.id.tvLastMessage, R.id.tvUnread);
    }

    private static String badge(MainActivity main) {
        TextView unread = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).getCustomView().findViewById(R.id.tvUnread);
        // A hidden counter reads as "", so a wait on a number keeps polling until the badge shows.
        return unread.isShown() ? unread.getText().toString() : "";
    }

    @Test
    public void showsTheChatsWithTheirLastMessageAndUnreadCount() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("anna", "anna-pass");
        TabScreens.showTab(main, 4);
        // Expected order puts Quarterly planning first, with one unread message in each chat.
        TabScreens.waitForRows(() -> rows(main), Arrays.asList(
                "Quarterly planning | Clara Meier: Planning meeting moves to Friday 10:00. | 1",
                "Ben Keller | Ben Keller: Thursday morning. | 1"));
        assertEquals("2", badge(main));

        SignedInPeer ben = SignedInPeer.signIn(host.server, "ben", "ben-pass");
        // ben must join the room and start the chat before chat:send, in this order.
        ben.send("Summa.Meeting.Api.Room", "phx_join", "{\"meeting_id\":\"" + CHAT_WITH_BEN + "\",\"version\":\"3.0\"}");
        ben.send("Summa.Meeting.Api.Room", "chat:start", "null");
        ben.send("Summa.Meeting.Api.Room", "chat:send", "{\"to\":\"*\",\"history\":true,\"content\":{\"type\":\"message\","
                + "\"data\":{\"local_id\":\"ben-1\",\"message_type\":\"text\",\"message_data\":{\"text\":\"Are you in tomorrow?\"}}}}");
        // The new message raises Ben's unread count from 1 to 2 and moves his row above the other
        // chat.
        TabScreens.waitForRows(() -> rows(main), Arrays.asList(
                "Ben Keller | Ben Keller: Are you in tomorrow? | 2",
                "Quarterly planning | Clara Meier: Planning meeting moves to Friday 10:00. | 1"));
        // The badge is the sum of both rows, 2 + 1 = 3; it is awaited separately because it
        // updates on its own.
        AppHost.waitFor("the tab's unread count", () -> "3".equals(badge(main)));
    }
}
