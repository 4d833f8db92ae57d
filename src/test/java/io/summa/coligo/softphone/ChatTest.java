/*
 * Drives a one-to-one chat end to end: the app, signed in as one user, talks through the chat
 * screen while a `ChatPeer` signed in as the other user acts on the server directly. The tests
 * check both sides after each step. The peer waits for what the app sent, and the screen waits for
 * what the peer caused. One test runs sending, seen marks, editing, deleting and receiving.
 * Another sends many messages ahead of time to check paging and reopening. A third adds a second
 * session of the app's own user to check own rows and status marks.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ChatScreens.ANNA_BEN_CHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * A one-to-one chat between anna (the app) and ben (a second session).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatTest {

    private AppHost host;
    private ChatPeer ben;

    @Before
    public void setUp() throws Exception {
        // A fresh host and server for each test, so state from one test does not reach the next.
        host = AppHost.start();
        // The peer signs in before each test, so it is joined to Authenticate and Manage when the
        // test body starts.
        ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
    }

    @After
    public void tearDown() {
        // The peer's socket is closed before the server it talks to is stopped.
        ben.close();
        host.stop();
    }

    @Test
    public void oneToOneChatFromTheRoster() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        // The peer joins the Room before the app opens it, so its event list already holds
        // whatever the app pushes there.
        ben.openRoom(ANNA_BEN_CHAT);
        ChatActivity chat = ChatScreens.openFromRoster(main, "Ben Keller");
        assertEquals(ANNA_BEN_CHAT, chat.getChatId());
        // Waits on a message of the stored history, which shows the screen has loaded.
        ChatScreens.await(chat, "the history", () -> ChatScreens.shows(chat, "Thursday morning."));
        // The screen is in front with the newest message shown, so that message counts as seen.
        ben.awaitEvent(ChatPeer.ROOM, "chat:message_status", s -> "seen".equals(s.path("status").asText()));

        ((EditText) chat.findViewById(R.id.etComposeChat)).setText("See you then");
        // A hold of 0 makes the press a plain tap: down, then up at once.
        ChatScreens.press(chat.findViewById(R.id.mbSend), 0);
        JsonNode sent = ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> "See you then".equals(text(m)));
        // The server stamps the sender, so this checks the message went out as the app's user.
        assertEquals(ChatScreens.ANNA_ID, sent.get("from").asText());
        ChatScreens.await(chat, "the sent message", () -> ChatScreens.shows(chat, "See you then"));
        // One matching view, not two, means the sent message was not shown twice.
        assertEquals(1, ChatScreens.texts(chat.getWindow().getDecorView(), "See you then").size());

        // The seen mark is set through the server with the id the server gave, as the other user's
        // app would do.
        ben.ok(ben.push(ChatPeer.ROOM, "chat:set_seen", ChatPeer.obj("message_id", sent.get("id").asText())));
        ChatScreens.await(chat, "the seen mark", () -> ChatScreens.shownImage(ChatScreens.row(chat, "See you then"), R.id.ivStatus)
                == R.drawable.chat_circle_seen);

        ChatScreens.longPressText(chat, "See you then");
        ChatScreens.pickInDialog("Edit");
        // Picking Edit loads the message text back into the compose box.
        assertEquals("See you then", ((EditText) chat.findViewById(R.id.etComposeChat)).getText().toString());
        ((EditText) chat.findViewById(R.id.etComposeChat)).setText("See you on Thursday");
        ChatScreens.press(chat.findViewById(R.id.mbSend), 0);
        JsonNode edited = ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> "See you on Thursday".equals(text(m)));
        // An edit arrives as a chat:message with the original id, not as a new message, and its
        // first flag is "edited".
        assertEquals(sent.get("id").asText(), edited.get("id").asText());
        assertEquals("edited", edited.path("flags").path(0).asText());
        ChatScreens.await(chat, "the edited message", () -> ChatScreens.shows(chat, "See you on Thursday"));
        // The row also carries a visible "edited" label.
        assertTrue(ChatScreens.shows(chat, "edited"));

        ChatScreens.longPressText(chat, "See you on Thursday");
        ChatScreens.pickInDialog("Delete");
        // Delete asks for confirmation first; the positive button confirms it.
        ChatScreens.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // A deletion also arrives as a chat:message with the same id, and "deleted" among its
        // flags.
        ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> sent.get("id").asText().equals(m.get("id").asText())
                && m.get("flags").toString().contains("deleted"));
        ChatScreens.await(chat, "the deleted mark", () -> ChatScreens.shows(chat, "This message was deleted")
                && !ChatScreens.shows(chat, "See you on Thursday"));

        JsonNode reply = ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage("Bye for now")));
        ChatScreens.await(chat, "ben's message", () -> ChatScreens.shows(chat, "Bye for now"));
        // The app answers an incoming message with a status push naming the id that the server's
        // reply gave.
        ben.awaitEvent(ChatPeer.ROOM, "chat:message_status", s -> reply.get("id").asText().equals(s.path("id").asText()));
    }

    @Test
    public void opensFromTheChatListAndPagesTheHistory() throws Exception {
        ben.openRoom(ANNA_BEN_CHAT);
        // 45 messages are in the room before the app signs in, so the screen has to page through
        // them.
        for (int i = 1; i <= 45; i++) {
            ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage("m" + i)));
        }
        MainActivity main = host.signIn("anna", "anna-pass");
        // The controller is kept so the screen can be destroyed later as if the user left it.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class,
                ChatScreens.openFromChatList(main, "Ben Keller")).setup();
        ChatActivity chat = first.get();
        RecyclerView list = chat.findViewById(R.id.rvChat);
        ChatScreens.await(chat, "the latest page", () -> ChatScreens.shows(chat, "m45"));
        // The first load holds 20 items, the newest page only.
        assertEquals(20, list.getAdapter().getItemCount());
        ChatScreens.pullToRefresh(chat.findViewById(R.id.srlRefreshWrapper));
        // Each pull adds one older page: 20, then 40.
        ChatScreens.await(chat, "the page before", () -> list.getAdapter().getItemCount() == 40);
        ChatScreens.pullToRefresh(chat.findViewById(R.id.srlRefreshWrapper));
        // The third pull adds only 8 items, fewer than a full page of 20.
        ChatScreens.await(chat, "the first page", () -> list.getAdapter().getItemCount() == 48);
        // Nothing is older: the request comes back empty and the list stays as it is.
        ChatScreens.pullToRefresh(chat.findViewById(R.id.srlRefreshWrapper));
        ChatScreens.await(chat, "the empty page", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                chat.findViewById(R.id.srlRefreshWrapper)).isRefreshing());
        // The count stays at 48 after the empty request.
        assertEquals(48, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        // Scrolling alone binds no rows here, so the list is laid out again before the oldest text
        // is looked for.
        ChatScreens.layout(list);
        assertTrue(ChatScreens.shows(chat, "Hi Anna, the Alpine Foods order is in the system."));
        first.pause().stop().destroy();

        // Reopened after it was closed: the Room is joined again and the latest page shows.
        for (int i = 46; i <= 70; i++) {
            // These 25 messages arrive while no chat screen is open.
            ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage("m" + i)));
        }
        ChatActivity again = ChatScreens.start(ChatActivity.class, ChatScreens.openFromChatList(main, "Ben Keller"));
        ChatScreens.await(again, "the newest message", () -> ChatScreens.shows(again, "m70"));
        // The reopened screen loads only the latest page again, not the 48 items seen before.
        assertEquals(20, ((RecyclerView) again.findViewById(R.id.rvChat)).getAdapter().getItemCount());
    }

    /**
     * A message anna writes on another device carries her user id, so it is her own row; its
     * mark follows the server (sent, then seen), and only the newest own message shows one.
     */
    @Test
    public void ownMessageFromAnotherDeviceAndTheStatusMarks() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        // A second session of the same user as the app, used as "another device".
        ChatPeer desk = ChatPeer.signIn(host.server.port(), "anna", "anna-pass");
        try {
            ben.openRoom(ANNA_BEN_CHAT);
            desk.openRoom(ANNA_BEN_CHAT);
            ChatActivity chat = ChatScreens.openFromRoster(main, "Ben Keller");
            ChatScreens.await(chat, "the history", () -> ChatScreens.shows(chat, "Thursday morning."));

            JsonNode fromDesk = desk.ok(desk.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage("Sent from my desk")));
            ChatScreens.await(chat, "the desk's message", () -> ChatScreens.shows(chat, "Sent from my desk"));
            assertNull("an own row has no sender name", ChatScreens.row(chat, "Sent from my desk").findViewById(R.id.tvDisplayName));
            assertEquals(R.drawable.chat_circle_delivered, ChatScreens.shownImage(ChatScreens.row(chat, "Sent from my desk"), R.id.ivStatus));

            ben.ok(ben.push(ChatPeer.ROOM, "chat:set_seen", ChatPeer.obj("message_id", fromDesk.get("id").asText())));
            ChatScreens.await(chat, "the seen mark", () -> ChatScreens.shownImage(ChatScreens.row(chat, "Sent from my desk"), R.id.ivStatus)
                    == R.drawable.chat_circle_seen);

            ((EditText) chat.findViewById(R.id.etComposeChat)).setText("And from my phone");
            ChatScreens.press(chat.findViewById(R.id.mbSend), 0);
            ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> "And from my phone".equals(text(m)));
            ChatScreens.await(chat, "the mark on the newest message only", () -> ChatScreens.shows(chat, "And from my phone")
                    && ChatScreens.shownImage(ChatScreens.row(chat, "And from my phone"), R.id.ivStatus) == R.drawable.chat_circle_delivered
                    && ChatScreens.shownImage(ChatScreens.row(chat, "Sent from my desk"), R.id.ivStatus) == 0);
            assertEquals(1, ChatScreens.texts(chat.getWindow().getDecorView(), "And from my phone").size());
        } finally {
            // The extra session is closed even when the test fails; the shared peer is closed in
            // `tearDown`.
            desk.close();
        }
    }

    private static String text(JsonNode message) {
        // A message without this path gives empty text rather than throwing, so it matches no
        // expected text.
        return message.at("/content/data/message_data/text").asText();
    }
}
