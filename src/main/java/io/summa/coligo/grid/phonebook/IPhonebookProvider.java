/*
 * Declares access to the stored default phonebook, read directly or through a callback, with
 * callback-based insert, update and delete.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.PhonebookDefault;

public interface IPhonebookProvider {

    PhonebookDefault getPhonebook();

    void getPhonebook(final PhonebookProviderCallback callback);

    void insertPhonebook(final PhonebookDefault phonebook, final PhonebookProviderCallback callback);

    void updatePhonebook(final PhonebookDefault phonebook, final PhonebookProviderCallback callback);

    void deletePhonebook(final PhonebookProviderCallback callback);
}
