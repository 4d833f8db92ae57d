/*
 * Callback that reports either a default phonebook or a bare failure.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.PhonebookDefault;

public interface PhonebookProviderCallback {
    void onSuccess(PhonebookDefault phonebook);
    void onError();
}
