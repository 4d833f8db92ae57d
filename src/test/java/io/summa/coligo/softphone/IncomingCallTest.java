/*
 * Plays ben as a plain Phoenix socket client that calls anna, and checks the app's side: the
 * incoming screen and its notification, answering, rejecting from the notification and
 * blind-forwarding the ringing call to clara. Each test begins with benCalls, which signs anna in
 * as a paid user, waits until both ben and the SDK see the call ringing, runs the call service and
 * builds the incoming screen from the intent it starts. Tear-down ends any calls first, then
 * closes the clients and stops the host in a finally block, so the host stops even when ending the
 * calls fails.
 */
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
 * Receiving a call from ben, played by a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private AppHost host;
    /**
     * ben and clara are only created by the tests that need them, so tear-down checks each for
     * null.
     */
    private PhoenixClient ben;
    private PhoenixClient clara;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        try {
            CallScreens.endCalls(host);
        } finally {
            if (ben != null) {
                ben.close();
            }
            if (clara != null) {
                clara.close();
            }
            host.stop();
        }
    }

    @Test
    public void incomingCallShowsTheScreenAndTheNotificationAndAnswerConnects() {
        IncomingCallActivity screen = benCalls();
        // Keeps the ringing call so its id can be looked up again after answering.
        Call call = CallScreens.waitForCall(host, CallState.RINGING);
        assertEquals("Ben Keller", CallScreens.text(screen, R.id.tvCallerId));
        Notification notification = notification();
        // The notification's first action answers and the second rejects; the reject test relies
        // on that order.
        assertEquals(host.app.getString(R.string.notification_action_answer), notification.actions[0].title.toString());
        assertEquals(host.app.getString(R.string.notification_action_reject), notification.actions[1].title.toString());

        CallScreens.click(screen, R.id.ibAccept);
        Intent answer = CallScreens.nextScreen(host, CallActivity.class);
        // The call screen is built from the intent the accept button started, as the system would.
        Robolectric.buildActivity(CallActivity.class, answer).setup();
        JsonNode answered = ben.await(PhoenixClient.SOPHO, "answer");
        // ben's offer asked for ICE, so the answer's SDP must carry candidates.
        assertTrue(answered.path("sdp").asText().contains("a=candidate:"));
        assertEquals(CallState.ESTABLISHED, CallScreens.calls(host).getCall(call.getCallId()).getCallState());
    }

    @Test
    public void rejectFromTheNotificationTurnsTheCallerDown() throws Exception {
        IncomingCallActivity screen = benCalls();
        // Fires the reject action's PendingIntent as a tap on it would, then runs the queued work.
        notification().actions[1].actionIntent.send();
        AppHost.idle();
        JsonNode rejected = ben.await(PhoenixClient.SOPHO, "reject");
        // The reject reaches ben with code 486, and the incoming screen then closes by itself.
        assertEquals(486, rejected.path("code").asInt());
        AppHost.waitFor("the incoming call screen to close", screen::isFinishing);
    }

    @Test
    public void theRingingCallGoesOnToANumberTypedOnTheForwardKeypad() {
        IncomingCallActivity screen = benCalls();
        // clara registers with extension 203 before the number is typed, so the forwarded call has
        // somewhere to go.
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        CallScreens.click(screen, R.id.ibForward);
        CallScreens.click(screen, R.id.btnDialerForward);
        CallScreens.dial(screen.findViewById(R.id.dialpadHolder), "203");
        // A blind forward hands the call on without talking to clara first; her offer still shows
        // ben's 202 as the caller and anna keeps no active call.
        CallScreens.click(screen, R.id.ibForwardCallBlind);
        JsonNode offer = clara.await(PhoenixClient.SOPHO, "call");
        assertEquals("202", offer.path("from").path("userinfo").asText());
        AppHost.waitFor("the incoming call screen to close", screen::isFinishing);
        assertTrue(CallScreens.calls(host).getActiveCalls().isEmpty());
    }

    /**
     * Signs anna in as a paid user and lets ben's socket call her; returns the incoming call
     * screen that the call service opens.
     */
    private IncomingCallActivity benCalls() {
        CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        // The call goes from 202 to 201 at pbx.localhost, the extension the test treats as anna's,
        // with a fresh call id each time.
        ben.push(PhoenixClient.SOPHO, "call", PhoenixClient.obj("call_id", UUID.randomUUID().toString(),
                "from", "202@pbx.localhost", "to", "201@pbx.localhost", "sdp", PhoenixClient.sdp(true), "ice", true));
        // Both ben's ringing reply and the SDK's RINGING call are awaited before the call service
        // runs, so the service finds the call.
        ben.await(PhoenixClient.SOPHO, "ringing");
        CallScreens.waitForCall(host, CallState.RINGING);
        // Robolectric does not run started services by itself, so the call service is run here; it
        // is what starts the incoming screen.
        CallScreens.runCallService(host);
        Intent incoming = CallScreens.nextScreen(host, IncomingCallActivity.class);
        return Robolectric.buildActivity(IncomingCallActivity.class, incoming).setup().get();
    }

    private Notification notification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 10.
        return shadowOf(notifications).getNotification(10);
    }
}
