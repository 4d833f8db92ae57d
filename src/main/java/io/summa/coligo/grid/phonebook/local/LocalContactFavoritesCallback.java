package io.summa.coligo.grid.phonebook.local;

/**
 * Result of an attempt to change favorite status of a local contact
 * will be returned via this callback.
 * @see LocalContactsProvider
 */
public interface LocalContactFavoritesCallback {

    /**
     * Runs on a background executor thread. isFavorite is the state read back after the change.
     */
    void onFavorites(long contactId, boolean isFavorite);
}
