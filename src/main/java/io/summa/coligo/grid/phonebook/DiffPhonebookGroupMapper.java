/*
 * Declares how one group diff operation is applied to a phonebook, yielding a DiffResult of
 * groups.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffPhonebookGroupMapper {
    DiffResult<PhonebookGroup> performPhonebookGroupOperation(final DiffPhonebookGroupOperation operation, final Phonebook phonebook);
}
