/*
 * Offers two ways to continue for a given number: open SettingsActivity, or open the system dialer
 * with the number in E.164 form. onAttach reads the number from the arguments. onCreateView picks
 * the mode: when settings are missing or have no sopho account, it writes a shared preference and
 * shows only the without-softphone panel, leaving mRadioGroup null; otherwise it shows the radio
 * group of options. onClick uses that null mRadioGroup to tell the two modes apart, dialing at
 * once in the first mode and acting on the checked option in the second.
 */
package io.summa.coligo.softphone.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.SettingsActivity;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;

import java.security.GeneralSecurityException;
import java.util.List;

public class SoftphoneDisabledDialogFragment extends GridDialogFragment implements View.OnClickListener {
    private final String tag = SoftphoneDisabledDialogFragment.class.getSimpleName();

    public static final String BUNDLE_KEY_NUMBER = "bundle_key_number";

    private String number;

    private Button mBtnCancel;
    private Button mBtnOk;
    private RadioGroup mRadioGroup;
    private ScrollView svWithoutSoftphone;
    private ScrollView svRadioGroupScroll;
    private SharedPreferencesAppManager sharedPreferencesAppManager;

    public static SoftphoneDisabledDialogFragment newInstance(String number) {
        SoftphoneDisabledDialogFragment dialDialogFragment = new SoftphoneDisabledDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_NUMBER, number);
        dialDialogFragment.setArguments(args);
        return dialDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            number = bundle.getString(BUNDLE_KEY_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            inflate(view, container);
            // if no accounts in grid, user won't be able to make WIFI sopho calls
            // show only option to call via cellular network
            if (SettingsStateProvider.INSTANCE.getSettings() == null ||
                    !SettingsStateProvider.INSTANCE.getSettings().hasAccountWithSopho()) {
                sharedPreferencesAppManager = new SharedPreferencesAppManager(getContext());
                try {
                    // Stores 238 under PREF_SHOW_WITHOUT_SOFTPHONE_DIALOG. A
                    // GeneralSecurityException from the preference manager is only logged, and the
                    // dialog still shows.
                    sharedPreferencesAppManager.setSharedPreference(SharedPreferencesAppManager.PREF_SHOW_WITHOUT_SOFTPHONE_DIALOG, 238);
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                }
                svWithoutSoftphone = view.findViewById(R.id.svWithoutSoftphone);
                svWithoutSoftphone.setVisibility(View.VISIBLE);

            } else {
                svRadioGroupScroll = view.findViewById(R.id.svRadioGroupScroll);
                svRadioGroupScroll.setVisibility(View.VISIBLE);
                mRadioGroup = view.findViewById(R.id.rgOptions);
            }
            // Both buttons are wired in both modes.
            mBtnCancel = view.findViewById(R.id.btnCancel);
            mBtnOk = view.findViewById(R.id.btnOK);

            mBtnCancel.setOnClickListener(SoftphoneDisabledDialogFragment.this);
            mBtnOk.setOnClickListener(this);


        }
        return view;
    }

    private void inflate(View view, ViewGroup container) {
        LinearLayout wrapper = view.findViewById(R.id.llDialogWrapper);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_fragment_softphone_disabled, container);
        wrapper.addView(contentView);
    }

    @Override
    public void onClick(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);

        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOK:
                //user can't use WIFI sopho calls, make call immediately via cellular system
                if (mRadioGroup == null) {
                    startGCMCallActivity(getContext(), PhonebookUtils.getE164Number(number, getContext(), true));
                    dismiss();
                    break;
                }
                // If no option is checked, the id is -1 and the default case does nothing; the
                // dialog is dismissed either way.
                switch (mRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.rbEnableSoftphone:
                        startSettingsActivity(getContext());
                        break;
                    case R.id.rbGSMCall:
                        startGCMCallActivity(getContext(), PhonebookUtils.getE164Number(number, getContext(), true));
                        break;
                    default:
                        break;
                }
                dismiss();
                break;
        }
    }

    private void startSettingsActivity(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     * Uri.fromParts encodes the number, so characters such as '#' survive in the tel URI. If no
     * app handles dialing, a toast is shown instead of calling startActivity.
     */
    private void startGCMCallActivity(Context context, String number) {

        if (isIntentAvailable(context)) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.fromParts("tel", number, null));
            context.startActivity(callIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.call_disabled_options_dialer_missing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries with a bare ACTION_DIAL intent that has no data, using MATCH_DEFAULT_ONLY. The
     * answer tells whether any default activity handles dialing in general, not whether one
     * handles this particular number's URI.
     */
    private boolean isIntentAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


}
