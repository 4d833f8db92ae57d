package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.DialerFragment;

/**
 * J7: placing a call; the other party is ben, played by a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private AppHost host;
    private PhoenixClient ben;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.setUserSetting("anna", "coligo_mobile", "with_softphone");
        host.server.setUserSetting("ben", "coligo_mobile", "with_softphone");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (ben != null) {
            ben.close();
        }
        host.stop();
    }

    @Test
    public void numberFromTheDialerRingsTheCalleeAndTheAnswerConnectsBothSides() {
        ben = PhoenixClient.softphone(host.server.port(), "ben", "ben-pass", "202");
        MainActivity main = host.signIn("anna", "anna-pass");
        ICallManager calls = GridProvider.INSTANCE.obtain(host.app).getCallManager();
        AppHost.waitFor("the softphone connection", () -> GridProvider.INSTANCE.obtain(host.app).getSophoManager()
                .getSophoStateEvent() == SophoConnectionManager.SophoStateEvent.CONNECTED);

        View dialer = dialer(main).getView();
        tap(dialer.findViewById(R.id.btnTwo));
        tap(dialer.findViewById(R.id.btnZero));
        tap(dialer.findViewById(R.id.btnTwo));
        dialer.findViewById(R.id.iBtnCall).performClick();
        Intent next = AppHost.nextStarted(main);
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("202", next.getStringExtra("number"));
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, next).setup().get();

        JsonNode offer = ben.await(PhoenixClient.SOPHO, "call");
        assertEquals("201", offer.path("from").path("userinfo").asText());
        String callId = offer.path("call_id").asText();
        ben.push(PhoenixClient.SOPHO, "ringing", PhoenixClient.obj("call_id", callId));
        AppHost.waitFor("anna's call to ring", () -> !calls.getActiveCalls().isEmpty()
                && calls.getActiveCalls().get(0).getCallState() == CallState.RINGING);
        ben.push(PhoenixClient.SOPHO, "answer", PhoenixClient.obj("call_id", callId, "sdp", PhoenixClient.sdp(false)));
        AppHost.waitFor("the call to be established", () -> calls.getActiveCalls().get(0).getCallState() == CallState.ESTABLISHED);
        Call call = calls.getActiveCalls().get(0);
        assertNotNull(call.getSdpRemote());
        dump(screen.getWindow().getDecorView(), "");
    }

    static void dump(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                dump(((android.view.ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static DialerFragment dialer(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialerFragment) {
                return (DialerFragment) fragment;
            }
        }
        throw new AssertionError("no dialer on the main screen");
    }

    /** A finger down and up on a key, as the dialer's keys listen to touches. */
    static void tap(View key) {
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }
}
