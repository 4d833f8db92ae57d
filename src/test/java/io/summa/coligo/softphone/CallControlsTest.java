package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.DialerFragment;

/**
 * J9: the controls of an established call between anna (the app) and ben (a socket client).
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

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
    public void holdMuteSpeakerKeypadAndHangUp() throws Exception {
        MainActivity main = CallScreens.signInPaid(host);
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        CallActivity screen = CallScreens.callFromDialer(host, main, "202");
        CallScreens.answer(host, ben);
        ICallManager calls = CallScreens.calls(host);
        Call call = calls.getActiveCalls().get(0);

        CallScreens.click(screen, R.id.ibHold);
        ben.await(PhoenixClient.SOPHO, "hold");
        AppHost.waitFor("the call to be held", call::isLocalHeld);
        CallScreens.click(screen, R.id.ibHold);
        ben.await(PhoenixClient.SOPHO, "unhold");
        AppHost.waitFor("the call to be resumed", () -> !call.isLocalHeld());

        PeerConnection connection = CallScreens.peerConnection(host, call.getCallId());
        CallScreens.click(screen, R.id.ibMute);
        assertTrue(call.isMicMuted());
        assertFalse(connection.getSenders().get(0).track().enabled());
        CallScreens.click(screen, R.id.ibSpeaker);
        assertTrue(call.isSpeakerEnabled());

        CallScreens.click(screen, R.id.ibDialer);
        View keypad = CallScreens.fragment(screen, DialerFragment.class).getView().findViewById(R.id.includeDTMF);
        CallScreens.dial(keypad, "12#");
        assertEquals("12#", connection.getSenders().get(0).dtmf().tones());
        keypad.findViewById(R.id.btnBackToCall).performClick();
        AppHost.idle();

        CallScreens.click(screen, R.id.ibEndCall);
        ben.await(PhoenixClient.SOPHO, "bye");
        AppHost.waitFor("the call to end", () -> calls.getActiveCalls().isEmpty());
        CallScreens.later(1000);
        assertTrue(screen.isFinishing());
    }
}
