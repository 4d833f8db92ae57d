/*
 * Drives group chats through anna's screens while ben, a second session on the same server,
 * watches the management channel for the meeting_diff each change produces. One test creates a
 * group from a direct chat, renames it, adds and removes members and leaves as admin; another
 * deletes a group from the chat list; the last has ben make each kind of change and checks the
 * SDK's chat room list rather than the screens. Screens are never launched by the system: each one
 * is built from the intent the previous activity started. A fresh host and ben session are made
 * for every test and closed in reverse order.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ChatScreens.ANNA_ID;
import static io.summa.coligo.softphone.ChatScreens.BEN_ID;
import static io.summa.coligo.softphone.ChatScreens.CLARA_ID;
import static io.summa.coligo.softphone.ChatScreens.DAVID_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ChatCreationActivity;
import io.summa.coligo.softphone.activity.ChatInfoActivity;
import io.summa.coligo.softphone.activity.GroupChatInfoActivity;
import io.summa.coligo.softphone.activity.GroupChatSetupActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * Group chats made and changed through the app's screens; ben (a second session) sees each
 * change as a meeting_diff.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupChatTest {

    /**
     * The app under test and its server, recreated for each test.
     */
    private AppHost host;
    /**
     * ben's own session, used both to push changes to the server and to receive the diffs anna's
     * actions cause.
     */
    private ChatPeer ben;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // ben connects to the host's server port, so this must follow AppHost.start.
        ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
    }

    @After
    public void tearDown() {
        // ben is closed first, while the server it is connected to still runs.
        ben.close();
        host.stop();
    }

    @Test
    public void createsRenamesChangesMembersAndLeaves() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        // Starts from the existing direct chat with ben; its toolbar leads to the chat info
        // screen, whose add item opens chat creation with ben already chosen.
        ChatActivity direct = ChatScreens.openFromRoster(main, "Ben Keller");
        ChatScreens.await(direct, "the chat", () -> ChatScreens.shows(direct, "Thursday morning."));
        direct.findViewById(R.id.toolbar).performClick();
        // The started intent is taken from the current activity and built into the next screen by
        // ChatScreens.start, standing in for the system.
        ChatInfoActivity info = ChatScreens.start(ChatInfoActivity.class, ChatScreens.nextStartedOf(direct, ChatInfoActivity.class));
        info.findViewById(R.id.clAddItem).performClick();

        // Ben is chosen already; Clara is added, then the group gets its name.
        ChatCreationActivity creation = ChatScreens.start(ChatCreationActivity.class,
                ChatScreens.nextStartedOf(info, ChatCreationActivity.class));
        ChatScreens.tapIn(creation, creation.findViewById(R.id.rvRoster), "Clara Meier");
        // menu_next moves on to naming the group with the chosen members.
        shadowOf(creation).clickMenuItem(R.id.menu_next);
        GroupChatSetupActivity setup = ChatScreens.start(GroupChatSetupActivity.class,
                ChatScreens.nextStartedOf(creation, GroupChatSetupActivity.class));
        ((EditText) setup.findViewById(R.id.etGroupName)).setText("Launch team");
        shadowOf(setup).clickMenuItem(R.id.menu_done);
        // Waits for the diff whose first added entry carries the new name; the first element of
        // that entry's path is the id the server gave the group.
        JsonNode added = ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> "Launch team".equals(d.at("/added/0/value/meta/name").asText()));
        String groupId = added.at("/added/0/path/0").asText();
        assertEquals("private", added.at("/added/0/value/type").asText());
        // Members are keyed by user id, so the JSON pointer reaches anna's role directly; as
        // creator she must be admin.
        assertEquals("admin", added.at("/added/0/value/members/" + ANNA_ID + "/role").asText());
        assertTrue(added.at("/added/0/value/members").has(CLARA_ID));

        Intent groupIntent = ChatScreens.nextStartedOf(setup, ChatActivity.class);
        // The setup screen opens the new group's chat under the same id the server assigned.
        assertEquals(groupId, groupIntent.getStringExtra(ChatActivity.CHAT_ID));
        ChatActivity group = ChatScreens.start(ChatActivity.class, groupIntent);
        ChatScreens.await(group, "the group's name", () -> ChatScreens.shows(group, "Launch team"));
        group.findViewById(R.id.toolbar).performClick();
        GroupChatInfoActivity groupInfo = ChatScreens.start(GroupChatInfoActivity.class,
                ChatScreens.nextStartedOf(group, GroupChatInfoActivity.class));

        // Edit mode must be on before the avatar reacts and before menu_done saves the typed name.
        shadowOf(groupInfo).clickMenuItem(R.id.menu_edit);
        // In edit mode the avatar opens the image chooser; it is closed again.
        groupInfo.findViewById(R.id.ivGroupChatAvatar).performClick();
        // Runs the work the click queued so the chooser dialog exists before it is looked up.
        AppHost.idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser is recognised by its title text among the dialog's views, not merely by
        // being the latest dialog.
        assertTrue("the image chooser shows", chooser != null && chooser.isShowing() && !ChatScreens.texts(
                chooser.getWindow().getDecorView(), groupInfo.getString(R.string.dialog_select_image)).isEmpty());
        // The neutral button closes the chooser without picking an image.
        ChatScreens.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) groupInfo.findViewById(R.id.etGroupChatName)).setText("Launch crew");
        shadowOf(groupInfo).clickMenuItem(R.id.menu_done);
        // Any diff containing the new name is accepted; the path of the rename is not checked.
        ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> d.toString().contains("Launch crew"));

        groupInfo.findViewById(R.id.clAddItem).performClick();
        ChatCreationActivity adding = ChatScreens.start(ChatCreationActivity.class,
                ChatScreens.nextStartedOf(groupInfo, ChatCreationActivity.class));
        ChatScreens.tapIn(adding, adding.findViewById(R.id.rvRoster), "David Roth");
        shadowOf(adding).clickMenuItem(R.id.menu_done);
        // Matches the exact path of the added member, ["groupId","members","DAVID_ID"], so other
        // diffs for the group do not satisfy it.
        ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> d.at("/added/0/path").toString()
                .equals("[\"" + groupId + "\",\"members\",\"" + DAVID_ID + "\"]"));

        // Clara is taken out in edit mode.
        ChatScreens.await(groupInfo, "david in the member list", () -> ChatScreens.shows(groupInfo, "David Roth"));
        // David's row is awaited first so the member list is current before edit mode is entered.
        shadowOf(groupInfo).clickMenuItem(R.id.menu_edit);
        // The member row is found through the text view with Clara's name; the remove icon sits in
        // that view's parent.
        android.view.View claraRow = ChatScreens.texts(groupInfo.findViewById(R.id.llMembersWrapper), "Clara Meier").get(0);
        ((android.view.View) claraRow.getParent()).findViewById(R.id.iv_item_user_remove_info_remove).performClick();
        ChatScreens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The diff must mention both Clara's id and "left" for the removal to count.
        ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> d.toString().contains(CLARA_ID) && d.toString().contains("left"));
        shadowOf(groupInfo).clickMenuItem(R.id.menu_done);

        // Leaving as the admin hands the role over first.
        groupInfo.findViewById(R.id.clLeaveGroup).performClick();
        ChatScreens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The role change is made before the leave, so once anna's leave is seen the admin role
        // diff is looked up among ben's events without a further wait.
        ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> d.toString().contains(ANNA_ID) && d.toString().contains("left"));
        JsonNode role = ben.event(ChatPeer.MANAGE, "meeting_diff", d -> d.toString().contains("\"role\"") && d.toString().contains("admin"));
        assertTrue("the admin role was handed over", role != null);
        // Leaving the group returns anna to the main screen.
        ChatScreens.nextStartedOf(groupInfo, MainActivity.class);
    }

    @Test
    public void deletesAGroupFromTheChatList() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        // ben creates the group directly on the server with anna and Clara, then makes anna admin;
        // the delete below is done as her.
        String groupId = ben.ok(ben.push(ChatPeer.MANAGE, "create_meeting", ChatPeer.obj("type", "private",
                "members", new String[]{ANNA_ID, CLARA_ID}, "meta", ChatPeer.obj("name", "Old project"))))
                .get("meeting_id").asText();
        ben.ok(ben.push(ChatPeer.MANAGE, "set_role", ChatPeer.obj("meeting_id", groupId, "user_id", ANNA_ID, "role", "admin")));

        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // Tab index 4 holds the chat list; the group is awaited there because it only arrives
        // through the server.
        ChatScreens.await(main, "the new group", () -> !ChatScreens.texts(main.findViewById(R.id.rvChatList), "Old project").isEmpty());
        // A long click expands the row to show its info icon; the row is looked up afresh each
        // time because the list may rebind its views.
        ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Old project").performLongClick();
        ChatScreens.await(main, "the expanded row", () -> ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Old project")
                .findViewById(R.id.ivInfoImage) != null);
        ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Old project").findViewById(R.id.ivInfoImage).performClick();
        // The main screen is paused and stopped as it would be while the info screen covers it,
        // and is later restarted with the intent the info screen sends back.
        ActivityController<MainActivity> mainScreen = host.mainScreen.pause().stop();
        GroupChatInfoActivity groupInfo = ChatScreens.start(GroupChatInfoActivity.class,
                ChatScreens.nextStartedOf(main, GroupChatInfoActivity.class));
        groupInfo.findViewById(R.id.clDeleteGroup).performClick();
        ChatScreens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A deleted chat shows up as a removal of the whole chat path, [["groupId"]], not of a
        // member path.
        ben.awaitEvent(ChatPeer.MANAGE, "meeting_diff", d -> ("[[\"" + groupId + "\"]]").equals(d.path("removed").toString()));
        // Hands the returned intent to the same main activity and brings it back to the foreground
        // before the list is checked.
        mainScreen.newIntent(ChatScreens.nextStartedOf(groupInfo, MainActivity.class)).restart().resume();
        ChatScreens.await(main, "the group gone from the list",
                () -> ChatScreens.texts(main.findViewById(R.id.rvChatList), "Old project").isEmpty());
    }

    /**
     * Each kind of change ben makes reaches anna's chat list as a meeting_diff: a whole chat
     * added, a field updated, a member added, a role and the last message changed, the chat
     * removed.
     */
    @Test
    public void appliesEachKindOfMeetingDiff() throws Exception {
        // Only the sign-in is needed; every check below reads the SDK's chat room list, not a
        // screen.
        host.signIn("anna", "anna-pass");
        String groupId = ben.ok(ben.push(ChatPeer.MANAGE, "create_meeting", ChatPeer.obj("type", "private",
                "members", new String[]{ANNA_ID}, "meta", ChatPeer.obj("name", "Fair booth")))).get("meeting_id").asText();
        AppHost.waitFor("the new chat", () -> chat(groupId) != null);
        assertEquals("Fair booth", chat(groupId).getChatName());
        // Only anna was listed as a member, so there is one active member and she holds the plain
        // member role until ben changes it.
        assertEquals("member", chat(groupId).getRole());
        assertEquals(1, chat(groupId).getActiveMembers(true).size());

        ben.ok(ben.push(ChatPeer.MANAGE, "update_meeting", ChatPeer.obj("meeting_id", groupId, "meta", ChatPeer.obj("name", "Fair stand"))));
        AppHost.waitFor("the new name", () -> "Fair stand".equals(chat(groupId).getChatName()));

        ben.ok(ben.push(ChatPeer.MANAGE, "add_members", ChatPeer.obj("meeting_id", groupId, "user_ids", new String[]{DAVID_ID})));
        // David's addition raises the count of active members to two.
        AppHost.waitFor("david as a member", () -> chat(groupId).getActiveMembers(true).size() == 2);

        ben.ok(ben.push(ChatPeer.MANAGE, "set_role", ChatPeer.obj("meeting_id", groupId, "user_id", ANNA_ID, "role", "admin")));
        AppHost.waitFor("anna's new role", () -> "admin".equals(chat(groupId).getRole()));

        // Messages go over the room channel, which ben must open first; the list must then show
        // the text as the last message with one unread.
        ben.openRoom(groupId);
        ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.textMessage("Booth 12 is ours")));
        AppHost.waitFor("the last message", () -> "Booth 12 is ours".equals(chat(groupId).getLastMessageText())
                && chat(groupId).getUnreadMessageCount() == 1);

        // Removing anna drops the whole chat from her list, while her direct chat with ben stays.
        ben.ok(ben.push(ChatPeer.MANAGE, "remove_member", ChatPeer.obj("meeting_id", groupId, "user_id", ANNA_ID)));
        AppHost.waitFor("the chat gone", () -> chat(groupId) == null);
        assertTrue("the other chats stay", chat(ChatScreens.ANNA_BEN_CHAT) != null);
    }

    /**
     * Returns the room with this id from the SDK's list, or null when there is no list yet or no
     * such room; the waits call it again and again, so a missing list early on just means not yet.
     */
    private static io.summa.coligo.grid.chatroom.ChatRoom chat(String chatId) {
        io.summa.coligo.grid.chatroom.client.ChatRoomList list = io.summa.coligo.grid.chatroom.ChatRoomProvider.INSTANCE.get();
        if (list == null) {
            return null;
        }
        for (io.summa.coligo.grid.chatroom.ChatRoom room : list.getChatRooms()) {
            if (chatId.equals(room.getChatId())) {
                return room;
            }
        }
        return null;
    }
}
