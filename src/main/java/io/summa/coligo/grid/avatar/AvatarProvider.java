/*
 * Keeps the stored avatar and an in-memory copy in step. Each callback method queues its work on
 * mExecutor, so the work runs off the calling thread and reports through onSuccess or onError, and
 * a null callback is allowed and skipped. Insert and update refresh the copy only when storage
 * returns a nonzero result. Delete clears the copy, and the callback form of getAvatar loads it
 * from storage on first use.
 */
package io.summa.coligo.grid.avatar;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.concurrent.Executor;

public enum AvatarProvider implements IAvatarProvider {
    INSTANCE;

    /**
     * Shared cache, written by insert, update, delete and getAvatarLazy, and read by getAvatar().
     */
    private Avatar mAvatar;
    private transient Executor mExecutor = TaskExecutor.getNewInstance(1);

    @Override
    public void insertAvatar(final Avatar avatar,
                             final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // A result of 0 counts as failure, and the cache keeps its old value.
                if (DataManager.FILESYSTEM.insert(avatar) == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    mAvatar = avatar;

                    if (callback != null) {
                        callback.onSuccess(avatar);
                    }
                }
            }
        });
    }

    @Override
    public void updateAvatar(final Avatar avatar,
                             final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (DataManager.FILESYSTEM.update(avatar) == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    mAvatar = avatar;

                    if (callback != null) {
                        callback.onSuccess(avatar);
                    }
                }
            }
        });
    }

    @Override
    public void deleteAvatar(final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //There should only be 1, but every stored avatar is removed.
                for (GridEntityDTO dto : DataManager.FILESYSTEM.select(Avatar.AVATAR_DB_NAME)) {
                    Avatar storedAvatar = new Avatar();
                    storedAvatar.populateWithData(dto);

                    DataManager.FILESYSTEM.delete(storedAvatar);
                }

                mAvatar = null;

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void getAvatar(final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Avatar avatarToSend;
                try {
                    avatarToSend = getAvatarLazy();
                } catch (IllegalStateException e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(avatarToSend);
                }
            }
        });
    }

    @Override
    public Avatar getAvatar() {
        return mAvatar;
    }

    //Make the call thread-safe. We load from DB/Persistent storage if necessary. Otherwise
    // serve from memory.
    private synchronized Avatar getAvatarLazy() {
        // With no records stored, an empty Avatar is cached, so later calls do not read storage
        // again. More than one record throws, and getAvatar turns that into onError.
        if (mAvatar == null) {
            Avatar avatar = new Avatar();

            Collection<GridEntityDTO> avatarSet =
                    DataManager.FILESYSTEM.select(Avatar.AVATAR_DB_NAME);

            if (avatarSet.size() > 1) {
                throw new IllegalStateException(String.
                        format("There should only be one avatar object in the database, found %s", avatarSet.size()));
            }

            // Runs at most once, because of the size check above.
            for (GridEntityDTO dto : avatarSet) {
                avatar.populateWithData(dto);
            }

            mAvatar = avatar;
        }

        return mAvatar;
    }
}
