/*
 * Declares how one contact diff operation is applied to a phonebook, yielding a DiffResult of
 * contacts.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffPhonebookContactMapper {
    DiffResult<PhonebookContact> performPhonebookContactOperation(final DiffPhonebookContactOperation operation, final Phonebook phonebook);
}
