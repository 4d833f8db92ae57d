/*
 * Data client that keeps its own contacts-only copy of a phonebook, rebuilt from the given
 * phonebook's contacts on every insert. Reads return the held copy, or null before the first
 * insert. Delete removes the given phonebook's contacts or drops the copy. The contact-only and
 * group-only insert and delete hooks return false, while update and noDiff report success without
 * changing anything.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;

public class PhonebookContactsFilteredClient extends PhonebookDataClient {
    /**
     * Null until the first insert; each later insert replaces it rather than merging into it.
     */
    private Phonebook phonebook;

    @Override
    public Phonebook get() {
        return this.phonebook;
    }

    /**
     * Reports an error instead of a null phonebook when nothing has been inserted yet.
     */
    @Override
    public void obtain(DataProviderObtainingCallback<Phonebook> callback) {
        Phonebook current = this.phonebook;
        if (current != null) {
            callback.onSuccess(current);
        } else {
            callback.onError("No phonebook initialized.");
        }
    }

    @Override
    public Phonebook obtain() {
        return this.phonebook;
    }

    @Override
    protected void insertImpl(Phonebook phonebook, DataProviderCallback callback) {
        // copy contacts
        this.phonebook = new PhonebookContactsFiltered();
        // Attached before the contacts are added, so each copied contact notifies the client's
        // entity callbacks rather than the new phonebook's own empty set.
        this.phonebook.attachEntityCallbacks(this);
        // Only contacts are copied; groups are left out because the filtered phonebook throws on
        // any group addition.
        this.phonebook.addContacts(phonebook.getContacts());
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(Phonebook phonebook) {
        // copy contacts
        this.phonebook = new PhonebookContactsFiltered();
        this.phonebook.attachEntityCallbacks(this);
        this.phonebook.addContacts(phonebook.getContacts());
        return true;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    /**
     * With both phonebooks present, the given contacts are removed straight from the held set,
     * which bypasses the entity callbacks. If either is null, the held copy is dropped, so a
     * delete with a null phonebook clears the client.
     */
    @Override
    protected void deleteImpl(Phonebook phonebook, DataProviderCallback callback) {
        if (phonebook != null && this.phonebook != null) {
            if (this.phonebook.getContacts() != null) {
                this.phonebook.getContacts().removeAll(phonebook.getContacts());
            }
            if (this.phonebook.getGroups() != null) {
                this.phonebook.getGroups().removeAll(phonebook.getGroups());
            }
        } else {
            this.phonebook = null;
        }
        callback.onSuccess();
    }

    @Override
    protected boolean insertContactsImpl(Phonebook phonebook) {
        return false;
    }

    @Override
    protected boolean insertGroupsImpl(Phonebook phonebook) {
        return false;
    }

    /**
     * Branches on null the same way as the asynchronous delete.
     */
    @Override
    protected boolean deleteImpl(Phonebook phonebook) {
        if (phonebook != null && this.phonebook != null) {
            if (this.phonebook.getContacts() != null) {
                this.phonebook.getContacts().removeAll(phonebook.getContacts());
            }
            if (this.phonebook.getGroups() != null) {
                this.phonebook.getGroups().removeAll(phonebook.getGroups());
            }
            return true;
        } else {
            this.phonebook = null;
        }
        return true;
    }

    @Override
    protected boolean deleteContactsImpl(Phonebook phonebook) {
        return false;
    }

    @Override
    protected boolean deleteGroupsImpl(Phonebook phonebook) {
        return false;
    }

    @Override
    protected boolean noDiffImpl() {
        return true;
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }
}
