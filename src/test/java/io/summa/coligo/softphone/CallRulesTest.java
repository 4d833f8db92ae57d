/*
 * Checks the call rules the other call tests rely on: a call to someone who is not signed in is
 * turned down and redial retries, ringing gives up after forty seconds, a second call needs the
 * first one held, a candidate-less offer is completed by a media exchange, and transfers are
 * refused for bad targets or unanswered calls. Each test signs in a paid user, drives the call
 * manager directly or through the call screen, and watches either the socket clients or the error
 * codes that errors collects from the manager. setUp and tearDown share the host and the clients
 * in fields, and teardown ends any calls the test leaves.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.DialerFragment;
import io.summa.coligo.softphone.fragment.call.RedialFragment;

/**
 * The rules the call tests rest on: what ends a call and when, holding before a second call, the
 * wait for a complete SDP, and what a transfer asks of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    private AppHost host;
    private PhoenixClient ben;
    private PhoenixClient clara;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // The finally block closes the clients and stops the host even if ending the calls times
        // out.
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
    public void aCallToSomeoneNotSignedInIsTurnedDownAndRedialTriesAgain() {
        MainActivity main = CallScreens.signInPaid(host);
        // No client is signed in as 204, so the call is turned down and the screen offers a
        // redial.
        CallActivity screen = CallScreens.callFromDialer(host, main, "204");
        AppHost.waitFor("the redial offer", () -> CallScreens.find(screen, RedialFragment.class) != null);
        RedialFragment first = CallScreens.find(screen, RedialFragment.class);
        assertTrue(CallScreens.calls(host).getActiveCalls().isEmpty());

        CallScreens.click(screen, R.id.ibRedial);
        // The redial counts as refused only when a different RedialFragment instance appears; the
        // identity check makes sure the first one is not counted twice.
        AppHost.waitFor("the second call to be turned down too", () -> CallScreens.find(screen, RedialFragment.class) != null
                && CallScreens.find(screen, RedialFragment.class) != first);
        assertFalse(screen.isFinishing());
        // The screen stays open right after the second refusal and finishes only once the looper's
        // clock has run 3000 ms.
        CallScreens.later(3000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnansweredCallIsCancelledAfterFortySeconds() {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallScreens.callFromDialer(host, main, "202");
        String callId = ben.await(PhoenixClient.SOPHO, "call").path("call_id").asText();
        ben.push(PhoenixClient.SOPHO, "ringing", PhoenixClient.obj("call_id", callId));
        // The clock starts at the moment ben sends "ringing".
        long rang = System.currentTimeMillis();
        CallScreens.waitForCall(host, CallState.RINGING);
        // Uses CallScreens.waitFor with 50 s, because the wait is longer than AppHost.waitFor
        // allows.
        CallScreens.waitFor("the call to be cancelled", 50000, () -> CallScreens.calls(host).getActiveCalls().isEmpty());
        // Expects at least 39000 ms, one second under the forty-second timeout, and then a
        // "cancel" at ben.
        assertTrue(System.currentTimeMillis() - rang >= 39000);
        ben.await(PhoenixClient.SOPHO, "cancel");
    }

    @Test
    public void aSecondCallWaitsForTheHoldOfTheFirst() {
        CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        ICallManager calls = CallScreens.calls(host);
        // The listener is subscribed before any call is placed, so no error code is missed.
        List<String> errors = errors(calls);
        assertTrue(calls.call("202"));
        ben.await(PhoenixClient.SOPHO, "call");

        // The first call still rings, so the server cannot hold it and the second stays unplaced.
        assertTrue(calls.call("203"));
        AppHost.waitFor("the hold to be refused", () -> errors.contains("10702"));
        // Only the first call exists, and clara never receives a "call".
        assertEquals(1, calls.getActiveCalls().size() + calls.getInactiveCalls().size());
        assertNull(clara.take(PhoenixClient.SOPHO, "call"));
    }

    @Test
    public void anOfferWithoutCandidatesIsAnsweredWithAnOfferAndTheMediaAnswerCompletesIt() {
        CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        // Deletes every "a=candidate:" line up to its CRLF from an SDP that had candidates.
        String offerWithoutCandidates = PhoenixClient.sdp(true).replaceAll("a=candidate:[^\r]*\r\n", "");
        ben.push(PhoenixClient.SOPHO, "call", PhoenixClient.obj("call_id", UUID.randomUUID().toString(),
                "from", "202@pbx.localhost", "to", "201@pbx.localhost", "sdp", offerWithoutCandidates, "ice", true));
        String benCallId = ben.await(PhoenixClient.SOPHO, "ringing").path("call_id").asText();
        Call call = CallScreens.waitForCall(host, CallState.RINGING);

        // Answered through the call manager directly, not through the screen.
        CallScreens.calls(host).answerCall(call);
        JsonNode answer = ben.await(PhoenixClient.SOPHO, "answer");
        // The answer sent back carries the app's own candidates and "a=setup:actpass", and the
        // same SDP then follows as a "media" message with signal "sdp-offer".
        assertTrue(answer.path("sdp").asText().contains("a=candidate:"));
        assertTrue(answer.path("sdp").asText().contains("a=setup:actpass"));
        JsonNode media = ben.await(PhoenixClient.SOPHO, "media");
        assertEquals("sdp-offer", media.path("signal").asText());
        assertEquals(answer.path("sdp").asText(), media.path("sdp").asText());

        // ben's "sdp-answer" completes the exchange: the call's remote SDP becomes exactly this
        // SDP, and the call stays ESTABLISHED.
        ben.push(PhoenixClient.SOPHO, "media", PhoenixClient.obj("call_id", benCallId, "signal", "sdp-answer",
                "sdp", PhoenixClient.sdp(false)));
        AppHost.waitFor("ben's media answer to be applied", () -> PhoenixClient.sdp(false).equals(call.getSdpRemote()));
        assertEquals(CallState.ESTABLISHED, call.getCallState());
    }

    @Test
    public void aTransferGoesOnlyToAnotherReachableNumberAndAttendedOnlyBetweenAnsweredCalls() {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        CallScreens.answer(host, ben);
        ICallManager calls = CallScreens.calls(host);
        Call call = calls.getActiveCalls().get(0);
        List<String> errors = errors(calls);

        // A transfer to anna's own number, 201, fails right away with a toast and error 10708; an
        // idle loop is enough, with no wait.
        calls.transferCallBlind(call.getCallId(), "201");
        AppHost.idle();
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.unable_to_call_self)));
        assertTrue(errors.contains("10708"));
        // A transfer to 299 is refused with 10709; the call stays established and ben receives no
        // "bye".
        calls.transferCallBlind(call.getCallId(), "299");
        AppHost.waitFor("the transfer to be refused", () -> errors.contains("10709"));
        assertEquals(CallState.ESTABLISHED, call.getCallState());
        assertNull(ben.take(PhoenixClient.SOPHO, "bye"));

        CallScreens.click(screen, R.id.ibAddCall);
        View pad = CallScreens.fragment(screen, DialerFragment.class).getView();
        CallScreens.dial(pad, "203");
        CallScreens.click(screen, R.id.iBtnCall);
        // clara's call is only placed, not answered, when the attended transfer is tried.
        clara.await(PhoenixClient.SOPHO, "call");
        // Clara's call still rings: the server does not join it, and both calls stay.
        CallScreens.click(screen, R.id.ibForward);
        CallScreens.click(screen, R.id.btnAttended);
        CallScreens.click(screen, R.id.btnAttendedForward);
        AppHost.waitFor("the attended transfer to be refused", () -> errors.contains("10712"));
        AppHost.idle();
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.unable_attended_transfer)));
        // After the refusal with 10712 and the toast, both calls remain.
        assertEquals(2, calls.getActiveCalls().size() + calls.getInactiveCalls().size());
    }

    /** The codes of the errors the call manager reports from now on. */
    private static List<String> errors(ICallManager calls) {
        // A CopyOnWriteArrayList, because the listener adds while the test reads the list inside
        // its waits.
        List<String> errors = new CopyOnWriteArrayList<>();
        calls.subscribe(new CallListenerAdapter() {
            @Override
            public void onError(GridError error) {
                errors.add(error.getErrorCode());
            }
        });
        return errors;
    }
}
