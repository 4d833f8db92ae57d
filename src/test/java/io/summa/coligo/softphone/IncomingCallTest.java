package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.IncomingCallActivity;

/**
 * J8: receiving a call from ben, played by a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private AppHost host;
    private PhoenixClient ben;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        if (ben != null) {
            ben.close();
        }
        host.stop();
    }

    @Test
    public void incomingCallShowsTheScreenAndTheNotificationAndAnswerConnects() {
        CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        String benCallId = UUID.randomUUID().toString();
        ben.push(PhoenixClient.SOPHO, "call", PhoenixClient.obj("call_id", benCallId, "from", "202@pbx.localhost",
                "to", "201@pbx.localhost", "sdp", PhoenixClient.sdp(true), "ice", true));
        ben.await(PhoenixClient.SOPHO, "ringing");
        Call call = CallScreens.waitForCall(host, CallState.RINGING);

        CallScreens.runCallService(host);
        Intent incoming = CallScreens.nextScreen(host, IncomingCallActivity.class);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, incoming).setup().get();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(10);
        assertEquals(2, notification.actions.length);

        CallScreens.click(screen, R.id.ibAccept);
        Intent answer = CallScreens.nextScreen(host, CallActivity.class);
        Robolectric.buildActivity(CallActivity.class, answer).setup();
        JsonNode answered = ben.await(PhoenixClient.SOPHO, "answer");
        assertTrue(answered.path("sdp").asText().contains("a=candidate:"));
        assertEquals(CallState.ESTABLISHED, CallScreens.calls(host).getCall(call.getCallId()).getCallState());
    }
}
