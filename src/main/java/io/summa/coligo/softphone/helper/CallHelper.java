/*
 * Decides how an outgoing number is dialed. call asks the grid call manager whether calls are
 * enabled and whether they go through the softphone. If both hold, the number is converted to
 * E.164 and CallActivity is started as an outgoing call. Otherwise showCallOptions either hands
 * the raw number to the system dialer or shows SoftphoneDisabledDialogFragment for it. One lazily
 * created instance is shared, and it also caches the preferences manager built from the first
 * context it receives.
 */
package io.summa.coligo.softphone.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.widget.dialog.SoftphoneDisabledDialogFragment;

import java.security.GeneralSecurityException;
import java.util.List;

public class CallHelper {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallHelper INSTANCE;
    private final String tag = CallHelper.class.getSimpleName();
    private AlertDialog callActionDialog;
    /**
     * Built lazily from the first context passed to getSharedPreferencesAppManager and reused
     * after that.
     */
    private SharedPreferencesAppManager sharedPreferencesAppManager;

    private CallHelper() {
    }

    public static CallHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallHelper();
        }
        return INSTANCE;
    }

    /**
     * On the fallback path, context must be a ColigoActivity, because showCallOptions casts it to
     * show the dialog. Only the softphone path normalises the number; the fallback path passes it
     * on as typed.
     */
    public void call(final Context context, String number) {
        ICallManager callManager = GridProvider
                .INSTANCE
                .obtain(context)
                .getCallManager();
        if (callManager.callsEnabled()) {
            if (callManager.isWithSoftphone()) {
                // The number is converted to E.164 form before CallActivity receives it.
                startCallActivity(context, PhonebookUtils.getE164Number(number, context, true));
            } else {
                showCallOptions(context, number);
            }
        } else {
            showCallOptions(context, number);
        }
    }

    /**
     * The stored preference is read with a default of 0. The system dialer is used only when the
     * preference holds exactly 238, settings are loaded, and hasAccountWithSopho() is false. If
     * reading the preference throws GeneralSecurityException, the error is logged and recorded in
     * Crashlytics, and the dialog is shown instead.
     */
    private void showCallOptions(final Context context, final String number) {
        try {
            if (238 ==
                    getSharedPreferencesAppManager(context)
                            .getIntSharedPreference(
                                    SharedPreferencesAppManager.PREF_SHOW_WITHOUT_SOFTPHONE_DIALOG,
                                    0
                            )
                    && SettingsStateProvider.INSTANCE.getSettings() != null
                    && !SettingsStateProvider.INSTANCE.getSettings().hasAccountWithSopho()) {
                startGCMCallActivity(context, number);
                return;
            }
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Casting context to ColigoActivity throws a ClassCastException for any other kind of
        // context, such as an application context.
        SoftphoneDisabledDialogFragment
                .newInstance(number)
                .show(
                        ((ColigoActivity) context).getSupportFragmentManager(),
                        SoftphoneDisabledDialogFragment.class.getSimpleName()
                );
    }

    private void showCallOptionsForBT(final Context context, final String number) {
        CharSequence[] items = new CharSequence[]{
                context.getString(R.string.call_disabled_options_gcm),
                context.getString(R.string.call_disabled_options_bluetooth),
                context.getString(R.string.button_cancel),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.call_disabled_bluetooth_options_title));
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                switch (item) {
                    case 0:
                        startGCMCallActivity(context, number);
                        break;
                    case 1:
                        startNativeSettingsForBluetooth(context);
                        break;
                }
                callActionDialog.dismiss();
            }
        });
        callActionDialog = builder.create();
        callActionDialog.show();
    }

    /**
     * Passes the call as the "direction" and "number" extras, with direction fixed to "outgoing".
     */
    private void startCallActivity(Context context, String number) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("direction", "outgoing");
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    private void startNativeSettingsForBluetooth(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Opens the dialer prefilled with a tel: URI rather than placing the call. If no app handles
     * ACTION_DIAL it shows a long toast instead, so startActivity never runs without a target.
     */
    private void startGCMCallActivity(Context context, String number) {
        if (isIntentAvailable(context)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.fromParts("tel", number, null));
            context.startActivity(intent);
        } else {
            Toast.makeText(
                    context,
                    context.getString(R.string.call_disabled_options_dialer_missing),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks for activities that accept a bare ACTION_DIAL with the default category; an empty list
     * means no app can handle it.
     */
    private boolean isIntentAvailable(Context context) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        return list.size() > 0;
    }

    /**
     * Later calls reuse the first manager even when a different context is passed.
     */
    private SharedPreferencesAppManager getSharedPreferencesAppManager(Context context) {
        if (sharedPreferencesAppManager == null) {
            sharedPreferencesAppManager = new SharedPreferencesAppManager(context);
        }
        return sharedPreferencesAppManager;
    }
}
