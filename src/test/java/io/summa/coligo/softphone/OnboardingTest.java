/*
 * Checks the onboarding slides that the main screen launches a few seconds after the first
 * sign-in. Finishing them must request the audio and phone-state permissions, clear the
 * show-onboarding preference and keep a later main screen from starting onboarding again. A second
 * case gives the user a mobile-device setting and expects the last slide to offer calls on this
 * phone, with its ready button shown. Each test runs on a fixed 360x640 dp xhdpi screen, and the
 * helpers move the main looper's clock forward to fire the delayed start and to lay out each pager
 * page.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ProfileTest.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import io.summa.coligo.softphone.activity.MainActivity;
import io.summa.coligo.softphone.activity.OnboardingActivity;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;

/**
 * The onboarding that the main screen opens after the first sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingTest {

    /**
     * Titles of the first four slides in order; the fifth and last slide depends on the user's
     * devices and is checked on its own.
     */
    private static final String[] SLIDES = {"Welcome", "Chat", "Call", "Meet"};

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheSlidesOnceAfterTheFirstSignIn() throws Exception {
        MainActivity main = host.signIn("anna", "anna-pass");
        OnboardingActivity onboarding = onboardingOpenedBy(main);
        ViewPager pager = onboarding.findViewById(R.id.vpOnboarding);
        // Five pages: the four SLIDES plus the final one.
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < SLIDES.length; i++) {
            View slide = slide(pager, i);
            assertNotNull(SLIDES[i], findText(slide, SLIDES[i]));
            // Only the last slide shows a ready button, so each of the first four expects it GONE.
            assertEquals(View.GONE, slide.findViewById(R.id.btnReady).getVisibility());
        }
        View last = slide(pager, 4);
        // anna has no mobile device of her own
        assertNotNull(findText(last, "Almost ready"));

        last.findViewById(R.id.btnReady).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                shadowOf(onboarding).getLastRequestedPermission().requestedPermissions);
        assertTrue(onboarding.isFinishing());
        // The default of true makes this fail if the preference was never written, not only if it
        // was written as true.
        assertFalse(new SharedPreferencesAppManager(host.app)
                .getBooleanSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, true));

        // the main screen comes back, now without onboarding
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(host.app, MainActivity.class)).setup().get();
        // Four seconds is past the three-second delay, so a pending onboarding start would have
        // been recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Drains every started intent; an intent without a component passes, and only one naming
        // OnboardingActivity fails the test.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(next.toString(), next.getComponent() != null
                    && OnboardingActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void endsWithCallsOnThisPhoneWhenTheUserHasAMobileDevice() {
        // Set on the server before sign-in, so david's device list arrives with a mobile device in
        // it.
        host.server.setUserSetting("david", "coligo_mobile", "with_softphone");
        MainActivity main = host.signIn("david", "david-pass");
        // The last slide depends on the device list, so onboarding is opened only after the list
        // has arrived.
        AppHost.waitFor("david's devices", () -> !main.getGrid().getCallManager().getDevicesList().isEmpty());
        OnboardingActivity onboarding = onboardingOpenedBy(main);
        View last = slide(onboarding.findViewById(R.id.vpOnboarding), 4);
        assertNotNull(findText(last, "Calls on this phone"));
        assertEquals(View.VISIBLE, last.findViewById(R.id.btnReady).getVisibility());
    }

    /** The onboarding the main screen starts three seconds after it shows. */
    private static OnboardingActivity onboardingOpenedBy(MainActivity main) {
        // Moves the clock past the delayed start so the onboarding intent is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = AppHost.nextStarted(main);
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
    }

    /** Shows the slide at the position, as a swipe would, and returns its view. */
    private static View slide(ViewPager pager, int position) {
        // Jumps without a smooth scroll; the 100 ms of looper time let the pager lay out the page.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page shown is the child whose left edge equals the pager's scroll offset: with
            // pages 720 px wide, as 360 dp at xhdpi gives, position 2 has its left edge at 1440
            // and the pager scrolls to 1440.
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        // Reached when no laid-out child sits at the scroll offset, for instance when the page has
        // not been created.
        throw new AssertionError("no slide at " + position);
    }
}
