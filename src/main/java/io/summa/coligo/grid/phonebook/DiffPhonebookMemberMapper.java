/*
 * Declares how one member diff operation is applied to a phonebook; its result holds contacts, not
 * groups.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffPhonebookMemberMapper {
    DiffResult<PhonebookContact> performPhonebookMemberOperation(final DiffPhonebookMemberOperation operation, final Phonebook phonebook);
}
