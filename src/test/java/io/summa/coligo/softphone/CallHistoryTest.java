/*
 * Checks the call history tab: server calls listed with names resolved from the roster, the
 * phonebook and the device's contacts, a missed call that arrives while the tab is open, search
 * filtering, and a tapped row that ends in a dial intent. rows and direction turn each laid-out
 * row into a "name | number | direction" string, so a whole list can be compared at once. The
 * second test calls CallLogHelper directly on hand-built CallLog records. The host is started
 * inside the test that needs it, not in a @Before.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.widget.dialog.SoftphoneDisabledDialogFragment;

/**
 * The call history tab: incoming, outgoing and missed calls with the names resolved from the
 * roster, the phonebook and the device's contacts, a new call pushed by the server, search, and a
 * tapped row leading to the call path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CallHistoryTest {

    /**
     * Stays null in the test that never starts a host, so stop checks it before stopping.
     */
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Returns an empty list while no rvCallHistory exists yet, so TabScreens.waitForRows keeps
     * polling instead of failing. Only rows that are currently child views of the list are read.
     */
    private static List<String> rows(MainActivity main) {
        List<View> lists = TabScreens.all(main.getWindow().getDecorView(), R.id.rvCallHistory);
        if (lists.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> rows = new ArrayList<>();
        for (View row : TabScreens.children(lists.get(0))) {
            rows.add(((TextView) row.findViewById(R.id.tvUsername)).getText() + " | " + ((TextView) row.findViewById(R.id.tvNumber)).getText()
                    + " | " + direction(row.findViewById(R.id.ivCallDirection)));
        }
        return rows;
    }

    private static String direction(ImageView icon) {
        // Maps the icon's source drawable resource to a word; any other resource gives "?", which
        // then shows up in the failed list comparison.
        int id = shadowOf(icon.getDrawable()).getCreatedFromResId();
        return id == R.drawable.ic_call_missed ? "missed" : id == R.drawable.ic_call_made ? "outgoing"
                : id == R.drawable.ic_call_received ? "incoming" : "?";
    }

    @Test
    public void showsTheCallsWithTheirPartiesNamedAndTakesATappedRowToTheCallPath() throws Exception {
        host = AppHost.start();
        // One device contact, whose spaced number is expected later in the history without spaces.
        DeviceContacts.install(new String[]{"Hanna Vogt", "+41 43 555 98 76"});
        DeviceContacts.installDialer(host.app);
        // Onboarding is turned off before sign-in, so the main screen opens directly.
        new SharedPreferencesAppManager(host.app).setSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, false);
        MainActivity main = host.signIn("anna", "anna-pass");
        // The app asks for the device's contacts, and the user allows it.
        AppHost.waitFor("the request for the contacts", () -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // After the grant, the permission result is handed to the activity by hand with the
        // granted code.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TabScreens.showTab(main, 2);
        // Tab 2 is polled until the device contact appears among the phonebook names; only after
        // that does the test open tab 3 and read the history.
        AppHost.waitFor("the device's contacts in the phonebook",
                () -> !TabScreens.all(main.getWindow().getDecorView(), R.id.tvUsername).stream()
                        .filter(v -> "Hanna Vogt".contentEquals(((TextView) v).getText())).collect(Collectors.toList()).isEmpty());
        TabScreens.showTab(main, 3);
        // The expected rows in the order the list shows them; the call added later goes in at
        // index 0, the top of the list.
        List<String> calls = Arrays.asList(
                "Unknown | +41225550101 | incoming",
                "Hanna Vogt | +41435559876 | outgoing",
                "Clara Meier | 203 | missed",
                "Eva Frei | +41445551234 | outgoing",
                "Ben Keller | 202 | incoming");
        TabScreens.waitForRows(() -> rows(main), calls);

        // Ben calls Anna, whose phone cannot take calls: a missed call comes in as a diff.
        host.server.setUserSetting("ben", "coligo_mobile", "with_softphone");
        SignedInPeer ben = SignedInPeer.signIn(host.server, "ben", "ben-pass");
        ben.send("Summa.Switch.Api.Sopho", "phx_join", "{\"domain\":\"pbx.localhost\",\"user\":\"202\",\"version\":\"1.0\"}");
        // The call has an empty SDP and is addressed to anna's 201; it must appear at the top as
        // missed.
        ben.send("Summa.Switch.Api.Sopho", "call", "{\"call_id\":\"c1\",\"from\":\"202@pbx.localhost\",\"to\":\"201@pbx.localhost\",\"sdp\":\"\",\"ice\":true}");
        List<String> withNew = new ArrayList<>(calls);
        withNew.add(0, "Ben Keller | 202 | missed");
        TabScreens.waitForRows(() -> rows(main), withNew);

        // "555" matches the three numbers at indexes 0, 1 and 3; neither "203" nor the new row's
        // "202" contains it.
        TabScreens.search(main, "555");
        TabScreens.waitForRows(() -> rows(main), Arrays.asList(calls.get(0), calls.get(1), calls.get(3)));
        // The lowercase query "clara" still finds the name "Clara Meier", so the name match
        // ignores case.
        TabScreens.search(main, "clara");
        TabScreens.waitForRows(() -> rows(main), Arrays.asList(calls.get(2)));
        // Closing the search brings back the full list, including the new missed call.
        TabScreens.closeSearch(main);
        TabScreens.waitForRows(() -> rows(main), withNew);

        TabScreens.row(TabScreens.shown(main.getWindow().getDecorView(), R.id.rvCallHistory), R.id.tvUsername, "Eva Frei")
                .findViewById(R.id.cl_main_layout).performClick();
        AppHost.idle();
        // anna is not paid here, so tapping a row shows the softphone-disabled dialog; its OK
        // button leads to a system dial intent for the row's number.
        main.getSupportFragmentManager().findFragmentByTag(SoftphoneDisabledDialogFragment.class.getSimpleName())
                .getView().findViewById(R.id.btnOK).performClick();
        Intent dial = AppHost.nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+41445551234", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void anUnansweredIncomingCallIsMissedAndTheOtherPartyIsTheNumberShown() {
        CallLogHelper helper = CallLogHelper.getInstance();
        // Incoming with duration "0" resolves as missed, and the number shown is the caller's,
        // "203".
        CallLog missed = call("203", "201", CallLog.TYPE_INCOMING, "0");
        assertEquals(CallLog.TYPE_MISSED, helper.resolveCallType(missed));
        assertEquals("203", helper.resolvePhoneNumber(missed));
        // Incoming with duration "125" stays incoming.
        CallLog answered = call("202", "201", CallLog.TYPE_INCOMING, "125");
        assertEquals(CallLog.TYPE_INCOMING, helper.resolveCallType(answered));
        assertEquals("202", helper.resolvePhoneNumber(answered));
        // Outgoing with duration "0" stays outgoing and does not become missed; the number shown
        // is the callee's.
        CallLog unanswered = call("201", "+41445551234", CallLog.TYPE_OUTGOING, "0");
        assertEquals(CallLog.TYPE_OUTGOING, helper.resolveCallType(unanswered));
        assertEquals("+41445551234", helper.resolvePhoneNumber(unanswered));
    }

    /**
     * Builds a record from four string fields only; every other field keeps the default of a new
     * CallLog.
     */
    private static CallLog call(String caller, String callee, String direction, String duration) {
        CallLog call = new CallLog();
        call.setFieldValue(CallLog.CALLER, caller);
        call.setFieldValue(CallLog.CALLEE, callee);
        call.setFieldValue(CallLog.DIRECTION, direction);
        call.setFieldValue(CallLog.DURATION, duration);
        return call;
    }
}
