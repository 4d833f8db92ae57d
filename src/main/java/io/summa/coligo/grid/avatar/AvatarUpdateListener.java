/*
 * Listener for avatar upload, download and delete events and errors.
 */
package io.summa.coligo.grid.avatar;

public interface AvatarUpdateListener {
    void onAvatarUploaded();
    void onAvatarDownloaded();
    void onAvatarDeleted();
    void onError();
}
