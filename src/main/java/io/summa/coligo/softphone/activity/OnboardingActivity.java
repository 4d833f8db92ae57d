/*
 * Runs a five-page onboarding slideshow together with the microphone and phone-state permission
 * flow. onCreate binds the pager and the dot tabs, then gives the pager an adapter whose last page
 * depends on the registered devices. Permission requests go through
 * OnboardingActivityPermissionsDispatcher, which calls back into the rationale, denied and
 * never-ask handlers here. Choosing Deny or Cancel in those dialogs, or being denied while the
 * system can still ask again, closes the activity. Back presses step to the previous slide while
 * one exists.
 */
package io.summa.coligo.softphone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.OnboardingSlidePageFragment;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerActivity;

import java.util.Map;

import permissions.dispatcher.PermissionRequest;

public class OnboardingActivity extends AppCompatDialerActivity {

    /**
     * This is the page count the adapter reports; getItem only handles positions 0 to 4, so
     * raising it without adding cases makes getItem throw.
     */
    private static final int NUM_PAGES = 5;

    @BindView(R.id.vpOnboarding)
    public ViewPager pager;
    @BindView(R.id.tlDotTabs)
    public TabLayout tabLayout;
    private Unbinder unbinder;

    /**
     * Starts the permission flow: the dispatcher checks RECORD_AUDIO and READ_PHONE_STATE and then
     * either calls requestCallPermission, shows the rationale or asks the system.
     */
    public void callPermissions() {
        OnboardingActivityPermissionsDispatcher.requestCallPermissionWithPermissionCheck(this);
    }

    public void requestCallPermission() {
        // Nothing to do once the permissions are granted.
    }

    /**
     * The dispatcher calls this when a rationale should be shown. The dialog cannot be dismissed,
     * so the user must pick Allow, which requests the permissions again, or Deny, which ends in
     * showDeniedForRecordAudio.
     */
    void showRationaleForRecordAudio(final PermissionRequest request) {
        new AlertDialog.Builder(this).setMessage(R.string.permission_record_audio_rationale).setCancelable(false).setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Records the click with the Heap analytics library before acting on it.
                HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                request.proceed();
            }
        }).setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                request.cancel();
            }
        }).show();
    }

    /**
     * Reached after a denial that can still be asked again, or after Deny in the rationale dialog;
     * it closes onboarding.
     */
    void showDeniedForRecordAudio() {
        Toast.makeText(OnboardingActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Reached when the permissions are denied and the system will no longer prompt, so the only
     * way forward is the app's settings page; Cancel closes onboarding.
     */
    void showNeverAskForRecordAudio() {
        new AlertDialog.Builder(this).setMessage(R.string.permission_never_ask_record_audio).setCancelable(false).setPositiveButton(R.string.permissions_dialog_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Opens the system details screen for this package so the user can grant the
                // permissions there; this activity stays open in the meantime.
                startActivityForResult(intent, 1);
            }
        }).setNegativeButton(R.string.permissions_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                dialog.dismiss();
                finish();
            }
        }).show();
    }


    /**
     * A simple pager adapter that represents 5 pages in sequence
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 0 to 3 are fixed slides; only the last page passes true as the final argument.
            switch (position) {
                case 0:
                    return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_1, getString(R.string.onboarding_screen_1_title), getString(R.string.onboarding_screen_1_text), false);
                case 1:
                    return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_2, getString(R.string.onboarding_screen_2_title), getString(R.string.onboarding_screen_2_text), false);
                case 2:
                    return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_3, getString(R.string.onboarding_screen_3_title), getString(R.string.onboarding_screen_3_text), false);
                case 3:
                    return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_4, getString(R.string.onboarding_screen_4_title), getString(R.string.onboarding_screen_4_text), false);
                // The last page depends on whether a mobile device is registered.
                case 4:
                    // A single device of type "mobile" is enough to pick variant 5a; with none, or
                    // with an empty list, the loop falls through to 5b. For example, devices
                    // {desk, mobile} give 5a and {desk} gives 5b.
                    for (Map.Entry<String, AlerterDevice> entry : getGrid().getCallManager().getDevicesList().entrySet()) {
                        if (entry.getValue().getType().equals("mobile")) {
                            return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_5a, getString(R.string.onboarding_screen_5a_title), getString(R.string.onboarding_screen_5a_text), true);
                        }
                    }
                    return OnboardingSlidePageFragment.newInstance(R.drawable.onboarding_5b, getString(R.string.onboarding_screen_5b_title), getString(R.string.onboarding_screen_5b_text), true);
                default:
                    throw new RuntimeException("Onboarding screens can only accept 5 pages, received:" + position);
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Views must be bound before the pager and tabs are used below; the Unbinder is kept for
        // onDestroy.
        unbinder = ButterKnife.bind(this);


        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The true flag makes the dot tabs rebuild whenever the adapter's data changes.
        tabLayout.setupWithViewPager(pager, true);

    }

    @Override
    protected void onDestroy() {
        // Releases the view references before the activity is torn down; unbinder is null only if
        // binding never ran.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Moves back one slide while a previous slide exists; super is not called here.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which acts only on its own request code.
        OnboardingActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode,
                grantResults);
    }

    @Override
    protected void onNetworkDisconnected() {

    }
}
