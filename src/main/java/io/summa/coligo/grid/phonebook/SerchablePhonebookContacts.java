/*
 * Searchable type over PhonebookContact items, adding no members of its own.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.search.Searchable;

public interface SerchablePhonebookContacts extends Searchable<PhonebookContact> {
}
