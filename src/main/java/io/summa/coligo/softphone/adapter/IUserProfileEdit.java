/*
 * Callbacks for switching between profile and edit screens, loading a profile with or without a
 * user id, and updating the avatar.
 */
package io.summa.coligo.softphone.adapter;

public interface IUserProfileEdit {

    void saveDataAndSetProfileFragment();

    void setProfileFragment();

    void setEditFragment();

    void getProfile(String defaultUserId);

    void getProfile();

    void updateAvatar();
}
