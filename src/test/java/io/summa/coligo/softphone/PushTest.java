/*
 * Feeds data messages to GridPushNotificationService the way FCM delivers them, with the JSON
 * under the "body" key, while a user is signed in through AppHost. The tests then check the
 * results: the notifications posted to the shadow NotificationManager, the call ids kept in the
 * call-from-push preference, and the session state on the server and the client. A chat push must
 * post a notification whose tap intent leads through MainActivity to ChatActivity. A call push
 * must bring back a dropped session without posting anything. A push whose service name differs
 * only in case, or whose body is not JSON, must have no visible effect. setUp starts a fresh host
 * for each test, and tearDown deletes the stored login before stopping that host.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ProfileTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.auth.AuthModelProviderCallback;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;

import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * Pushes handed to GridPushNotificationService as FCM hands them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {

    /**
     * Meeting id named by the chat pushes; the tests expect it back as the "chat_id" extra on both
     * the tap intent and the ChatActivity intent.
     */
    private static final String BEN_CHAT = "56a80db2-85f2-452f-82a6-f24a68624843";
    private static final String BEN = "5d2e8b40-7c3a-4f61-8e2b-2a1d3c4b2022";
    /**
     * Channel name passed to server.joined to tell whether the signed-in user's session is
     * currently joined.
     */
    private static final String AUTH = "Summa.IAM.Api.Authenticate";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // the stored login is process-wide; the next test's reconnect must not find this one's
        CountDownLatch deleted = new CountDownLatch(1);
        AuthModelProvider.INSTANCE.deleteModel(new AuthModelProviderCallback() {
            @Override
            public void onSuccess(AuthModel model) {
                deleted.countDown();
            }

            @Override
            public void onFailure() {
                deleted.countDown();
            }
        });
        // The result of the timed wait is ignored, so a deleteModel that never calls back delays
        // teardown by at most five seconds instead of hanging, and host.stop still runs.
        deleted.await(5, TimeUnit.SECONDS);
        host.stop();
    }

    @Test
    public void chatPushShowsANotificationThatOpensTheChat() {
        MainActivity main = host.signIn("anna", "anna-pass");
        // Waiting for the chat list's last message ensures the chats are loaded before the push
        // arrives, so the notification title can resolve to the sender's display name.
        AppHost.waitFor("the chat list", () -> findText(main.getWindow().getDecorView(), "Ben Keller: Thursday morning.") != null);

        // A text message in a known chat from the BEN user; the notification is expected to show
        // the message text, with the sender's name as the title.
        deliver("{\"service\":\"chat\",\"meeting_id\":\"" + BEN_CHAT + "\",\"from\":\"" + BEN + "\","
                + "\"content\":{\"type\":\"message\",\"data\":{\"local_id\":\"l-1\",\"message_type\":\"text\","
                + "\"message_data\":{\"text\":\"See you at ten.\"}}}}");
        AppHost.waitFor("the chat notification", () -> notification("See you at ten.") != null);
        Notification chat = notification("See you at ten.");
        assertEquals("Ben Keller", chat.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it, so the
        // tap can be replayed by hand.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(BEN_CHAT, tap.getStringExtra("chat_id"));
        // The tap intent goes to a freshly built MainActivity, and 300 ms of main-looper time lets
        // its delayed work start the chat screen before nextStarted is read.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent chatScreen = AppHost.nextStarted(opened);
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals(BEN_CHAT, chatScreen.getStringExtra("chat_id"));
    }

    @Test
    public void callPushWakesTheSession() {
        MainActivity main = host.signIn("anna", "anna-pass");
        // the app has dropped its socket after a while in the background
        main.getGrid().getConnectionManager().setDisconnected();
        // The session must be seen to end on the server first; otherwise the later join would
        // prove nothing about the push.
        AppHost.waitFor("the session to end", () -> !host.server.joined("anna", AUTH));

        deliver("{\"service\":\"call\",\"call_id\":\"c-41\"}");
        // Both sides must agree: the server sees the user joined again, and the client's
        // ConnectionManager reports CONNECTED.
        AppHost.waitFor("the session back", () -> host.server.joined("anna", AUTH)
                && main.getGrid().getConnectionManager().getConnectionState() == ConnectionManager.ConnState.CONNECTED);
        // kept to see whether the call arrives on the softphone channel after the push
        Set<String> calls = new SharedPreferencesManagerImpl(host.app).getCallFromPushPreference();
        assertEquals(1, calls.size());
        // Only the prefix is checked: the stored entry is the call id followed by an underscore
        // and further text.
        assertTrue(calls.toString(), calls.iterator().next().startsWith("c-41_"));
        // notifications() leaves out ongoing notices, so zero here means the call push posted
        // nothing the user would see.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushesAreRoutedByTheirService() {
        host.signIn("anna", "anna-pass");
        // services are told apart by their exact name, and an unreadable body has none
        deliver("{\"service\":\"Chat\",\"meeting_id\":\"" + BEN_CHAT + "\",\"content\":{\"type\":\"message\","
                + "\"data\":{\"message_type\":\"text\",\"message_data\":{\"text\":\"Hello\"}}}}");
        // Not JSON at all, so the push carries no service name to route by.
        deliver("service=chat");
        // a chat the app does not know yet, with a picture
        deliver("{\"service\":\"chat\",\"meeting_id\":\"0b1c2d3e-4f50-4a61-8b72-000000000009\",\"content\":"
                + "{\"type\":\"message\",\"data\":{\"message_type\":\"image\",\"message_data\":{\"file_name\":\"a.jpg\"}}}}");
        AppHost.waitFor("the picture's notification", () -> notification("Sent an image") != null);
        assertEquals("New message", notification("Sent an image").extras.getString(Notification.EXTRA_TITLE));
        // These checks run only after the picture's notification has appeared, so the two earlier
        // pushes have had at least that long to post.
        assertEquals(null, notification("Hello"));
        assertEquals(0, new SharedPreferencesManagerImpl(host.app).getCallFromPushPreference().size());
    }

    /** Hands a data message with the body to the app's messaging service, as FCM does. */
    private void deliver(String body) {
        // Each push gets a new service instance; create() runs onCreate before the message is
        // handed over.
        GridPushNotificationService service = Robolectric.buildService(GridPushNotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("grid@fcm.googleapis.com").addData("body", body).build());
    }

    /** The posted notifications but the app's running notice. */
    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The running notice carries FLAG_ONGOING_EVENT and is skipped. Notifications without
            // text are skipped too, so the count reflects message notifications only.
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0 && notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                posted.add(notification);
            }
        }
        return posted;
    }

    /** The posted notification that shows the text, or null. */
    private Notification notification(String text) {
        for (Notification notification : notifications()) {
            // String.valueOf turns a possibly styled CharSequence into a String, so equals
            // compares only the text.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }
}
