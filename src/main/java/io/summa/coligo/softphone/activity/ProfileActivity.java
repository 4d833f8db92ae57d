/*
 * Shows one user's profile in a single container, swapping between a read-only ProfileFragment and
 * an editable ProfileEditFragment, and relays save and reload traffic between those fragments and
 * the grid's managers. onCreate reads the profile type from the intent extras and subscribes the
 * settings, profile and connection listeners plus a roster client; onDestroy removes the same
 * four. Saving runs as a chain. A changed job title goes through the settings manager first, its
 * success callback then sends a changed phone or email through the profile manager, and the
 * profile-set callback finally shows a toast and returns to the view fragment. The inEditMode flag
 * is set before every fragment swap and drives both back handling and the slide direction.
 */
package io.summa.coligo.softphone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.summa.MediaToolkit;
import io.summa.MediaToolkitActivity;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.profile.ProfileUpdateListener;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterDataClient;
import io.summa.coligo.grid.roster.clients.RosterGroupedClient;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.IUserProfileEdit;
import io.summa.coligo.softphone.fragment.ProfileEditFragment;
import io.summa.coligo.softphone.fragment.ProfileFragment;
import io.summa.coligo.softphone.util.AppConnectionInfo;
import io.summa.coligo.softphone.utils.KeyboardUtils;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.io.File;
import java.io.IOException;

public class ProfileActivity extends ColigoActivity implements IUserProfileEdit, MediaToolkitActivity {
    public final static String TAG = "ProfileActivity";
    /**
     * Keys into the intent extras bundle, which is also handed to both fragments as arguments;
     * TYPE is read here as an int, and EXTENSION through USERNAME are filled in by
     * prepareProfileData for types 2 and 3.
     */
    public final static String EXTENSION = "extension";
    public final static String JOB_TITLE = "job_title";
    public final static String AVATAR = "avatar";
    public final static String COMPANY = "company";
    public final static String USERNAME = "username";
    public final static String UID = "uid";

    public final static String TYPE = "type";
    public final static String PHONE = "phone";
    public final static String APPENDICES_EMAIL_ADDRESSES = "APPENDICES_EMAIL_ADDRESSES";
    public final static String FAVORITE = "favorite";

    @BindView(R.id.edit_user_toolbar)
    Toolbar toolbar;

    private Unbinder mUnbinder;
    /**
     * True only while the editor is shown or about to be; showEditFragment sets it and
     * showProfileFragment clears it before the swap, so setFragment and onBackPressed already see
     * the new mode.
     */
    private boolean inEditMode;
    @BindView(R.id.constraintLayout)
    ConstraintLayout mainLayout;
    @BindView(R.id.user_activity_main_content)
    FrameLayout mPrimaryFragmentHolder;
    /**
     * Uid of the profile last requested through getProfile(String); reconnect callbacks reuse it,
     * and while it is empty they call getProfile() without a uid instead.
     */
    private String mUID;
    /**
     * Stays 0 when the activity starts without extras, and a 0 means the server profile is never
     * fetched and prepareProfileData never runs.
     */
    private int profileType;
    /**
     * The intent extras, shared by reference as the arguments of every fragment created here, so
     * values written by prepareProfileData reach the next fragment.
     */
    private Bundle bundle;
    private RosterDataClient rosterGroupedClient;
    private  MediaToolkit toolkit;

    /**
     * Callbacks that touch fragments or toasts are posted with runOnUiThread, so that work lands
     * on the main thread whichever thread delivers them.
     */
    SettingsListener mSettingsListener = new SettingsListener() {
        @Override
        public void onSettingsReceived(SettingsState settingsState) {
            // Any received settings trigger a profile reload without a uid, whatever mUID holds.
            getGrid().getProfileManager().getProfile();
        }

        @Override
        public void onJobTitleUpdated(String jobTitle) {
            runOnUiThread(() -> {
                Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
                if(newFragment instanceof ProfileEditFragment){
                    ProfileEditFragment rosterEdit = (ProfileEditFragment)newFragment;
                    Profile profile = rosterEdit.getCurrentProfile();
                    // Second step of the save chain: once the job title is accepted, a phone or
                    // email change is sent next and onProfileSet ends the flow; otherwise the save
                    // is already complete here.
                    if (rosterEdit.isPhoneOrEmailChanged()){
                        getGrid().getProfileManager().setProfile(profile);
                    }
                    else {
                        showSuccessChangeMessageAndSwitchToProfileFragment();
                    }
                }
            });
        }

        @Override
        public void onJobTitleUpdateError(String errorMessage) {
            // A rejected job title ends the save at this point, so a pending phone or email change
            // is never sent.
            runOnUiThread(() ->
                    showFailedChangeErrorMessageAndSwitchToProfileFragment(errorMessage)
            );
        }

        @Override
        public void onPresenceUpdated(boolean hidden) {
        }

        @Override
        public void onPresenceUpdateError(boolean shown) {

        }
    };

    private final ProfileUpdateListener profileListener = new ProfileUpdateListener() {
        @Override
        public void onProfileReceived(Profile profile) {
            // The fresh profile goes to whichever of the two fragment types is shown; any other
            // content of the holder ignores it.
            runOnUiThread(() -> {
                Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
                if (newFragment instanceof ProfileEditFragment)
                    ((ProfileEditFragment) newFragment).updateProfile(profile);
                if (newFragment instanceof ProfileFragment)
                    ((ProfileFragment) newFragment).updateProfile(profile);
            });
        }

        @Override
        public void onProfileReceiveError(GridError error) {
            // On a failed fetch each fragment type falls back to its own setUpUserProfile instead
            // of updateProfile.
            runOnUiThread(() -> {
                Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
                if (newFragment instanceof ProfileEditFragment)
                    ((ProfileEditFragment) newFragment).setUpUserProfile();
                if (newFragment instanceof ProfileFragment)
                    ((ProfileFragment) newFragment).setUpUserProfile();
            });

        }

        @Override
        public void onProfileSet() {
            runOnUiThread(() -> showSuccessChangeMessageAndSwitchToProfileFragment());

        }

        @Override
        public void onProfileSetError(GridError error) {
            // The error's message is appended to the failure toast before returning to view mode.
            runOnUiThread(() -> showFailedChangeErrorMessageAndSwitchToProfileFragment(error.getErrorMessage()));

        }

        @Override
        public void onProfileConnected() {
            runOnUiThread(() -> {
                // Profile type 0 does not load a profile from the server
                if (profileType != 0){
                    if (TextUtils.isEmpty(mUID)){
                        getProfile();
                    }else {
                        getProfile(mUID);
                    }
                }
            });
        }

        @Override
        public void onProfileDisconnected() {
        }
    };

    AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onConnected() {
            // Same reload rule as onProfileConnected, after which the shown fragment is marked
            // online.
            runOnUiThread(() -> {
                if (profileType != 0){
                    if (TextUtils.isEmpty(mUID)){
                        getProfile();
                    }else {
                        getProfile(mUID);
                    }
                }
                ProfileActivity.this.setConnectionState(true);
            });
        }
        @Override
        public void onConnecting() {
            // Connecting, disconnected and error states all mark the shown fragment offline.
            runOnUiThread(()->setConnectionState(false));
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(()-> setConnectionState(false));
        }

        @Override
        public void onError(GridError error) {
            runOnUiThread(()-> setConnectionState(false));
        }
    };

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity_layout);
        mUnbinder = ButterKnife.bind(this);
        bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt yields 0 when TYPE is absent from the extras.
            profileType = bundle.getInt(TYPE);
        }
        // Each of these four registrations is undone in onDestroy.
        rosterGroupedClient = new RosterGroupedClient();
        getGrid().getRosterManager().registerClient(rosterGroupedClient);
        getGrid().getSettingsManager().subscribe(mSettingsListener);
        getGrid().getProfileManager().subscribe(profileListener);
        getGrid().getConnectionManager().subscribe(mAuthListener);
        // Starts in view mode without animation; with no extras the fragment gets null arguments
        // and onResume then finishes the activity.
        showProfileFragment(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through onBackPressed, so it gets the same unsaved-changes
        // handling as the system back.
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An activity opened without extras has nothing to show, so it closes on its first resume.
        if (bundle == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbind nulls the bound views, and setConnectionState checks the holder for null, so
        // runnables still queued after destroy skip fragment work.
        if (mUnbinder != null)
            mUnbinder.unbind();
        getGrid().getSettingsManager().unsubscribe(mSettingsListener);
        getGrid().getProfileManager().unsubscribe(profileListener);
        getGrid().getConnectionManager().unsubscribe(mAuthListener);
        getGrid().getRosterManager().unregisterClient(rosterGroupedClient);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are handed to the media toolkit first; that field is assigned only
        // through setToolkit.
        toolkit.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offered when leaving edit mode with unsaved changes: yes discards them by returning to view
     * mode, no keeps editing. With setCancelable(false) the dialog cannot be dismissed by back or
     * an outside tap.
     */
    private void showUnsavedChangesDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setTitle(R.string.user_profile_edit_confirm_not_saving_changes_title);
        builder.setMessage(R.string.user_profile_edit_confirm_not_saving_changes_text);
        builder.setPositiveButton(R.string.user_profile_edit_confirm_not_saving_changes_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfileFragment(true);
                    }
                });
        builder.setNegativeButton(R.string.user_profile_edit_confirm_not_saving_changes_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // In edit mode back never leaves the activity: the keyboard is closed and the user returns
        // to view mode, through the confirm dialog when fields differ. If edit mode is set but the
        // shown fragment is not the editor, back does nothing.
        if (inEditMode){
            KeyboardUtils.closeSoftInput(mPrimaryFragmentHolder, getApplicationContext());
            Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
            if(newFragment instanceof ProfileEditFragment){
                ProfileEditFragment rosterEdit = (ProfileEditFragment)newFragment;
                boolean isSomethingChanged = rosterEdit.isSomethingChanged();
                if (isSomethingChanged){
                    showUnsavedChangesDialog();
                }
                else {
                    showProfileFragment(true);
                }
            }
        }
        else {
            super.onBackPressed();
        }
    }

    public static boolean isValidPhone(String phone) {
        // Patterns.PHONE accepts digits mixed with +, spaces, dots, dashes and parentheses. For
        // example "555-0100" matches but "12" does not, since the final group needs at least three
        // characters. Unlike isValidEmail there is no empty check before matching.
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void setToolkit(MediaToolkit toolkit) {
        this.toolkit = toolkit;
    }

    @Override
    public File createFile(String fileName, String fileExtension) {
        return null;
    }

    @Override
    public File createImageFile() throws IOException {
        // The millis prefix plus the random part File.createTempFile inserts gives each capture a
        // new name ending in .png in the app's external pictures directory. If getExternalFilesDir
        // returns null, createTempFile falls back to the default temp directory.
        String imageFileName = System.currentTimeMillis() + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".png", storageDir);
    }

    @Override
    public File createVideoFile() throws IOException {
        return null;
    }

    @Override
    public void updateAvatar() {
        // Only the editor shows an avatar to refresh; in view mode the call is ignored.
        Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
        if(newFragment instanceof ProfileEditFragment){
            ((ProfileEditFragment) newFragment).updateAvatarImage();
        }
    }

    @Override
    public void getProfile() {
        // The fetch is skipped when offline, but the shown fragment is told the connectivity state
        // either way.
        boolean isOnline = new AppConnectionInfo().isOnline(this);
        if (isOnline) {
            getGrid().getProfileManager().getProfile();
        }
        setConnectionState(isOnline);
    }

    @Override
    public void getProfile(String uid) {
        // Stored before the online check, so a later reconnect retries this same uid even if this
        // call skipped the fetch.
        mUID = uid;
        boolean isOnline = new AppConnectionInfo().isOnline(this);
        if (isOnline) {
            getGrid().getProfileManager().getProfile(uid);
        }
        setConnectionState(isOnline);
    }

    @Override
    public void setEditFragment() {
        showEditFragment(true);
    }

    @Override
    public void setProfileFragment() {
        showProfileFragment(true);
    }

    @Override
    public void saveDataAndSetProfileFragment() {
        Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
        if (newFragment instanceof ProfileEditFragment) {
            ProfileEditFragment editFragment = (ProfileEditFragment) newFragment;
            Profile profile = editFragment.getCurrentProfile();
            if (profile != null) {
                if (editFragment.isJobTitleChanged()) {
                    getGrid().getSettingsManager().setJobTitle(profile.getJobTitle());
                } else if (editFragment.isPhoneOrEmailChanged()) {
                    getGrid().getProfileManager().setProfile(profile);
                }
            }
        }
    }

    private void showProfileFragment(boolean animate) {
        inEditMode = false;
        Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
        // Skipping the swap when the view fragment is already shown avoids recreating it, while
        // inEditMode is still cleared above.
        if (!(newFragment instanceof ProfileFragment)) {
            // Types 2 and 3 show the logged-in user's own profile, filled from the user settings
            if (profileType == 2 || profileType == 3) {
                prepareProfileData();
            }
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.setArguments(bundle);
            setFragment(profileFragment, mPrimaryFragmentHolder, animate);
        }
    }

    private void showEditFragment(boolean animate) {
        inEditMode = true;
        Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
        // Same guard as showProfileFragment: an editor already shown is kept with its typed
        // values.
        if (!(newFragment instanceof ProfileEditFragment)) {
            if (profileType == 2 || profileType == 3) {
                prepareProfileData();
            }
            ProfileEditFragment profileEditFragment = new ProfileEditFragment();
            profileEditFragment.setArguments(bundle);
            setFragment(profileEditFragment, mPrimaryFragmentHolder, animate);
        }
    }

    private void setFragment(Fragment fragment, View holder, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Entering edit mode slides the new fragment in from the right, and returning to view
        // slides it in from the left; this relies on inEditMode being set before the call.
        if (animate) {
            if (inEditMode)
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            else
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(holder.getId(), fragment);
        // commitAllowingStateLoss lets a swap triggered by a late server callback run even after
        // the state was saved, where commit would throw; the swap may then be lost if the activity
        // is restored.
        transaction.commitAllowingStateLoss();
    }

    private void prepareProfileData() {
        // Copies the logged-in user's extension, job title, avatar and display name from the
        // cached user settings, plus the company name, into the shared bundle. With no connection
        // manager or no settings, the bundle keeps its earlier values.
        IConnectionManager iConnectionManager = getGrid().getConnectionManager();
        if (iConnectionManager != null) {
            SettingsState settingsState = iConnectionManager.getUserSettings();
            if (settingsState != null) {
                String extension = settingsState.getValue(SettingsState.EXTENSION);
                String jobTitle = settingsState.getValue(RosterUser.JOB_TITLE);
                String avatar = settingsState.getValue(RosterUser.AVATAR);
                String userName = settingsState.getValue(RosterUser.DISPLAY_NAME);
                bundle.putString(EXTENSION, extension);
                bundle.putString(JOB_TITLE, jobTitle);
                bundle.putString(AVATAR, avatar);
                bundle.putString(COMPANY, RosterUtils.getCompanyNameForLoggedUser(this));
                bundle.putString(USERNAME, userName);
            }
        }
    }

    private void setConnectionState(boolean isOnline){
        // The holder is null once onDestroy has unbound the views, so callbacks arriving after
        // that skip the fragment update.
        if (mPrimaryFragmentHolder !=null){
            Fragment newFragment = getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId());
            if (newFragment instanceof ProfileEditFragment){
                ((ProfileEditFragment) newFragment).setConnectionState(isOnline);
            }
            if (newFragment instanceof ProfileFragment){
                ((ProfileFragment) newFragment).setConnectionState(isOnline);
            }
        }
    }

    private void showSuccessChangeMessageAndSwitchToProfileFragment(){
        Toast.makeText(ProfileActivity.this, R.string.user_profile_edit_changes_saved, Toast.LENGTH_LONG).show();
        showProfileFragment(true);
    }

    private void showFailedChangeErrorMessageAndSwitchToProfileFragment(String errorMessage){
        // The toast text is the localized failure string, then " - ", then the server message.
        String errorString = getString(R.string.user_profile_edit_changes_saved_error) + " - " + errorMessage;
        Toast.makeText(ProfileActivity.this, errorString, Toast.LENGTH_LONG).show();
        showProfileFragment(true);
    }
}
