package io.summa.coligo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.webrtc.PeerConnection;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.fragment.DialerFragment;

/**
 * What the call tests share: a paid sign-in, the call foreground service run as Android would
 * run it, and touches on the call screens.
 */
final class CallScreens {

    private static ServiceController<CallForegroundService> callService;

    private CallScreens() {
    }

    /**
     * Makes anna, ben and clara paid in the running stand-in, grants the microphone and phone state as
     * the user would, signs ben's socket client in as a softphone and anna in through the login
     * screen, and waits for anna's softphone to connect.
     */
    static MainActivity signInPaid(AppHost host) {
        return signInPaid(host, "anna");
    }

    /** As signInPaid(host), signed in as the given user of the stand-in server. */
    static MainActivity signInPaid(AppHost host, String user) {
        host.server.setUserSetting(user, "coligo_mobile", "with_softphone");
        host.server.setUserSetting("ben", "coligo_mobile", "with_softphone");
        host.server.setUserSetting("clara", "coligo_mobile", "with_softphone");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Ring and busy tones: the media player plays nothing here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        callService = null;
        MainActivity main = host.signIn(user, user + "-pass");
        AppHost.waitFor(user + "'s softphone connection", () -> GridProvider.INSTANCE.obtain(host.app).getSophoManager()
                .getSophoStateEvent() == SophoConnectionManager.SophoStateEvent.CONNECTED);
        return main;
    }

    /**
     * Calls the number from the main screen's dialer; returns the call screen it opens.
     */
    static CallActivity callFromDialer(AppHost host, MainActivity main, String number) {
        return callScreenFromDialer(host, main, number).get();
    }

    /** As callFromDialer, keeping hold of the call screen's lifecycle. */
    static ActivityController<CallActivity> callScreenFromDialer(AppHost host, MainActivity main, String number) {
        View dialer = fragment(main, DialerFragment.class).getView();
        dialer.findViewById(R.id.ivBackspace).performLongClick();
        dial(dialer, number);
        dialer.findViewById(R.id.iBtnCall).performClick();
        AppHost.idle();
        return Robolectric.buildActivity(CallActivity.class, nextScreen(host, CallActivity.class)).setup();
    }

    /**
     * The other party takes the call that reaches it: ringing, then an answer with its own SDP;
     * waits until anna's side is established. Returns the other party's call id.
     */
    static String answer(AppHost host, PhoenixClient party) {
        String callId = party.await(PhoenixClient.SOPHO, "call").path("call_id").asText();
        party.push(PhoenixClient.SOPHO, "ringing", PhoenixClient.obj("call_id", callId));
        party.push(PhoenixClient.SOPHO, "answer", PhoenixClient.obj("call_id", callId, "sdp", PhoenixClient.sdp(false)));
        AppHost.waitFor("the call to be established", () -> !calls(host).getActiveCalls().isEmpty()
                && calls(host).getActiveCalls().get(0).getCallState() == CallState.ESTABLISHED);
        return callId;
    }

    /** The media engine's connection of a call, as the call manager keeps it. */
    static PeerConnection peerConnection(AppHost host, String callId) throws ReflectiveOperationException {
        Object control = ((Map<?, ?>) field(calls(host), "mCallControlList")).get(callId);
        return (PeerConnection) field(control, "mLocalPeerConnection");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Ends the calls a test leaves, so that no call of this test goes on ticking into the next
     * one: incoming ringing calls are rejected, the others ended; the call service stops.
     */
    static void endCalls(AppHost host) {
        ICallManager calls = calls(host);
        for (List<Call> list : new List[]{calls.getActiveCalls(), calls.getInactiveCalls()}) {
            for (Call call : list) {
                if (call.getCallDirection() == Call.CallDirection.INCOMING && call.getCallState() != CallState.ESTABLISHED) {
                    calls.rejectCall(call);
                } else {
                    calls.endCall(call);
                }
            }
        }
        AppHost.waitFor("the calls to end", () -> calls.getActiveCalls().isEmpty() && calls.getInactiveCalls().isEmpty());
        if (callService != null) {
            callService.destroy();
            callService = null;
        }
    }

    static ICallManager calls(AppHost host) {
        return GridProvider.INSTANCE.obtain(host.app).getCallManager();
    }

    /** Waits until the call manager has a call in this state and returns it. */
    static Call waitForCall(AppHost host, CallState state) {
        Call[] found = new Call[1];
        AppHost.waitFor("a call " + state, () -> {
            for (List<Call> list : new List[]{calls(host).getActiveCalls(), calls(host).getInactiveCalls()}) {
                for (Call call : list) {
                    if (call.getCallState() == state) {
                        found[0] = call;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the app to start CallForegroundService and delivers the start commands, as
     * Android would: the service is created once and each command reaches onStartCommand.
     */
    static void runCallService(AppHost host) {
        boolean[] started = new boolean[1];
        AppHost.waitFor("the call service to be started", () -> {
            Intent intent;
            while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
                if (CallForegroundService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (callService == null) {
                        callService = Robolectric.buildService(CallForegroundService.class, intent).create();
                    }
                    callService.withIntent(intent).startCommand(0, 1);
                    started[0] = true;
                }
            }
            return started[0];
        });
        AppHost.idle();
    }

    /** Waits for the app to start an activity and returns the intent. */
    static Intent nextStartedIntent(AppHost host) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("a screen to be started", () -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the app to start an activity of this class and returns the intent. */
    static Intent nextScreen(AppHost host, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        AppHost.waitFor(screen.getSimpleName() + " to be started", () -> {
            Intent intent;
            while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T fragment = find(activity, type);
        if (fragment == null) {
            throw new AssertionError("no " + type.getSimpleName() + " on " + activity.getClass().getSimpleName());
        }
        return fragment;
    }

    /** The added fragment of this type, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger down and up on a dialer key, as the keys listen to touches. */
    static void tap(View key) {
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** Types a number on a dialer pad by its keys. */
    static void dial(View pad, String number) {
        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
                R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        for (char c : number.toCharArray()) {
            tap(pad.findViewById(c == '#' ? R.id.btnPound : c == '*' ? R.id.btnStar : keys[c - '0']));
        }
    }

    /**
     * Waits for the list to show a row whose text view of this id reads the text, scrolling on
     * down as a person would look for it.
     */
    static View waitForRow(View list, int id, String text, int... parts) {
        View[] found = new View[1];
        AppHost.waitFor("a row \"" + text + "\"", () -> {
            try {
                found[0] = row(list, id, text, parts);
                return true;
            } catch (AssertionError notYet) {
                list.scrollBy(0, list.getHeight() / 2);
                return false;
            }
        });
        return found[0];
    }

    /** The row of a list whose text view of this id reads the text and that has these parts. */
    static View row(View list, int id, String text, int... parts) {
        ViewGroup group = (ViewGroup) list;
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && hasAll(group.getChildAt(i), parts)) {
                return group.getChildAt(i);
            }
            seen.add(view instanceof TextView ? ((TextView) view).getText().toString() : "-");
        }
        throw new AssertionError("no row \"" + text + "\" in the list: " + seen);
    }

    private static boolean hasAll(View row, int... parts) {
        for (int part : parts) {
            if (row.findViewById(part) == null) {
                return false;
            }
        }
        return true;
    }

    /** As AppHost.waitFor, for the waits longer than it allows (the 40 s call timeout). */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppHost.idle();
            SystemClock.sleep(50);
        }
    }

    /** Lets the main looper's clock run on, for the screens' delayed posts. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }
}
