/*
 * Runs each in-call control of the softphone against socket clients that play the remote parties:
 * hold, mute, speaker, keypad tones, hang-up, a second call with swap and attended transfer, blind
 * transfer, moving the call to another device, and a waiting call. Each test signs in a paid user
 * through CallScreens, opens a PhoenixClient per party, dials from the main screen and lets the
 * party answer. After most clicks the test first awaits the matching SOPHO message at the party,
 * then checks the call manager's model, because the model changes only after that server exchange.
 * The host and the clients live in fields so that tearDown can reach them.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;

import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.DialerFragment;

/**
 * The controls of an established call between anna (the app) and ben (a socket client).
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    /**
     * Started anew for each test in setUp and stopped in tearDown.
     */
    private AppHost host;
    /**
     * Stays null in any test that does not open this party, which is why tearDown checks for null
     * before closing.
     */
    private PhoenixClient ben;
    private PhoenixClient clara;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // endCalls throws an AssertionError if the calls do not end in time; the finally block
        // still closes the clients and stops the host, so the next test does not inherit them.
        try {
            // Calls are ended first, while the parties' clients and the host are still open.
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
    public void holdMuteSpeakerKeypadAndHangUp() throws Exception {
        MainActivity main = CallScreens.signInPaid(host);
        // The client registers as extension "202", the number dialled next, so it has to exist
        // before the call is placed.
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        // answer waits for the call at ben, pushes "ringing" and then "answer" with ben's SDP, and
        // returns once anna's call is ESTABLISHED.
        CallScreens.answer(host, ben);
        ICallManager calls = CallScreens.calls(host);
        // Right after answer there is exactly one call, so index 0 of the active list is this
        // call.
        Call call = calls.getActiveCalls().get(0);

        CallScreens.click(screen, R.id.ibHold);
        // The hold button is a toggle: the first press must reach ben as "hold" before the local
        // flag is polled.
        ben.await(PhoenixClient.SOPHO, "hold");
        AppHost.waitFor("the call to be held", call::isLocalHeld);
        // The same button pressed a second time resumes the call, which ben sees as "unhold".
        CallScreens.click(screen, R.id.ibHold);
        ben.await(PhoenixClient.SOPHO, "unhold");
        AppHost.waitFor("the call to be resumed", () -> !call.isLocalHeld());

        // Reads the call manager's private fields mCallControlList and mLocalPeerConnection by
        // reflection, so renaming either field breaks this test with a
        // ReflectiveOperationException.
        PeerConnection connection = CallScreens.peerConnection(host, call.getCallId());
        CallScreens.click(screen, R.id.ibMute);
        assertTrue(call.isMicMuted());
        // Mute is checked in two places: the model flag and the first sender's track, which must
        // be disabled.
        assertFalse(connection.getSenders().get(0).track().enabled());
        CallScreens.click(screen, R.id.ibSpeaker);
        assertTrue(call.isSpeakerEnabled());

        CallScreens.click(screen, R.id.ibDialer);
        // The in-call keypad is the includeDTMF part of the DialerFragment view that the dialer
        // button brings up.
        View keypad = CallScreens.fragment(screen, DialerFragment.class).getView().findViewById(R.id.includeDTMF);
        CallScreens.dial(keypad, "12#");
        // dial taps the three keys one by one; the first sender's DTMF sender must report the
        // tones in that same order, "12#".
        assertEquals("12#", connection.getSenders().get(0).dtmf().tones());
        keypad.findViewById(R.id.btnBackToCall).performClick();
        AppHost.idle();

        // Hanging up must reach ben as "bye" before anna's active list is empty.
        CallScreens.click(screen, R.id.ibEndCall);
        ben.await(PhoenixClient.SOPHO, "bye");
        AppHost.waitFor("the call to end", () -> calls.getActiveCalls().isEmpty());
        // later advances the main looper's clock by 1000 ms so the screen's delayed close runs;
        // without it isFinishing stays false.
        CallScreens.later(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unmutingAHeldCallKeepsTheMicrophoneOffUntilUnhold() throws Exception {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        CallScreens.answer(host, ben);
        Call call = CallScreens.calls(host).getActiveCalls().get(0);
        PeerConnection connection = CallScreens.peerConnection(host, call.getCallId());

        CallScreens.click(screen, R.id.ibHold);
        ben.await(PhoenixClient.SOPHO, "hold");
        AppHost.waitFor("the call to be held", call::isLocalHeld);
        CallScreens.click(screen, R.id.ibMute);
        assertTrue(call.isMicMuted());
        CallScreens.click(screen, R.id.ibMute);
        assertFalse(call.isMicMuted());
        // The mute flag is off, but the held call keeps the microphone track disabled.
        assertFalse(connection.getSenders().get(0).track().enabled());

        CallScreens.click(screen, R.id.ibHold);
        ben.await(PhoenixClient.SOPHO, "unhold");
        AppHost.waitFor("the call to be resumed", () -> !call.isLocalHeld());
        // The unhold is what turns the track back on.
        assertTrue(connection.getSenders().get(0).track().enabled());
    }

    @Test
    public void secondCallHoldsTheFirstSwapSwitchesAndAttendedTransferJoinsThem() {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        String benCallId = CallScreens.answer(host, ben);
        ICallManager calls = CallScreens.calls(host);

        // Add call opens the dialer on the call screen; pressing call first puts ben's call on
        // hold, and only then does the second call go out to clara.
        CallScreens.click(screen, R.id.ibAddCall);
        View pad = CallScreens.fragment(screen, DialerFragment.class).getView();
        CallScreens.dial(pad, "203");
        CallScreens.click(screen, R.id.iBtnCall);
        ben.await(PhoenixClient.SOPHO, "hold");
        CallScreens.answer(host, clara);
        // The new call to "203" takes index 0 of the active list, and ben's call moves to the
        // inactive list as held.
        assertEquals("203", calls.getActiveCalls().get(0).getRemote().getNumber());
        assertTrue(calls.getInactiveCalls().get(0).isLocalHeld());

        // Swap holds clara and then resumes ben; the awaits follow that order.
        CallScreens.click(screen, R.id.ibSwitchCall);
        clara.await(PhoenixClient.SOPHO, "hold");
        ben.await(PhoenixClient.SOPHO, "unhold");
        AppHost.waitFor("ben's call to be the active one", () -> "202".equals(calls.getActiveCalls().get(0).getRemote().getNumber()));

        CallScreens.click(screen, R.id.ibForward);
        CallScreens.click(screen, R.id.btnAttended);
        // The attended transfer must reach ben as a "media" message whose signal is "bridge" and
        // clara as "unhold", and it removes both calls from anna's lists.
        CallScreens.click(screen, R.id.btnAttendedForward);
        JsonNode bridge = ben.await(PhoenixClient.SOPHO, "media");
        assertEquals("bridge", bridge.path("signal").asText());
        clara.await(PhoenixClient.SOPHO, "unhold");
        AppHost.waitFor("both of anna's calls to end", () -> calls.getActiveCalls().isEmpty() && calls.getInactiveCalls().isEmpty());
    }

    @Test
    public void blindTransferToANumberARosterUserAndAPhonebookContact() {
        // The contact is added to anna's phonebook on the server before she signs in.
        PhoenixClient.addPhonebookContact(host.server.port(), "anna", "anna-pass", "Clara", "Meier", "203");
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        ICallManager calls = CallScreens.calls(host);
        // The same blind transfer runs three times, once for each way of picking the target. Each
        // pass places a fresh call to 202 and has to end it completely, because the next pass
        // waits for a new call screen.
        for (String way : new String[]{"number", "roster", "phonebook"}) {
            CallActivity screen = CallScreens.callFromDialer(host, main, "202");
            CallScreens.answer(host, ben);
            CallScreens.click(screen, R.id.ibForward);
            if (way.equals("number")) {
                // The number path opens a dialer for the target, and the target is then typed and
                // called.
                CallScreens.click(screen, R.id.btnDialerForward);
                View pad = CallScreens.fragment(screen, DialerFragment.class).getView();
                CallScreens.dial(pad, "203");
                CallScreens.click(screen, R.id.iBtnCall);
            } else {
                // The roster and the phonebook both fill the rvRoster list, so a single row lookup
                // by the forward name serves both paths.
                CallScreens.click(screen, way.equals("roster") ? R.id.btnRoster : R.id.btnPhoneBook);
                View list = screen.findViewById(R.id.rvRoster);
                // The list fills asynchronously, so the test waits for the first child before
                // looking for the row.
                AppHost.waitFor("the " + way + " list", () -> ((ViewGroup) list).getChildCount() > 0);
                CallScreens.row(list, R.id.tv_roster_user_forward_username, "Clara Meier").performClick();
                AppHost.idle();
            }
            JsonNode offer = clara.await(PhoenixClient.SOPHO, "call");
            // clara's offer must show 202 as the caller; the message `way` names the pass that
            // failed.
            assertEquals(way, "202", offer.path("from").path("userinfo").asText());
            // anna's side ends as soon as the transfer is made, before clara responds to the
            // offer.
            AppHost.waitFor("anna's call to end after the transfer", () -> calls.getActiveCalls().isEmpty());
            // clara rejects the offer with code 486, and ben then receives "bye"; without this the
            // transferred call would still be open when the next pass dials 202.
            clara.push(PhoenixClient.SOPHO, "reject", PhoenixClient.obj("call_id", offer.path("call_id").asText(), "reject", 486));
            ben.await(PhoenixClient.SOPHO, "bye");
            CallScreens.later(1000);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void moveTheCallToTheDeskPhone() {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        String benCallId = CallScreens.answer(host, ben);
        CallScreens.click(screen, R.id.ibDevice);
        // The desk phone choice has to be enabled for this user before it is clicked.
        assertTrue(screen.findViewById(R.id.btnDeskohone).isEnabled());
        CallScreens.click(screen, R.id.btnDeskohone);
        AppHost.waitFor("anna's softphone call to end", () -> CallScreens.calls(host).getActiveCalls().isEmpty());
        // A second socket session as anna joins ALERTER with version "1.0" and reads call_list
        // from the join reply. The call should still exist at the server, moved to the desk phone
        // "desk-201" and established.
        PhoenixClient annaElsewhere = PhoenixClient.signedIn(host.server.port(), "anna", "anna-pass");
        JsonNode calls = annaElsewhere.join(PhoenixClient.ALERTER, PhoenixClient.obj("version", "1.0")).path("call_list");
        // The session is closed before the asserts, so a failed assert does not leave it open.
        annaElsewhere.close();
        assertEquals(1, calls.size());
        JsonNode meta = calls.elements().next().path("metas").get(0);
        assertEquals("desk-201", meta.path("active_uri").asText());
        assertEquals("established", meta.path("state").asText());
        // ben ends the moved call, which the app no longer tracks, with his own call id.
        ben.push(PhoenixClient.SOPHO, "bye", PhoenixClient.obj("call_id", benCallId));
    }

    @Test
    public void moveTheCallToTheMobile() {
        // This test signs in as david instead of anna, with the same paid setup.
        MainActivity main = CallScreens.signInPaid(host, "david");
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        String benCallId = CallScreens.answer(host, ben);
        CallScreens.click(screen, R.id.ibDevice);
        assertTrue(screen.findViewById(R.id.btnMobile).isEnabled());
        CallScreens.click(screen, R.id.btnMobile);
        AppHost.waitFor("david's softphone call to end", () -> CallScreens.calls(host).getActiveCalls().isEmpty());
        ben.push(PhoenixClient.SOPHO, "bye", PhoenixClient.obj("call_id", benCallId));
    }

    @Test
    public void aWaitingCallIsAnsweredOnceTheFirstIsHeld() {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        clara = PhoenixClient.softphone(host.server.port(), "clara", "clara-pass", "203");
        // The controller is kept so the running call screen can later receive a new intent.
        ActivityController<CallActivity> controller = CallScreens.callScreenFromDialer(host, main, "202");
        CallScreens.answer(host, ben);
        ICallManager calls = CallScreens.calls(host);

        // clara calls anna with a random call id and an SDP that includes candidates, while anna's
        // call with ben is established.
        clara.push(PhoenixClient.SOPHO, "call", PhoenixClient.obj("call_id", UUID.randomUUID().toString(),
                "from", "203@pbx.localhost", "to", "201@pbx.localhost", "sdp", PhoenixClient.sdp(true), "ice", true));
        // "ringing" from the app shows that anna's side has accepted the second call.
        clara.await(PhoenixClient.SOPHO, "ringing");
        // The secondary incoming call comes through CallForegroundService, whose start commands
        // the test delivers itself.
        CallScreens.runCallService(host);
        // Pausing, handing over the next CallActivity intent and resuming makes the existing call
        // screen take the second call, rather than opening another screen.
        controller.pause().newIntent(CallScreens.nextScreen(host, CallActivity.class)).resume();
        CallActivity screen = controller.get();
        assertTrue(screen.findViewById(R.id.ibAnswerCallSecondary).isShown());
        assertEquals("Clara Meier", CallScreens.text(screen, R.id.tvCallerIdSecondary));

        // Answering the waiting call first holds ben; clara's answer must carry ICE candidate
        // lines in its SDP.
        CallScreens.click(screen, R.id.ibAnswerCallSecondary);
        ben.await(PhoenixClient.SOPHO, "hold");
        assertTrue(clara.await(PhoenixClient.SOPHO, "answer").path("sdp").asText().contains("a=candidate:"));
        // Two conditions are polled: the call to 203 must be first in the active list and
        // ESTABLISHED, and only then is ben's call checked as held.
        AppHost.waitFor("clara's call to be the active one", () -> "203".equals(calls.getActiveCalls().get(0).getRemote().getNumber())
                && calls.getActiveCalls().get(0).getCallState() == CallState.ESTABLISHED);
        assertTrue(calls.getInactiveCalls().get(0).isLocalHeld());
    }
}
