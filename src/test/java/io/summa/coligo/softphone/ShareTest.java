/*
 * Covers three ways that chats connect with other apps. Each test has anna signed into the app and
 * ben connected as a separate ChatPeer on the same server port. ChatScreens helpers open
 * activities, tap rows and wait on the looper, while ben's side confirms that what the app sends
 * actually reaches the room. The invite test swaps in RecordingJobScheduler for the platform job
 * scheduler. It then runs the enqueued work itself on a worker thread while holding the server's
 * lock, which simulates a slow reply.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ChatScreens.ANNA_BEN_CHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import androidx.core.app.JobIntentService;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.chatroom.BackgroundMessagingService;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.ShareViaChatActivity;

/**
 * Text shared by another app goes into a chat, a message is forwarded out to other apps, and
 * a meeting invite is sent to a chat from the chat list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {

    /**
     * The chat id that the app must open after "Quarterly planning" is picked; ben opens the same
     * room to receive the shared text.
     */
    static final String PLANNING_CHAT = "c1b00081-1bd8-49b2-9763-99ef62dc621c";

    private AppHost host;
    private ChatPeer ben;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
        main = host.signIn("anna", "anna-pass");
    }

    @After
    public void tearDown() {
        // ben's socket is closed before the host and its server are stopped.
        ben.close();
        host.stop();
    }

    @Test
    public void sharesTextFromAnotherAppIntoAChat() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "The quarterly report is online");
        // Resolving through the package manager checks that the manifest sends a text/plain
        // ACTION_SEND to ShareViaChatActivity.
        ResolveInfo target = host.app.getPackageManager().resolveActivity(share, 0);
        assertEquals(ShareViaChatActivity.class.getName(), target.activityInfo.name);
        // Making the intent explicit lets ChatScreens.start build that activity directly.
        share.setClassName(host.app, target.activityInfo.name);
        ShareViaChatActivity picker = ChatScreens.start(ShareViaChatActivity.class, share);

        ChatScreens.tapIn(picker, picker.findViewById(R.id.rvChatList), "Quarterly planning");
        // The picker starts ChatActivity itself; the test builds it from the intent the picker
        // started.
        ChatActivity chat = ChatScreens.start(ChatActivity.class, ChatScreens.nextStartedOf(picker, ChatActivity.class));
        assertTrue(picker.isFinishing());
        assertEquals(PLANNING_CHAT, chat.getChatId());
        EditText compose = chat.findViewById(R.id.etComposeChat);
        // The shared text only pre-fills the compose box; nothing is sent until send is pressed.
        assertEquals("The quarterly report is online", compose.getText().toString());

        ben.openRoom(PLANNING_CHAT);
        // ben joins the room, and the test waits until the chat shows its existing message before
        // pressing send.
        ChatScreens.await(chat, "the chat", () -> ChatScreens.shows(chat, "Planning meeting moves to Friday 10:00."));
        ChatScreens.press(chat.findViewById(R.id.mbSend), 0);
        // Passes only when ben receives a room message whose text, at that JSON path, equals the
        // shared text.
        ben.awaitEvent(ChatPeer.ROOM, "chat:message",
                m -> "The quarterly report is online".equals(m.at("/content/data/message_data/text").asText()));
    }

    @Test
    public void forwardsAMessageToAnotherApp() {
        // A long press on a message followed by "Share" must start a chooser that wraps an
        // ACTION_SEND carrying the message text.
        ChatActivity chat = ChatScreens.openFromRoster(main, "Ben Keller");
        ChatScreens.longPressText(chat, "Thursday morning.");
        ChatScreens.pickInDialog("Share");
        Intent chooser = AppHost.nextStarted(chat);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Thursday morning.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = RecordingJobScheduler.class)
    public void sendsAMeetingInviteToAChat() throws Exception {
        // ben opens the room first so that he is there to receive the invite message.
        ben.openRoom(ANNA_BEN_CHAT);
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        ChatScreens.await(main, "the chat row", () -> !ChatScreens.texts(main.findViewById(R.id.rvChatList), "Ben Keller").isEmpty());
        // A long press expands the row, and the test waits until its invite image can be found.
        ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Ben Keller").performLongClick();
        ChatScreens.await(main, "the expanded row", () -> ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Ben Keller")
                .findViewById(R.id.ivInviteImage) != null);
        ChatScreens.rowIn(main.findViewById(R.id.rvChatList), "Ben Keller").findViewById(R.id.ivInviteImage).performClick();

        // The test plays the job scheduler: it hands the enqueued work to the service.
        assertEquals(1, RecordingJobScheduler.work.size());
        // The service is only created here, not started by any scheduler. onHandleWork is
        // protected, so it is called through reflection.
        JobIntentService service = Robolectric.buildService(BackgroundMessagingService.class).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Intent work = RecordingJobScheduler.work.get(0).getIntent();
        // The work runs on its own thread because it will block on the server lock that this
        // thread holds below.
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // a slow network: the server takes more than a second to answer the job
        Field serverLock = host.server.getClass().getDeclaredField("lock");
        serverLock.setAccessible(true);
        synchronized (serverLock.get(host.server)) {
            worker.start();
            Thread.sleep(1500);
        }

        // The invite URL is read from the app's meetings manager after the job and must end with
        // the meeting path.
        String invite = GridProvider.INSTANCE.obtain(host.app).getMeetingsManager().getInviteMeetingUrl();
        assertTrue(invite, invite.endsWith("meeting/318447201"));
        // ben must receive the exact URL as a room message sent from anna's id.
        JsonNode sent = ben.awaitEvent(ChatPeer.ROOM, "chat:message",
                m -> invite.equals(m.at("/content/data/message_data/text").asText()));
        assertEquals(ChatScreens.ANNA_ID, sent.get("from").asText());
        ChatScreens.await(main, "the sent toast",
                () -> host.app.getString(R.string.chat_meeting_invite_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the worker thread to finish, so no job is still running when tearDown stops
        // the host.
        AppHost.waitFor("the job to end", () -> !worker.isAlive());
    }

    /** Keeps the work that the app enqueues, as the system's job scheduler would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the test can read it from outside the shadow instance; every enqueue made
         * while this shadow is active appends to it.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the item and then delegates, so the stock shadow still handles the job as
            // usual.
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}
