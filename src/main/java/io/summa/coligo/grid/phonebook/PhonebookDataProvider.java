/*
 * Extends the phonebook DataProvider with separate insert and delete calls for contacts and for
 * groups, each returning a boolean.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.data.DataProvider;
import io.summa.coligo.grid.phonebook.clients.Phonebook;

public interface PhonebookDataProvider extends DataProvider<Phonebook> {
	boolean insertContacts(final Phonebook object);

	boolean insertGroups(final Phonebook object);

	boolean deleteContacts(final Phonebook object);

	boolean deleteGroups(final Phonebook object);
}
