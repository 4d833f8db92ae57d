/*
 * Builds and serves a single PhonebookGrouped for this data client, filling it from the
 * PhonebookProvider instance's groups and contacts and handing item updates to it for regrouping.
 * Insert paths create the phonebook, attach this client through attachEntityCallbacks, load groups
 * before contacts and only then set it ready. deleteContactsImpl and deleteGroupsImpl remove
 * entries through the phonebook. A null argument to deleteImpl drops the phonebook, after which
 * obtain reports an error.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.phonebook.PhonebookProvider;

import java.util.Collection;

public class PhonebookGroupedClient extends PhonebookDataClient {

    /**
     * Null until an insert or noDiffImpl builds it; obtain and get return this reference.
     */
    private PhonebookGrouped phonebook;

    @Override
    protected void insertImpl(Phonebook phonebook, DataProviderCallback callback) {

        this.phonebook = new PhonebookGrouped();
        this.phonebook.attachEntityCallbacks(this);
        // Groups go in before contacts because addContact only places a contact in groups already
        // present; setReady comes last, so this initial load sends no add notifications.
        this.phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
        this.phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
        this.phonebook.setReady(true);

        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(Phonebook phonebook) {

        this.phonebook = new PhonebookGrouped();
        this.phonebook.attachEntityCallbacks(this);
        this.phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
        this.phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
        this.phonebook.setReady(true);

        return true;
    }

    @Override
    protected boolean insertContactsImpl(Phonebook phonebook) {

        if (this.phonebook == null) {

            this.phonebook = new PhonebookGrouped();
            this.phonebook.attachEntityCallbacks(this);
        }

        // Here ready is set before adding, so each contact placed sends an add notification;
        // contacts naming groups not yet inserted are only logged.
        this.phonebook.setReady(true);
        this.phonebook.addContacts(phonebook.getContacts());

        return true;
    }

    @Override
    protected boolean insertGroupsImpl(Phonebook phonebook) {

        if (this.phonebook == null) {

            this.phonebook = new PhonebookGrouped();
            this.phonebook.attachEntityCallbacks(this);
        }

        // With ready set, addGroups sends onGroupAdd for each new group and then regroups existing
        // contacts into the new groups.
        this.phonebook.setReady(true);
        this.phonebook.addGroups(phonebook.getGroups());

        return true;
    }

    /**
     * Nothing is refreshed; success is reported straight away.
     */
    @Override
    protected void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected boolean noDiffImpl() {

        // Rebuilds from the provider when there is no phonebook or it holds no groups; otherwise
        // the current one is kept.
        if (phonebook == null || phonebook.getGroups().isEmpty()) {

            phonebook = new PhonebookGrouped();
            phonebook.attachEntityCallbacks(this);
            phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
            phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
            phonebook.setReady(true);
        }

        return true;
    }

    @Override
    protected void deleteImpl(Phonebook phonebook, DataProviderCallback callback) {

        // A null argument or a missing phonebook leaves this client without a phonebook, so obtain
        // then calls onError.
        if (phonebook == null || this.phonebook == null) {

            this.phonebook = null;
        } else {

            if (this.phonebook.getContacts() != null) {
                this.phonebook.getContacts().removeAll(phonebook.getContacts());
            }
            if (this.phonebook.getGroups() != null) {
                this.phonebook.getGroups().removeAll(phonebook.getGroups());
            }
        }

        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(Phonebook phonebook) {

        if (phonebook == null || this.phonebook == null) {

            this.phonebook = null;
        } else {

            if (this.phonebook.getContacts() != null) {
                this.phonebook.getContacts().removeAll(phonebook.getContacts());
            }
            if (this.phonebook.getGroups() != null) {
                this.phonebook.getGroups().removeAll(phonebook.getGroups());
            }
        }

        return true;
    }

    @Override
    protected boolean deleteContactsImpl(Phonebook phonebook) {

        if (phonebook != null && this.phonebook != null && this.phonebook.getContacts() != null) {

            for (PhonebookContact contact : phonebook.getContacts()) {
                // removeContact matches by ID field, so a different object with the same ID is
                // still removed, with a remove notification for each group it leaves.
                this.phonebook.removeContact(contact);
            }
            this.phonebook.getContacts().removeAll(phonebook.getContacts());
        }

        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Phonebook phonebook) {

        if (phonebook != null && this.phonebook != null && this.phonebook.getGroups() != null) {

            for (PhonebookGroup group : phonebook.getGroups()) {
                // removeGroup matches by reference, so only group objects held by this phonebook
                // are removed.
                this.phonebook.removeGroup(group);
            }
            this.phonebook.getGroups().removeAll(phonebook.getGroups());
        }

        return true;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<Phonebook> callback) {

        if (phonebook != null) {

            callback.onSuccess(phonebook);

        } else {

            // The error goes to the callback rather than passing a null phonebook.
            callback.onError("No phonebook initialized.");
        }
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> collection) {

        // Regrouping happens before the base class handles the update; the phonebook must already
        // exist, since it is used without a null check.
        phonebook.groupData(collection);
        super.onItemsUpdated(collection);
    }

    @Override
    public Phonebook obtain() {
        // Returns the live phonebook or null; get does the same.
        return phonebook;
    }

    @Override
    public Phonebook get() {
        return phonebook;
    }
}
