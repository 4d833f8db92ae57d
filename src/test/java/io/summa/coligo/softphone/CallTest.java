/*
 * Places calls from the app under Robolectric and checks what reaches ben, a second softphone
 * session on the Phoenix socket. Each test starts a host in setUp. tearDown ends any calls, then
 * closes ben and stops the host inside finally, so the host is stopped even if ending calls
 * throws. The first test follows a whole offer, ringing and answer exchange. The second starts
 * three calls from different tabs, and ben turns each one down as busy before the next call
 * starts.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.call.RedialFragment;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

/**
 * Placing a call; the other party is ben, played by a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private AppHost host;
    /**
     * Assigned only inside the tests, so it stays null if a test fails before creating it.
     */
    private PhoenixClient ben;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        try {
            // Runs before ben closes, so calls can still be ended while his socket is open.
            CallScreens.endCalls(host);
        } finally {
            if (ben != null) {
                ben.close();
            }
            host.stop();
        }
    }

    @Test
    public void numberFromTheDialerRingsTheCalleeAndTheAnswerConnectsBothSides() {
        MainActivity main = CallScreens.signInPaid(host);
        // ben registers as 202, the number the dialer calls next, so the offer arrives on this
        // socket.
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");

        // Blocks until the call event reaches ben on the SOPHO channel; the offer must carry
        // caller 201 and an SDP with at least one ICE candidate line.
        JsonNode offer = ben.await(PhoenixClient.SOPHO, "call");
        assertEquals("201", offer.path("from").path("userinfo").asText());
        assertTrue(offer.path("sdp").asText().contains("a=candidate:"));
        // Every later push repeats this call_id so the app applies it to the same call.
        String callId = offer.path("call_id").asText();
        ben.push(PhoenixClient.SOPHO, "ringing", PhoenixClient.obj("call_id", callId));
        // Waiting for RINGING before pushing the answer makes the states arrive in order rather
        // than racing.
        CallScreens.waitForCall(host, CallState.RINGING);
        ben.push(PhoenixClient.SOPHO, "answer", PhoenixClient.obj("call_id", callId, "sdp", PhoenixClient.sdp(false)));
        Call call = CallScreens.waitForCall(host, CallState.ESTABLISHED);
        // The SDP stored on the established call must be exactly the one ben answered with.
        assertEquals(PhoenixClient.sdp(false), call.getSdpRemote());
        assertEquals("Ben Keller", CallScreens.text(screen, R.id.tvCallerId));
    }

    @Test
    public void numbersFromTheRosterThePhonebookAndTheCallHistoryLeadToCalls() {
        // The contact is added before sign-in so that the phonebook tab lists Ben Keller.
        PhoenixClient.addPhonebookContact(host.server.port(), "anna", "anna-pass", "Ben", "Keller", "202");
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        ViewPager tabs = main.findViewById(R.id.viewpager);

        // Tabs are switched without animation; the roster, phonebook and call history are at
        // indices 0, 2 and 3.
        tabs.setCurrentItem(0, false);
        View roster = main.findViewById(R.id.rvRoster);
        View row = CallScreens.waitForRow(roster, R.id.tvUsername, "Ben Keller");
        // A long press shows the row's actions; the next wait also requires llCall to be present
        // before it is clicked.
        row.findViewById(R.id.clMainLayout).performLongClick();
        AppHost.idle();
        CallScreens.waitForRow(roster, R.id.tvUsername, "Ben Keller", R.id.llCall).findViewById(R.id.llCall).performClick();
        AppHost.waitFor("the choice of ben's numbers", () -> CallScreens.find(main, DialDialogFragment.class) != null);
        // Confirms the number already chosen in the dialog, which must be 202.
        CallScreens.find(main, DialDialogFragment.class).getView().findViewById(R.id.btnOK).performClick();
        callReachesBenWhoIsBusy();

        tabs.setCurrentItem(2, false);
        CallScreens.waitForRow(main.findViewById(R.id.rvPhonebook), R.id.tvUsername, "Ben Keller")
                .findViewById(R.id.clMainLayout).performClick();
        callReachesBenWhoIsBusy();

        tabs.setCurrentItem(3, false);
        // The history row for 202 exists only because of the two calls placed just before.
        CallScreens.waitForRow(main.findViewById(R.id.rvCallHistory), R.id.tvNumber, "202").findViewById(R.id.cl_main_layout).performClick();
        callReachesBenWhoIsBusy();
    }

    /**
     * The call screen opens for 202, ben's socket gets the call and turns it down as busy; the
     * screen offers to redial and then closes.
     */
    private void callReachesBenWhoIsBusy() {
        // Runs pending main-looper work so the request to open the call screen has been recorded.
        AppHost.idle();
        Intent next = CallScreens.nextScreen(host, CallActivity.class);
        assertEquals("202", next.getStringExtra(CallActivity.NUMBER));
        // The captured intent is not launched by itself, so the test builds and sets up the call
        // screen from it.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        String callId = ben.await(PhoenixClient.SOPHO, "call").path("call_id").asText();
        // 486 Busy Here is the SIP busy response; it goes out under the same call_id that ben
        // received.
        ben.push(PhoenixClient.SOPHO, "reject", PhoenixClient.obj("call_id", callId, "reject", 486, "phrase", "Busy Here"));
        AppHost.waitFor("the redial offer", () -> CallScreens.find(screen, RedialFragment.class) != null);
        // After the redial offer appears, 3000 ms are let pass, and the screen must be finishing
        // by then.
        CallScreens.later(3000);
        assertTrue(screen.isFinishing());
    }
}
