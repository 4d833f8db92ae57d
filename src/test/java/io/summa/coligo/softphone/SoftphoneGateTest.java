/*
 * Checks the fallback paths the app takes when a call cannot use the softphone. For an unpaid
 * user, SoftphoneDisabledDialogFragment hands the call to the system dialer that setUp registers.
 * For a paid user whose calls are turned off, the same dialog offers to open Settings again. Both
 * tests place the call by tapping number 202 in the call history through callBenFromTheHistory,
 * and read the started intents through CallScreens helpers.
 */
package io.summa.coligo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.softphone.widget.dialog.SoftphoneDisabledDialogFragment;
import io.summa.coligo.softphone.widget.dialog.SophoDialogFragment;

/**
 * Without the paid softphone, or with calls turned off in Settings, a call ends in the
 * app's own fallback dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneGateTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // A system dialer to hand cellular calls to.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "DialtactsActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void withoutTheSoftphoneACallGoesToTheCellularDialer() {
        MainActivity main = host.signIn("anna", "anna-pass");
        View dialer = CallScreens.fragment(main, io.summa.coligo.softphone.fragment.DialerFragment.class).getView();
        CallScreens.later(1000);
        // An empty list with the contact-administrator text and a disabled call button is how the
        // dialer shows an unpaid user.
        assertTrue(dialer.findViewById(R.id.llEmptyList).isShown());
        assertEquals(host.app.getString(R.string.dialer_contact_administrator),
                CallScreens.text(main, R.id.tvDialerErrorSmallText));
        assertFalse(dialer.findViewById(R.id.iBtnCall).isEnabled());

        callBenFromTheHistory(main);
        SoftphoneDisabledDialogFragment dialog = CallScreens.fragment(main, SoftphoneDisabledDialogFragment.class);
        assertTrue(dialog.getView().findViewById(R.id.svWithoutSoftphone).isShown());
        // OK in the without-softphone layout must start ACTION_DIAL with tel:202, the number of
        // the history row.
        dialog.getView().findViewById(R.id.btnOK).performClick();
        AppHost.idle();
        Intent cellular = CallScreens.nextStartedIntent(host);
        assertEquals(Intent.ACTION_DIAL, cellular.getAction());
        assertEquals(Uri.fromParts("tel", "202", null), cellular.getData());

        // The choice is remembered: the next call goes to the dialer at once.
        callBenFromTheHistory(main);
        assertNull(CallScreens.find(main, SoftphoneDisabledDialogFragment.class));
        assertEquals(Intent.ACTION_DIAL, CallScreens.nextStartedIntent(host).getAction());

        // Settings is built directly here, not through the drawer. For this unpaid user the calls
        // row must offer the upgrade dialog.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CallScreens.click(settings, R.id.enableSophoHolder);
        assertNotNull(CallScreens.find(settings, SophoDialogFragment.class));
    }

    @Test
    public void callsTurnedOffInSettingsOfferToTurnThemOnAgain() {
        MainActivity main = CallScreens.signInPaid(host);
        // A second client of anna's subscribes to the call service with a push token. This lets
        // the test check that turning calls off removes that subscription on the server.
        PhoenixClient annaElsewhere = PhoenixClient.signedIn(host.server.port(), "anna", "anna-pass");
        annaElsewhere.join("Summa.User.Api.Notification", PhoenixClient.obj("version", "1.0"));
        annaElsewhere.push("Summa.User.Api.Notification", "subscribe",
                PhoenixClient.obj("service", "call", "token", "fcm-token-of-anna", "vendor", "android"));
        // The subscription must still be there after that client closes.
        annaElsewhere.close();
        assertTrue(host.server.isSubscribed("anna", "call"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CallScreens.click(settings, R.id.enableSophoHolder);
        // Turning calls off is complete only when the softphone reports DISCONNECTED and the
        // server no longer holds the call subscription.
        AppHost.waitFor("the softphone to be off", () -> GridProvider.INSTANCE.obtain(host.app).getSophoManager()
                .getSophoStateEvent() == SophoConnectionManager.SophoStateEvent.DISCONNECTED
                && !host.server.isSubscribed("anna", "call"));

        callBenFromTheHistory(main);
        SoftphoneDisabledDialogFragment dialog = CallScreens.fragment(main, SoftphoneDisabledDialogFragment.class);
        // With calls off, the dialog shows its radio-group choice instead of the without-softphone
        // text.
        assertTrue(dialog.getView().findViewById(R.id.svRadioGroupScroll).isShown());
        ((RadioButton) dialog.getView().findViewById(R.id.rbEnableSoftphone)).setChecked(true);
        dialog.getView().findViewById(R.id.btnOK).performClick();
        AppHost.idle();
        assertEquals(SettingsActivity.class.getName(), CallScreens.nextStartedIntent(host).getComponent().getClassName());
    }

    private void callBenFromTheHistory(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        // Waits for the history row whose number reads 202 and taps its main layout to place the
        // call.
        CallScreens.waitForRow(main.findViewById(R.id.rvCallHistory), R.id.tvNumber, "202")
                .findViewById(R.id.cl_main_layout).performClick();
        AppHost.idle();
    }
}
