/*
 * Drives the settings screen: it shows account, calling, presence, auto-download, roster default
 * action and log-capture state as switches and labels, and writes user changes back to the grid
 * managers or to preferences. onCreate binds the views, fills them from cached connection data and
 * preferences, and only then subscribes the settings listener, so live updates land on top of that
 * cached state. The Sopho listener is held only between onStart and onStop, and the settings
 * listener from onCreate to onDestroy. Click handlers, wired through the view binder, flip
 * switches and push each change, and logout disconnects before restarting at the login screen.
 */
package io.summa.coligo.softphone.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.heapanalytics.android.Heap;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.sopho.ISophoConnectionManager;
import io.summa.coligo.grid.sopho.SophoConnectionListener;
import io.summa.coligo.softphone.App;
import io.summa.coligo.softphone.InitializationService;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.util.BuildConfigAppExtensions;
import io.summa.coligo.softphone.widget.dialog.SophoDialogFragment;
import io.summa.coligo.statusreporter.LogsSharing;
import io.summa.coligo.statusreporter.providers.ContinuousLogsProvider;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class SettingsActivity extends ColigoActivity {

    /**
     * These four keys are the values stored under PREF_ROSTER_ACTION; each maps to a label in
     * setupDefaultAction and in defaultActionValues.
     */
    public static final String ROSTER_DEFAULT_ACTION_CHAT = "roster_chat";
    public static final String ROSTER_DEFAULT_ACTION_CALL = "roster_call";
    public static final String ROSTER_DEFAULT_ACTION_CONTACT = "roster_contact";
    public static final String ROSTER_DEFAULT_ACTION_NONE = "roster_none";

    private static final String fileName = "logs.txt";
    private static final String fileZipName = "logs.zip";
    private final int logsObtainingPermissionRequest = ThreadLocalRandom.current().nextInt(101, 199);
    private final String tag = SettingsActivity.class.getSimpleName();
    /**
     * A key's position in this list is its item index in the default-action dialog, so the order
     * must match defaultActionValues; indexOf on a stored key outside the list gives -1, which
     * preselects no item.
     */
    private final List<String> defaultActionKeys = new ArrayList<>(
            Arrays.asList(ROSTER_DEFAULT_ACTION_CHAT, ROSTER_DEFAULT_ACTION_CALL,
                    ROSTER_DEFAULT_ACTION_CONTACT, ROSTER_DEFAULT_ACTION_NONE)
    );
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Filled in onCreate in the same order as defaultActionKeys.
     */
    private CharSequence[] defaultActionValues;

    @BindView(R.id.swPresence)
    Switch swPresence;
    @BindView(R.id.swSopho)
    Switch swSopho;
    @BindView(R.id.swIncomingCall)
    Switch swIncomingCall;
    @BindView(R.id.tvDefaultActionValue)
    TextView tvDefaultAction;
    @BindView(R.id.swAutoDownload)
    Switch swAutoDownload;
    @BindView(R.id.constraintLayout)
    ConstraintLayout mainLayout;
    @BindView(R.id.settingsBackArrow)
    ImageView ivBack;
    @BindView(R.id.pbProgress)
    ProgressBar pbProgress;
    @BindView(R.id.myLogsHolder)
    View vLogsHolder;
    @BindView(R.id.tvBuild)
    TextView tvBuild;
    @BindView(R.id.rlIncomingCallHolder)
    RelativeLayout rlIncomingCallHolder;
    @BindView(R.id.shareLogsContainer)
    View shareLogsContainer;
    @BindView(R.id.splitterBelowShareLogs)
    View splitterBelowShareLogs;
    @BindView(R.id.shareLogs)
    Button shareLogs;
    @BindView(R.id.switchLogsObtaining)
    SwitchCompat switchLogsObtaining;

    private AlertDialog defaultActionDialog;
    private SharedPreferencesAppManager sharedPreferencesAppManager;

    private SophoDialogFragment sophoDialogFragment;

    /**
     * Callbacks may arrive off the UI thread, so switch changes are posted with runOnUiThread, and
     * nothing is done once the activity is finishing.
     */
    private final SophoConnectionListener mSophoListener = new SophoConnectionListener() {
        @Override
        public void onSophoConnected() {
            if (getApplicationContext() == null) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            runOnUiThread(() -> swSopho.setChecked(true));
        }

        @Override
        public void onSophoDisconnected(GridError error) {
            if (getApplicationContext() == null) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            // After a disconnect the switch follows the same rule setUpAccount uses, calls enabled
            // and softphone available, rather than simply turning off.
            runOnUiThread(() -> swSopho.setChecked(getGrid().getCallManager().callsEnabled() && getGrid().getCallManager().isWithSoftphone()));
        }
    };
    /**
     * Attached only in onResume, so the setChecked in setUpAccount during onCreate does not
     * trigger a write of the value just read.
     */
    private final CompoundButton.OnCheckedChangeListener switchAutoDownloadChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reports the toggle to Heap analytics before it is handled.
            HeapInternal.capture_android_widget_CompoundButton_OnCheckedChangeListener_onCheckedChanged(buttonView, isChecked);
            try {
                // The switch already holds isChecked, so this does not fire the listener again.
                swAutoDownload.setChecked(isChecked);
                // If the write fails it is logged and reported, but the switch keeps its new
                // state.
                sharedPreferencesAppManager.setSharedPreference(SharedPreferencesAppManager.PREF_AUTO_DOWNLOAD, isChecked);
            } catch (GeneralSecurityException ex) {
                Log.e(tag, ex.getMessage(), ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    };
    /**
     * Subscribed in onCreate and removed in onDestroy.
     */
    private final SettingsListener mSettingsUpdateListener = new SettingsListener() {
        @Override
        public void onSettingsReceived(SettingsState settingsState) {
            Log.d(tag, "onSettingsReceived() called with: settingsState = [" + settingsState + "]");
            // Posted to the UI thread; a null state leaves the switch as it is.
            runOnUiThread(() -> {
                if (settingsState != null) {
                    swPresence.setChecked(isPresenceShown(settingsState));
                }
            });
        }

        @Override
        public void onPresenceUpdated(boolean state) {
            Log.d(tag, "onPresenceUpdated() called with: state = [" + state + "]");
        }

        @Override
        public void onPresenceUpdateError(boolean state) {
            Log.d(tag, "onPresenceUpdateError() called with: state = [" + state + "]");
            // Sets the switch to the state that comes with the error.
            swPresence.setChecked(state);
        }

        @Override
        public void onJobTitleUpdated(String jobTitle) {

        }

        @Override
        public void onJobTitleUpdateError(String jobTitle) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before ButterKnife.bind, and both before setUpAccount, which
        // reads the bound switches and the preferences manager created next.
        setContentView(R.layout.settings_activity_layout);
        ButterKnife.bind(this);
        sharedPreferencesAppManager = new SharedPreferencesAppManager(this);

        setUpAccount();
        setUpIncomingCallsEnabled();
        shareLogs.setOnClickListener(this::onShareLogsClick);
        // The log-capture flag lives in its own preferences file; the switch is set before its
        // listener is attached, so restoring it does not start or stop capture.
        SharedPreferences logPreferences = getSharedPreferences(App.KEY_PREFERENCES_LOGS_OBTAINING, MODE_PRIVATE);
        switchLogsObtaining.setChecked(logPreferences.getBoolean(App.VALUE_PREFERENCES_LOGS_OBTAINING, false));
        switchLogsObtaining.setOnCheckedChangeListener((button, isChecked) -> onLogsObtainingChanged(logPreferences, isChecked));

        // Subscribed after the cached state is shown, so a later onSettingsReceived overrides it.
        getGrid().getSettingsManager().subscribe(mSettingsUpdateListener);
        tvBuild.setText(String.format(getString(R.string.version_about), "1.2.8", 238));
        // Order must match defaultActionKeys; setupDefaultAction, already run above, reads its
        // strings directly and does not need this array.
        defaultActionValues = new CharSequence[]{
                getString(R.string.roster_default_option_chat),
                getString(R.string.roster_default_option_call),
                getString(R.string.roster_default_option_info),
                getString(R.string.roster_default_option_none)
        };
    }

    private void onShareLogsClick(View view) {
        new LogsSharing(this, "io.summa.coligo.softphone.provider").share();
    }

    /**
     * Stores the choice where App reads it at start-up, and starts or stops the capture now.
     */
    private void onLogsObtainingChanged(SharedPreferences logPreferences, boolean obtain) {
        // apply writes in the background, so capture starts or stops at once without waiting for
        // the write.
        logPreferences.edit().putBoolean(App.VALUE_PREFERENCES_LOGS_OBTAINING, obtain).apply();
        if (obtain) {
            // initialize gets the application context and must run before start.
            ContinuousLogsProvider.INSTANCE.initialize(getApplicationContext());
            ContinuousLogsProvider.INSTANCE.start();
        } else {
            ContinuousLogsProvider.INSTANCE.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching the listener here means it stays set across every resume, and a null switch is
        // skipped.
        if (swAutoDownload != null) {
            swAutoDownload.setOnCheckedChangeListener(switchAutoDownloadChangeListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // With no Sopho manager no listener is held, and the switch keeps the value set in
        // setUpAccount.
        ISophoConnectionManager manager = getGrid().getSophoManager();
        if (manager != null) {
            manager.subscribe(mSophoListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        ISophoConnectionManager manager = getGrid().getSophoManager();
        if (manager != null) {
            manager.unsubscribe(mSophoListener);
        }
    }

    /**
     * Checked means shown. The switch is flipped first, and the hidden state sent is the negation
     * of its new value.
     */
    @OnClick(R.id.enablePresenceHolder)
    public void onPresenceClicked() {
        // For example, a checked switch becomes unchecked, so setPresenceState(true) is sent.
        swPresence.setChecked(!swPresence.isChecked());
        GridProvider.INSTANCE.obtain(getApplicationContext()).getSettingsManager().setPresenceState(!swPresence.isChecked());
    }

    @OnClick(R.id.enableSophoHolder)
    public void onSophoClicked() {
        // The switch is not changed here; within this class only setUpAccount and the Sopho
        // listener set it, so it follows what the manager reports. Without a softphone the click
        // only shows the upgrade dialog.
        if (getGrid().getCallManager().isWithSoftphone()) {
            try {
                getGrid().getCallManager().enableCalls(!swSopho.isChecked());
            } catch (GeneralSecurityException ex) {
                Log.e(tag, ex.getMessage(), ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            displayUpgradeSophoDialog();
        }
    }

    @OnClick(R.id.autoDownloadHolder)
    public void onAutoDownloadClicked() {
        // Once onResume has attached switchAutoDownloadChangeListener, this flip fires it, and it
        // stores the new value.
        swAutoDownload.setChecked(!swAutoDownload.isChecked());
    }

    @OnClick(R.id.rlIncomingCallHolder)
    public void onIncomingCallsClicked() {
        try {
            // Both reads of isChecked happen before the flip, so they see the same value; if the
            // manager throws, the flip is skipped and the switch keeps its old state.
            getGrid().getCallManager().enableIncomingCalls(!swIncomingCall.isChecked());
            swIncomingCall.setChecked(!swIncomingCall.isChecked());
        } catch (GeneralSecurityException ex) {
            Log.e(tag, ex.getMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @OnClick(R.id.defaultActionHolder)
    public void onDefaultActionClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.roster_default_option_title));

        try {
            // With nothing stored the key is chat, so index 0 is preselected.
            int value = defaultActionKeys.indexOf(sharedPreferencesAppManager.getStringSharedPreference(
                    SharedPreferencesAppManager.PREF_ROSTER_ACTION,
                    ROSTER_DEFAULT_ACTION_CHAT));
            builder.setSingleChoiceItems(defaultActionValues, value, (dialog, which) -> {
                HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                try {
                    // which is the item index, mapped back to its key. defaultActionDialog is
                    // assigned below before the dialog is shown, so it is set before any click
                    // arrives. Dismissing and then refreshing the label keeps the row in step with
                    // the stored key.
                    sharedPreferencesAppManager.setSharedPreference(SharedPreferencesAppManager.PREF_ROSTER_ACTION, defaultActionKeys.get(which));
                    defaultActionDialog.dismiss();
                    setupDefaultAction();
                } catch (GeneralSecurityException e) {
                    // On failure the dialog stays open and the label keeps its old text.
                    Log.e(tag, e.getMessage(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });

            defaultActionDialog = builder.create();
            defaultActionDialog.show();
        } catch (GeneralSecurityException ex) {
            Log.e(tag, ex.getMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @OnClick(R.id.settingsBackArrow)
    public void onBackClicked() {
        finish();
    }

    @OnClick(R.id.tvBuild)
    public void onVersionClicked() {
        // Production release builds ignore the tap.
        if (BuildConfigAppExtensions.isProductionAndRelease()) {
            return;
        }
        String message = BuildConfigAppExtensions.isRelease()
                ? "Your environment is %s, with firebase crashlytics."
                : "Your environment is %s, without firebase crashlytics.";

        Toast.makeText(this,
                String.format(message, BuildConfigAppExtensions.getFlavor()),
                Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.myLogOutHolder)
    public void onLogoutClick() {
        // Notifications are cleared before the disconnect, even if it later fails; with no
        // connection manager nothing else happens.
        App.obtainNotificationHelper(getApplicationContext()).cancelAll();
        if (getGrid().getConnectionManager() != null) {
            getGrid().getConnectionManager().disconnect(new Callback() {
                @Override
                public void onSuccess() {
                    Heap.resetIdentity();
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing task, so the login screen is
                    // the only activity left.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SettingsActivity.this.finish();
                    // Finishes this screen and stops the initialization service before the login
                    // screen starts.
                    InitializationService.terminate(SettingsActivity.this);
                    SettingsActivity.this.startActivity(intent);
                }

                @Override
                public void onError() {
                    Log.d(tag, "onError: unsuccessful logout.");
                    // onError may run off the UI thread, so the toast is posted to it.
                    runOnUiThread(() -> CommonHelper.getInstance().showToast(SettingsActivity.this,
                            R.string.no_internet_connection));
                }
            });
        }
    }

    /**
     * Initial state from cached data. PRESENCE_HIDDEN unchecks presence, PRESENCE_SHOWN or an empty
     * value checks it, and any other value leaves it as laid out. Auto-download falls back to false
     * if the preference can't be read.
     */
    void setUpAccount() {
        // With no connection manager or no cached settings, the presence switch keeps its state
        // from the layout.
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        if (connectionManager != null) {
            SettingsState userSettings = connectionManager.getUserSettings();
            if (userSettings != null) {
                String hide = userSettings.getValue(SettingsState.PRESENCE_HIDE);
                if (!TextUtils.isEmpty(hide)) {
                    if (hide.equals(SettingsState.PRESENCE_HIDDEN)) {
                        swPresence.setChecked(false);
                    } else if (hide.equals(SettingsState.PRESENCE_SHOWN)) {
                        swPresence.setChecked(true);
                    }
                } else {
                    swPresence.setChecked(true);
                }
            }
        }

        boolean autoDownload = false;
        try {
            autoDownload = sharedPreferencesAppManager.getBooleanSharedPreference(SharedPreferencesAppManager.PREF_AUTO_DOWNLOAD, false);
        } catch (GeneralSecurityException ex) {
            Log.e(tag, ex.getMessage(), ex);
        }
        swAutoDownload.setChecked(autoDownload);
        // Checked only when calls are enabled and a softphone is available; either false leaves it
        // unchecked.
        swSopho.setChecked(getGrid().getCallManager().callsEnabled() && getGrid().getCallManager().isWithSoftphone());
        setupDefaultAction();
    }

    private void setupDefaultAction() {
        // NONE is kept only if the read throws; a read with nothing stored yields CHAT, so the
        // label shows the chat option.
        String defaultDefaultAction = ROSTER_DEFAULT_ACTION_NONE;
        try {
            defaultDefaultAction = sharedPreferencesAppManager.getStringSharedPreference(SharedPreferencesAppManager.PREF_ROSTER_ACTION, ROSTER_DEFAULT_ACTION_CHAT);
        } catch (GeneralSecurityException ex) {
            Log.e(tag, ex.getMessage(), ex);
        }

        switch (defaultDefaultAction) {
            case ROSTER_DEFAULT_ACTION_CHAT:
                tvDefaultAction.setText(getString(R.string.roster_default_option_chat));
                break;
            case ROSTER_DEFAULT_ACTION_CALL:
                tvDefaultAction.setText(getString(R.string.roster_default_option_call));
                break;
            case ROSTER_DEFAULT_ACTION_CONTACT:
                tvDefaultAction.setText(getString(R.string.roster_default_option_info));
                break;
            case ROSTER_DEFAULT_ACTION_NONE:
                tvDefaultAction.setText(getString(R.string.roster_default_option_none));
                break;
            // An unknown stored key leaves the label text unchanged.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the subscribe in onCreate.
        getGrid().getSettingsManager().unsubscribe(mSettingsUpdateListener);
        sharedPreferencesAppManager = null;
    }

    /**
     * Only the literal "no" counts as shown: a null state, a missing key or any other value
     * returns false, so onSettingsReceived unchecks the switch.
     */
    private boolean isPresenceShown(SettingsState settingState) {
        if (settingState == null) {
            return false;
        }
        String presenceHide = settingState.getValue(SettingsState.PRESENCE_HIDE);
        return presenceHide != null && presenceHide.equals("no");
    }

    private void setUpIncomingCallsEnabled() {
        Map<String, AlerterDevice> devicesList = getGrid().getCallManager().getDevicesList();

        // The incoming calls option is shown only when a mobile alerter device is registered
        for (Map.Entry<String, AlerterDevice> entry : devicesList.entrySet()) {
            // The loop stops at the first mobile device, so the switch is set once; with none, the
            // holder keeps the visibility it has in the layout.
            if (entry.getValue().getType().equals("mobile")) {
                rlIncomingCallHolder.setVisibility(View.VISIBLE);
                swIncomingCall.setChecked(getGrid().getCallManager().incomingCallsEnabled());

                break;
            }
        }
    }

    private void displayUpgradeSophoDialog() {
        // A visible earlier dialog is dismissed first, so repeated clicks do not stack dialogs,
        // and the field always holds the latest one.
        if (sophoDialogFragment != null && sophoDialogFragment.isVisible()) {
            sophoDialogFragment.dismiss();
        }
        sophoDialogFragment = SophoDialogFragment.newInstance(getString(R.string.call_disabled_options_title),
                getString(R.string.call_disabled_sopho_options_text));

        sophoDialogFragment.show(getSupportFragmentManager(),
                SophoDialogFragment.class.getSimpleName());
    }
}
