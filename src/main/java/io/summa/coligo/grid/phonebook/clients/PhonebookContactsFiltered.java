/*
 * Holds a contacts-only phonebook in a duplicate-free set and answers text searches over it
 * together with the local contacts provider's contacts. Adding or removing a contact notifies the
 * subscribed entity callbacks only when the set actually changed. The group methods throw
 * UnsupportedOperationException, except the grouped contact-removal hook, which does nothing.
 * search merges the stored and local contacts, checks for a single String argument, keeps the
 * contacts whose names, company or numbers match, and returns them sorted by display name.
 */
package io.summa.coligo.grid.phonebook.clients;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.phonebook.SerchablePhonebookContacts;
import io.summa.coligo.grid.phonebook.local.LocalContactsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Phonebook implementation with search feature.
 * Searches contacts by first name, last name, company name or number.
 * Local contacts, taken as {@link PhonebookContact} instances, are searched as well.
 */
public class PhonebookContactsFiltered extends Phonebook implements SerchablePhonebookContacts {
    /**
     * Set semantics make adding an equal contact a second time a no-op. Copy-on-write lets search
     * and getAllContacts iterate while other threads add or remove.
     */
    private final CopyOnWriteArraySet<PhonebookContact> contacts;

    private final String tag = PhonebookContactsFiltered.class.getSimpleName();

    public PhonebookContactsFiltered() {
        super();
        this.contacts = new CopyOnWriteArraySet<PhonebookContact>();
        Log.v(tag, "Initialized");
    }

    /**
     * Returns a detached copy, so changes to the list never reach the phonebook, unlike
     * getContacts, which hands out the live set.
     */
    public List<PhonebookContact> getAllContacts() {
        return new LinkedList<PhonebookContact>(contacts);
    }

    /**
     * Returns the live set: adding or removing through it changes the phonebook without notifying
     * the entity callbacks.
     */
    @Override
    public Collection<PhonebookContact> getContacts() {
        return contacts;
    }

    /**
     * Adds one contact at a time so each new contact fires its own notification; contacts already
     * present are skipped silently.
     */
    @Override
    public void addContacts(Collection<PhonebookContact> contacts) throws IllegalArgumentException, IllegalStateException {
        for (PhonebookContact x : contacts) {
            addContact(x);
        }
    }

    @Override
    public void addContact(PhonebookContact contact) throws IllegalArgumentException, IllegalStateException {
        // add returns false for a contact already present, so the callbacks hear only of real
        // additions.
        if (contacts.add(contact)) {
            onContactAdd(contact);
        }
    }

    @Override
    public void removeContact(PhonebookContact contact) throws IllegalArgumentException, IllegalStateException {
        // Only a contact that was actually removed is reported.
        if (contacts.remove(contact)) {
            onContactRemove(contact);
        }
    }

    /**
     * No extra work after a plain contact add or remove, because the base class has already
     * notified the callbacks.
     */
    @Override
    public void afterContactAdd(PhonebookContact contact) {
    }

    @Override
    public void afterContactRemove(PhonebookContact contact) {
    }

    /**
     * Throws, so a grouped onContactAdd on this phonebook notifies its callbacks first and then
     * ends in UnsupportedOperationException.
     */
    @Override
    public void afterContactAdd(PhonebookGroup group, PhonebookContact contact) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void addGroup(PhonebookGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void removeGroup(PhonebookGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void afterGroupAdd(PhonebookGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void afterGroupRemove(PhonebookGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Does nothing, so a grouped contact removal notifies the callbacks and returns normally.
     */
    @Override
    public void afterContactRemove(PhonebookGroup group, PhonebookContact contact) {
    }

    @Override
    public Collection<PhonebookGroup> getGroups() throws UnsupportedOperationException {
        dieByGroupCause();
        return null;
    }

    @Override
    public void addGroups(Collection<PhonebookGroup> groups) throws UnsupportedOperationException {
        dieByGroupCause();

    }

    /**
     * Groups manipulation not supported in this phonebook.
     */
    private void dieByGroupCause() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Only contacts collection supported by this client.");
    }

    /**
     * Builds the candidate list from a copy of the stored contacts plus every contact of the local
     * contacts provider, when one exists. This happens before the arguments are checked, so even a
     * rejected call reads the local contacts.
     */
    @Override
    public List<PhonebookContact> search(Object... params) throws IllegalStateException, IllegalArgumentException {
        LinkedList<PhonebookContact> contacts = new LinkedList<PhonebookContact>(this.contacts);

        LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
        if (localContactsProvider != null) {
            List<PhonebookContact> localContacts = localContactsProvider.getAsPhonebookContacts();
            if (localContacts.isEmpty()) {
                Log.w(tag, "No local contacts");
            } else {
                Log.w(tag, "Local contacts count: " + localContacts.size());
                contacts.addAll(localContacts);
            }
        } else {
            Log.w(tag, "Local contacts provider is null");
        }

        // No argument, or a null array, returns every candidate unsorted.
        if (null == params || params.length <= 0) {
            return new LinkedList<PhonebookContact>(contacts);
        }
        // Exactly one String is accepted; search("ann", 1) and search(42) both throw
        // IllegalArgumentException.
        if (params.length > 1) {
            throw new IllegalArgumentException("Only 1 argument acceptable");
        }
        if (!(params[0] instanceof String)) {
            throw new IllegalArgumentException("Only String type argument acceptable");
        }

        String query = (String) params[0];
        query = query.toLowerCase();
        // An empty query returns every candidate unsorted and skips the filter.
        if (query.isEmpty()) {
            return new LinkedList<PhonebookContact>(contacts);
        }

        List<PhonebookContact> filteredContacts = new LinkedList<PhonebookContact>();

        // fill filteredContacts
        for (PhonebookContact contact : contacts) {
            // validate gets the original params and lowercases the query itself. The list is
            // re-sorted after every match, so it stays ordered by display name; with matches Bob
            // then alice, the second sort gives alice, Bob.
            if (validate(contact, params)) {
                filteredContacts.add(contact);
                sortContacts(filteredContacts);
            }
        }

        return filteredContacts;
    }

    /**
     * Sorts the given collection in place by display name, ignoring case. Thread safe.
     *
     * @param list output collection to sort
     */
    private synchronized void sortContacts(Collection<PhonebookContact> list) {
        // Copies into an ArrayList because Collections.sort needs a List, then clears and refills
        // the given collection so the caller's reference sees the new order.
        ArrayList<PhonebookContact> arrayList = new ArrayList<PhonebookContact>(list);
        Collections.sort(arrayList, new Comparator<PhonebookContact>() {
            @Override
            public int compare(PhonebookContact lhs, PhonebookContact rhs) {
                // Null contacts raise IllegalArgumentException. Both display names are lowercased,
                // so Bob and bob compare equal.
                if (lhs == null || rhs == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
            }
        });
        list.clear();
        list.addAll(arrayList);
    }

    /**
     * Matches the query as a case-insensitive substring of the first name, last name or company
     * name; params[0] must be a String. Numbers are checked only when the query holds a digit or
     * one of . * + ? ^ $ { } ( ) |, and that check does not lowercase the numbers text. For
     * example, "ann" matches a first name Anna without looking at numbers, while "555" matches a
     * contact whose numbers text contains 555.
     */
    @Override
    public boolean validate(PhonebookContact contact, Object... params) {
        String query = ((String) params[0]).toLowerCase();
        String fn = contact.getData(PhonebookContact.DATA_FIRST_NAME);
        String ln = contact.getData(PhonebookContact.DATA_LAST_NAME);
        String numbers = contact.getData(PhonebookContact.DATA_NUMBERS);
        String companyName = contact.getData(PhonebookContact.DATA_COMPANY_NAME);
        boolean numbersCheckup = numbers != null && query.matches("(.*)[0-9.*+?^${}()|](.*)")//query holds a digit or special symbol
                && numbers.contains(query);
        // Each field is tested only when it is non-empty, so a contact with no names or company
        // can match only through its numbers.
        return !TextUtils.isEmpty(fn) && fn.toLowerCase().contains(query) ||
                !TextUtils.isEmpty(ln) && ln.toLowerCase().contains(query) ||
                !TextUtils.isEmpty(companyName) && companyName.toLowerCase().contains(query) ||
                numbersCheckup;
    }
}
