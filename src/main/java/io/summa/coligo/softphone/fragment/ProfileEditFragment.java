/*
 * Shows the signed-in user's profile as an editable list and turns the edited list back into a
 * Profile for saving. The host activity must implement IUserProfileEdit (checked in onAttach). In
 * onResume it is asked for the profile while none is stored, and updateProfile stores the profile
 * and rebuilds the shared item list from it and the connection manager's user settings on the UI
 * thread. The save menu item rebuilds a Profile from the adapter's items with getCurrentProfile,
 * compares it with the stored profile and settings, validates it, and tells the host either to
 * save or just to switch fragments. Avatar changes go from a chooser dialog through the permission
 * dispatcher and MediaToolkit to the avatar manager, whose listener dismisses the shared loading
 * dialog.
 */
package io.summa.coligo.softphone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.summa.CameraImageSource;
import io.summa.ContextualImageSource;
import io.summa.GalleryImageSource;
import io.summa.ImageCallback;
import io.summa.MediaToolkit;
import io.summa.MediaToolkitActivity;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.avatar.AvatarUpdateListener;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.model.ProfileGroupData;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.adapter.IUserProfileEdit;
import io.summa.coligo.softphone.adapter.UserEditProfileRecycleViewAdapter;
import io.summa.coligo.softphone.adapter.container.Category;
import io.summa.coligo.softphone.adapter.container.CategoryAddElement;
import io.summa.coligo.softphone.adapter.container.CategoryElement;
import io.summa.coligo.softphone.adapter.container.TopPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProfileEditFragment extends BaseFragment {
	public static final String TAG = "ProfileEditFragment";
	/**
	 * Host activity, assigned in onAttach; asked for the profile in onResume and told to save or
	 * switch when the save item is pressed.
	 */
	private IUserProfileEdit mEditUserProfile;
	@BindView(R.id.rvProfileData)
	RecyclerView rvProfileData;
	@BindView(R.id.pbProgress)
	ProgressBar pbProgressBar;
	@BindView(R.id.llNoInternet)
	LinearLayout llNoInternet;
	private Unbinder mUnbinder;
	private UserEditProfileRecycleViewAdapter mProfileAdapter;
	/**
	 * The same instance is handed to the adapter in setUpAdapter and is later cleared and refilled
	 * in place by setUpUserProfile, never reassigned.
	 */
	private ArrayList<Object> mItemsForProfile = new ArrayList<>();
	/**
	 * Fragment arguments; read only for the "company" string shown in the top panel.
	 */
	private Bundle mBundle = null;
	/**
	 * Taken from the connection manager on each setUpUserProfile call. Supplies display name,
	 * avatar, job title and extension, serves as the baseline in isJobTitleChanged, and decides
	 * whether the chooser offers removal.
	 */
	private SettingsState mUserSettingState;
	/**
	 * Null until setProfile runs, which makes onResume request the profile and both change checks
	 * return false.
	 */
	private Profile mProfile = null;
	/**
	 * A single non-cancelable dialog built in onCreateView and relabelled for both upload and
	 * delete progress.
	 */
	private Dialog mLoadingDialog;

	/**
	 * Subscribed in onCreateView and unsubscribed in onDestroyView; its callbacks close the
	 * loading dialog once the avatar manager reports a result.
	 */
	AvatarUpdateListener mAvatarUpdateListener = new AvatarUpdateListener() {
		@Override
		public void onAvatarUploaded() {
			hideLoadingDialog();
		}

		@Override
		public void onAvatarDeleted() {
			// Only the delete callback switches to the UI thread before dismissing, and it skips
			// the dismissal when the activity is gone or finishing.
			if (getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}

		@Override
		public void onAvatarDownloaded() {

		}

		@Override
		public void onError() {
			Log.e(TAG, "onError: ");
			hideLoadingDialog();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are bound before prepareItemDecoration and setUpAdapter because both use
		// rvProfileData.
		View view = inflater.inflate(R.layout.profile_fragment_layout, container, false);
		mUnbinder = ButterKnife.bind(this, view);
		if (getArguments() != null) {
			mBundle = getArguments();
		}
		prepareItemDecoration();
		createLoadingDialog();
		// Matched by the unsubscribe in onDestroyView, so each created view holds exactly one
		// subscription.
		getGrid().getAvatarManager().subscribe(mAvatarUpdateListener);
		setHasOptionsMenu(true);
		setUpAdapter();
		return view;
	}

	private void setUpAdapter() {
		mProfileAdapter = new UserEditProfileRecycleViewAdapter(mItemsForProfile, getContext());
		rvProfileData.setLayoutManager(new LinearLayoutManager(getContext()));
		rvProfileData.setAdapter(mProfileAdapter);
	}

	private void prepareItemDecoration() {
		if (getContext() != null) {
			DividerItemDecoration itemDecoration = new DividerItemDecoration(
					getContext(),
					DividerItemDecoration.VERTICAL
			);
			Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.divider);
			if (drawable != null) {
				itemDecoration.setDrawable(drawable);
			}
			rvProfileData.addItemDecoration(itemDecoration);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once a profile is stored, later resumes keep the current edits instead of asking the
		// host again.
		if (mProfile == null) {
			mEditUserProfile.getProfile();
		}
	}

	/**
	 * The profile must be stored before the rebuild because addPhones and addEmails read mProfile.
	 */
	public void updateProfile(Profile profile) {
		setProfile(profile);
		setUpUserProfile();
	}

	public void setUpUserProfile() {
		IConnectionManager connectionManager = getGrid().getConnectionManager();
		// When there is no connection manager, the settings from the previous call are kept.
		if (connectionManager != null) {
			mUserSettingState = connectionManager.getUserSettings();
		}
		if (getContext() != null && getActivity() != null) {
			// The list is refilled and the adapter notified together on the UI thread; the
			// progress bar is hidden 200 ms later on a Handler created there. The view may have
			// been destroyed, and unbinding nulls rvProfileData, so that field is checked first.
			getActivity().runOnUiThread(() -> {
				mItemsForProfile.clear();
				prepareTopPanel();
				addCategories();
				if (rvProfileData != null) {
					mProfileAdapter.notifyDataSetChanged();
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (rvProfileData != null) {
							pbProgressBar.setVisibility(View.GONE);
						}
					}
				}, 200);
			});
		}
	}

	/**
	 * Skipped when there are no settings, so the list then begins at the phone header. A null
	 * bundle gives "" as company; a bundle without the key gives null.
	 */
	private void prepareTopPanel() {
		if (mUserSettingState != null) {
			String displayName = mUserSettingState.getValue(RosterUser.DISPLAY_NAME);
			String path = mUserSettingState.getValue(RosterUser.AVATAR);
			String jobTitle = mUserSettingState.getValue(RosterUser.JOB_TITLE);
			String company = mBundle != null ? mBundle.getString("company") : "";
			mItemsForProfile.add(new TopPanel(displayName, jobTitle, company, path, 0, ""));
		}
	}

	/**
	 * Order built: top panel, phone header, extension, phones, add-phone row, email header,
	 * emails, add-email row. With settings, an extension, two phones and one email that is
	 * 1+1+1+2+1+1+1+1 = 9 items.
	 */
	private void addCategories() {
		prepareCategory(Profile.PHONE);
		if (mUserSettingState != null) {
			String uri = mUserSettingState.getValue(RosterUser.EXTENSION);
			if (!TextUtils.isEmpty(uri)) {
				String extension = UriHelper.parseNumberFromUri(uri);
				addExtension(extension);
			}
		}
		addPhones();
		addEmails();
	}

	// 2 = phone category, 3 = email category
	private void prepareCategory(int categoryType) {
		if (categoryType == Profile.PHONE) {
			mItemsForProfile.add(new Category(getString(R.string.user_profile_phone)));

		} else if (categoryType == Profile.EMAIL) {
			mItemsForProfile.add(new Category(getString(R.string.user_profile_email)));
		}
	}

	private void addExtension(String extension) {
		mItemsForProfile.add(new CategoryElement(
				getString(R.string.user_profile_extension),
				extension,
				Profile.EXTENSION
		));
	}

	private void addPhones() {
		if (mProfile != null && mProfile.getPhoneObject() != null && mProfile.getPhoneObject().size() > 0) {
			for (ProfileGroupData phone : mProfile.getPhoneObject()) {
				String label = getPhoneLabel(phone.getLabel());
				mItemsForProfile.add(new CategoryElement(
						label,
						phone.getValue(),
						Profile.PHONE
				));
			}
		}
		// The add row is appended even when there are no phones, so the category can still be
		// extended.
		mItemsForProfile.add(new CategoryAddElement(
				Profile.PHONE,
				getString(R.string.user_profile_edit_add_phone)
		));
	}

	/**
	 * Maps a stored phone key to display text. An empty or unrecognised key shows as the office
	 * string, the same text as "fix_work".
	 */
	private String getPhoneLabel(String value) {
		if (!TextUtils.isEmpty(value)) {
			switch (value) {
				case "mobile_private":
					return getString(R.string.user_profile_mobile_home);
				case "mobile_work":
					return getString(R.string.user_profile_mobile_office);
				case "fix_work":
					return getString(R.string.user_profile_office);
				case "fix_private":
					return getString(R.string.user_profile_home);
				default:
					return getString(R.string.user_profile_office);
			}
		} else {
			return getString(R.string.user_profile_office);
		}
	}

	/**
	 * Inverse of getPhoneLabel, matched on the displayed text. Empty or unmatched text gives
	 * "fix_private". A stored key "xyz" therefore shows as office and reads back as "fix_work".
	 */
	private String getPhoneTypeValues(String label) {
		String typeLabel;
		if (TextUtils.isEmpty(label)) {
			typeLabel = "fix_private";
		} else {
			if (label.equals(getString(R.string.user_profile_mobile_office)))
				typeLabel = "mobile_work";
			else if (label.equals(getString(R.string.user_profile_office)))
				typeLabel = "fix_work";
			else if (label.equals(getString(R.string.user_profile_home))) {
				typeLabel = "fix_private";
			} else if (label.equals(getString(R.string.user_profile_mobile_home))) {
				typeLabel = "mobile_private";
			} else {
				typeLabel = "fix_private";
			}
		}
		return typeLabel;
	}

	/**
	 * Adds its own header first, unlike addPhones, whose header comes from addCategories.
	 */
	private void addEmails() {
		prepareCategory(Profile.EMAIL);
		if (mProfile != null && mProfile.getEmailObject() != null && mProfile.getEmailObject().size() > 0) {
			for (ProfileGroupData email : mProfile.getEmailObject()) {
				String label = getEmailLabel(email.getLabel());
				mItemsForProfile.add(new CategoryElement(label, email.getValue(), Profile.EMAIL));
			}
		}
		mItemsForProfile.add(new CategoryAddElement(
				Profile.EMAIL,
				getString(R.string.user_profile_edit_add_email)
		));
	}

	/**
	 * "private" shows as personal; "work", an empty key or any other key shows as office.
	 */
	private String getEmailLabel(String value) {
		if (!TextUtils.isEmpty(value)) {
			switch (value) {
				case "work":
					return getString(R.string.user_profile_office);
				case "private":
					return getString(R.string.user_profile_personal);
				default:
					return getString(R.string.user_profile_office);
			}
		} else {
			return getString(R.string.user_profile_office);
		}
	}

	/**
	 * Office text maps to "work"; personal text, empty text or anything else maps to "private".
	 */
	private String getEmailTypeValues(String label) {
		String typeLabel;
		if (TextUtils.isEmpty(label)) {
			typeLabel = "private";
		} else {
			if (label.equals(getString(R.string.user_profile_office)))
				typeLabel = "work";
			else if (label.equals(getString(R.string.user_profile_personal)))
				typeLabel = "private";
			else {
				typeLabel = "private";
			}
		}
		return typeLabel;
	}

	/**
	 * Builds a new Profile from the adapter's current items, not from mProfile, so it reflects
	 * edits. Returns null before setUpAdapter has run. Only phone and email elements and the top
	 * panel's job title are read; rows with empty data are dropped.
	 */
	public Profile getCurrentProfile() {
		Profile profile = new Profile();
		if (mProfileAdapter != null) {
			List<Object> itemList = mProfileAdapter.getItemList();
			ArrayList<ProfileGroupData> phonesList = new ArrayList<>();
			ArrayList<ProfileGroupData> emailsList = new ArrayList<>();
			for (Object object : itemList) {
				if (object instanceof CategoryElement) {
					CategoryElement categoryElement = (CategoryElement) object;
					if (categoryElement.getType() == Profile.EMAIL) {
						addEmailElement(categoryElement, emailsList);
					} else if (categoryElement.getType() == Profile.PHONE) {
						addPhoneElement(categoryElement, phonesList);
					}
				} else if (object instanceof TopPanel) {
					TopPanel topPanel = (TopPanel) object;
					addJobTitle(profile, topPanel);
				}
			}
			profile.setEmailObject(emailsList);
			profile.setPhoneObject(phonesList);
		} else {
			profile = null;
		}
		return profile;
	}

	private void addJobTitle(Profile profile, TopPanel object) {
		// Surrounding spaces are trimmed; an empty title leaves the profile's job title unset.
		if (!TextUtils.isEmpty(object.getJobTitle()))
			profile.setJobTitle(object.getJobTitle().trim());
	}

	/**
	 * A blank row, such as a freshly added one left empty, is skipped; the shown title is turned
	 * back into a stored key.
	 */
	private void addPhoneElement(CategoryElement companyElement, List<ProfileGroupData> phonesList) {
		if (TextUtils.isEmpty(companyElement.getData())) {
			return;
		}
		ProfileGroupData profileGroupData = new ProfileGroupData();
		profileGroupData.setLabel(getPhoneTypeValues(companyElement.getTitle()));
		profileGroupData.setValue(companyElement.getData());
		phonesList.add(profileGroupData);
	}

	private void addEmailElement(CategoryElement companyElement, List<ProfileGroupData> emailList) {
		if (TextUtils.isEmpty(companyElement.getData())) {
			return;
		}
		ProfileGroupData profileGroupData = new ProfileGroupData();
		profileGroupData.setLabel(getEmailTypeValues(companyElement.getTitle()));
		profileGroupData.setValue(companyElement.getData());
		emailList.add(profileGroupData);
	}

	public void setProfile(Profile profile) {
		mProfile = profile;
	}

	/**
	 * Uses bound views, so it only works between onCreateView and onDestroyView. When offline it
	 * also hides the progress bar, because the list load may never finish.
	 */
	public void setConnectionState(boolean isConnectionAvailable) {
		if (isConnectionAvailable) {
			llNoInternet.setVisibility(View.GONE);
			rvProfileData.setVisibility(View.VISIBLE);
		} else {
			llNoInternet.setVisibility(View.VISIBLE);
			rvProfileData.setVisibility(View.GONE);
			pbProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinding nulls the bound fields, which is what the rvProfileData checks in
		// setUpUserProfile test for.
		getGrid().getAvatarManager().unsubscribe(mAvatarUpdateListener);
		if (mUnbinder != null) {
			mUnbinder.unbind();
		}
	}

	private void createChooserDialog() {
		if (getContext() != null && getActivity() != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(R.string.user_profile_edit_dialog_update_image);
			String imageUrl = mUserSettingState != null ?
					mUserSettingState.getValue(RosterUser.AVATAR) :
					null;
			// The options array depends only on whether the settings hold a non-empty avatar
			// value.
			int arrayItemsId = TextUtils.isEmpty(imageUrl) ?
					R.array.select_options_profile_image_without_remove :
					R.array.select_options_profile_image_with_remove;
			alertDialogBuilder.setItems(arrayItemsId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 = camera, 1 = gallery, 2 = remove avatar
					switch (which) {
						case 0:
							ProfileEditFragmentPermissionsDispatcher.checkCameraPermissionsWithPermissionCheck(ProfileEditFragment.this);
							break;
						case 1:
							ProfileEditFragmentPermissionsDispatcher.checkGalleryPermissionWithPermissionCheck(ProfileEditFragment.this);
							break;
						case 2:
							// The dialog is shown before the delete request so that
							// onAvatarDeleted has something to dismiss.
							showLoadingDialog(R.string.user_profile_avatar_remove_dialog_loading);
							getGrid().getAvatarManager().deleteAvatar();
							break;
					}
				}
			});
			alertDialogBuilder.setNeutralButton(R.string.common_cancel, null);
			// Only an item or the cancel button can close the chooser.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}
	}

	/**
	 * Receives the cropped image: shows the upload dialog on the UI thread, then starts the
	 * upload; the avatar listener hides the dialog.
	 */
	private final ImageCallback callback = new ImageCallback() {
		@Override
		public void onImage(File image) {
			Log.d(TAG, "ImageCallback.onImage");
			// A null image, or an activity that is gone or finishing, makes the callback do
			// nothing.
			if (getActivity() != null && !getActivity().isFinishing() && image != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoadingDialog(R.string.user_profile__avatar_upload_dialog_loading);
					}
				});
				// The upload is started on the callback's own thread, not inside the runOnUiThread
				// block.
				getGrid().getAvatarManager().uploadAvatar(image);
			}
		}

		@Override
		public void onCancel(MediaToolkit.CANCEL status) {
			Log.d(TAG, "ImageCallback.onCancel - " + status);
		}

		@Override
		public void onError(final MediaToolkit.ERROR error) {
			Log.e(TAG, "ImageCallback.onError: [ " + error.name() + " ]");
			if (getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Timeout and cropping errors get their own messages; every other error
						// gets the generic unavailable message. The loading dialog is then hidden
						// in all cases.
						if (error == MediaToolkit.ERROR.TIMEOUT_ERROR) {
							Toast.makeText(
									getContext(),
									getResources().getString(R.string.media_toolkit_timeout_error),
									Toast.LENGTH_SHORT
							).show();
						} else if (error == MediaToolkit.ERROR.CROPPING_ERROR) {
							Toast.makeText(
									getContext(),
									getResources().getString(R.string.media_toolkit_cropping_error),
									Toast.LENGTH_SHORT
							).show();
						} else {
							Toast.makeText(
									getContext(),
									getResources().getString(R.string.media_toolkit_unavailable_error),
									Toast.LENGTH_SHORT
							).show();
						}
						hideLoadingDialog();
					}
				});
			}
		}
	};

	private void openToolkit(ContextualImageSource source) {
		// The host activity must be a MediaToolkitActivity, or this cast throws. Images are capped
		// at 256 pixels wide and cropped.
		MediaToolkit toolkit = new MediaToolkit((MediaToolkitActivity) getActivity());
		toolkit.source(source).maxWidth(256).crop(true).obtainImage(callback);
	}

	private void createLoadingDialog() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			mLoadingDialog = new Dialog(getActivity());
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setContentView(R.layout.loading_dialog);
		}
	}

	private void showLoadingDialog(int StringRes) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// A dialog that is already showing keeps its current label; nothing happens if
			// onCreateView could not create it.
			if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
				TextView label = mLoadingDialog.findViewById(R.id.tv_loading_dialog_label);
				label.setText(StringRes);
				mLoadingDialog.show();
			}
		}
	}

	private void hideLoadingDialog() {
		// Does nothing when the dialog was never created or is not showing, so every callback path
		// may call it.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	public void updateAvatarImage() {
		// Public entry point for changing the avatar.
		createChooserDialog();
	}

	public void checkCameraPermissions() {
		// Opens the camera source directly and makes no permission check itself.
		openToolkit(new CameraImageSource());
	}

	public void checkGalleryPermission() {
		openToolkit(new GalleryImageSource());
	}

	public void cameraOrStoragePermissionsDenied() {
		Toast.makeText(getActivity(), R.string.user_profile_edit_camera_and_storage_permissions_required, Toast.LENGTH_SHORT).show();
	}

	public void storagePermissionDenied() {
		Toast.makeText(getActivity(), R.string.user_profile_edit_storage_permission_required, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Used when the permissions can no longer be requested; the dialog points the user to the
	 * app's system settings.
	 */
	public void cameraOrStorageNeverAskAgain() {
		createPermissionDialog(R.string.user_profile_edit_permissions_dialog_title,
				R.string.user_profile_edit_permissions_dialog_message_storage_and_camera);
	}

	public void storageNeverAskAgain() {
		createPermissionDialog(R.string.user_profile_edit_permission_dialog_title,
				R.string.user_profile_edit_permissions_dialog_message_storage);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands permission results to the dispatcher so that its camera and gallery checks can go
		// on.
		ProfileEditFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	public boolean isSomethingChanged() {
		// Short-circuits on the job title. Each check rebuilds the current profile with
		// getCurrentProfile.
		return isJobTitleChanged() || isPhoneOrEmailChanged();
	}

	public boolean isJobTitleChanged() {
		Profile currentProfile = getCurrentProfile();
		if (mProfile == null || currentProfile == null) {
			return false;
		}
		// The baseline is the settings job title, not mProfile. Example: settings "Engineer" and a
		// panel showing " Engineer " compare equal after trimming.
		return !Objects.equals(
				mUserSettingState != null ? mUserSettingState.getValue(RosterUser.JOB_TITLE) : null,
				currentProfile.getJobTitle()
		);
	}

	public boolean isPhoneOrEmailChanged() {
		Profile currentProfile = getCurrentProfile();
		if (mProfile == null || currentProfile == null) {
			return false;
		}
		// Sizes are compared first, so the index loops below never run past the current lists. A
		// missing stored list counts as zero.
		int oldPhonesSize = mProfile.getPhoneObject() != null ? mProfile.getPhoneObject().size() : 0;
		int currentPhoneSize = currentProfile.getPhoneObject().size();
		if (oldPhonesSize != currentPhoneSize) {
			return true;
		}
		int oldEmailsSize = mProfile.getEmailObject() != null ? mProfile.getEmailObject().size() : 0;
		int currentEmailSize = currentProfile.getEmailObject().size();
		if (oldEmailsSize != currentEmailSize) {
			return true;
		}
		if (mProfile.getPhoneObject() != null) {
			for (int i = 0; i < mProfile.getPhoneObject().size(); i++) {
				// Items are compared by position on key and value, so reordering counts as a
				// change. A stored key "mobile_work" shown as mobile office reads back as
				// "mobile_work" and counts as unchanged.
				if (!Objects.equals(mProfile.getPhoneObject().get(i).getLabel(), currentProfile.getPhoneObject().get(i).getLabel())
						|| !Objects.equals(mProfile.getPhoneObject().get(i).getValue(), currentProfile.getPhoneObject().get(i).getValue())) {
					return true;
				}
			}
		}
		if (mProfile.getEmailObject() != null) {
			for (int i = 0; i < mProfile.getEmailObject().size(); i++) {
				if (!Objects.equals(mProfile.getEmailObject().get(i).getLabel(), currentProfile.getEmailObject().get(i).getLabel())
						|| !Objects.equals(mProfile.getEmailObject().get(i).getValue(), currentProfile.getEmailObject().get(i).getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	private void createPermissionDialog(int title, int message) {
		if (getContext() != null && getActivity() != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setNegativeButton(R.string.user_profile_edit_permissions_dialog_cancel, null);
			// The positive button opens the system app-details screen for this package, where
			// permissions can be granted.
			alertDialogBuilder.setPositiveButton(R.string.user_profile_edit_permissions_dialog_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_profile_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no changes the host just switches back. With changes, phones are checked before
		// emails, the first failure shows a toast and stops the save, and the host saves only if
		// both pass. The event is consumed in every case, including when there is no host.
		switch (item.getItemId()) {
			case R.id.save_edit:
				if (mEditUserProfile != null) {
					if (isSomethingChanged()) {
						if (!arePhonesValid()) {
							if (getContext() != null) {
								Toast.makeText(
										getContext(),
										getContext().getText(R.string.user_profile_edit_phone_number_error),
										Toast.LENGTH_SHORT
								).show();
							}
							return true;
						}
						if (!areEmailsValid()) {
							if (getContext() != null) {
								Toast.makeText(
										getContext(),
										getContext().getText(R.string.user_profile_edit_email_error),
										Toast.LENGTH_SHORT
								).show();
							}
							return true;
						}
						mEditUserProfile.saveDataAndSetProfileFragment();
					} else {
						mEditUserProfile.setProfileFragment();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean arePhonesValid() {
		// Checks every phone element, including blank ones that getCurrentProfile would drop.
		for (Object object : mProfileAdapter.getItemList()) {
			if (object instanceof CategoryElement) {
				CategoryElement categoryElement = (CategoryElement) object;
				if (categoryElement.getType() == Profile.PHONE) {
					if (!ProfileActivity.isValidPhone(categoryElement.getData())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean areEmailsValid() {
		// Checks every email element, including blank ones that getCurrentProfile would drop.
		for (Object object : mProfileAdapter.getItemList()) {
			if (object instanceof CategoryElement) {
				CategoryElement categoryElement = (CategoryElement) object;
				if (categoryElement.getType() == Profile.EMAIL) {
					if (!ProfileActivity.isValidEmail(categoryElement.getData())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to an activity that does not implement IUserProfileEdit logs the error and
		// throws, so the fragment never runs without a host.
		try {
			mEditUserProfile = (IUserProfileEdit) context;
		} catch (ClassCastException e) {
			Log.e(TAG, "onAttach: ", e);
			throw new ClassCastException(context.toString() + " must implement IUserProfileEdit");
		}
	}

}
