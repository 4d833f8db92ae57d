package io.summa.coligo.grid.avatar;

import java.io.File;

/**
 * Upload and delete return nothing. AvatarUpdateListener has matching callbacks for their
 * outcomes.
 */
public interface IAvatarManager {
    /**
     *
     * @param param The file object of the file we want to upload the avatar with.
     */
    void uploadAvatar(File param);

    /**
     * Delete the avatar.
     */
    void deleteAvatar();

    /**
     *
     * @return The link where we can download the current avatar from.
     */
    String getPersonalAvatarLink();

    /**
     *
     * @param listener The {@link AvatarUpdateListener} to register.
     */
    void subscribe(AvatarUpdateListener listener);

    /**
     *
     * @param listener The {@link AvatarUpdateListener} to unregister.
     */
    void unsubscribe(AvatarUpdateListener listener);
}
