/*
 * Avatar store operations: four report through a callback, and the no-argument getAvatar returns
 * directly.
 */
package io.summa.coligo.grid.avatar;

public interface IAvatarProvider {
    void insertAvatar(Avatar avatar, AvatarProviderCallback callback);
    void updateAvatar(Avatar avatar, AvatarProviderCallback callback);
    void deleteAvatar(AvatarProviderCallback callback);
    void getAvatar(AvatarProviderCallback callback);
    Avatar getAvatar();
}
