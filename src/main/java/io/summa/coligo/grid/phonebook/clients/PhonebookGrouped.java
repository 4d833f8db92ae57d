/*
 * Keeps a phonebook as an ordered list of groups, each paired with its own list of member
 * contacts, and places each contact into the groups whose IDs it lists. Adding groups triggers
 * groupData. It re-sorts the groups by their numeric ORDER value, then moves each grouped contact
 * into its groups in display-name order and removes it from the others. Add notifications are sent
 * only after setReady(true), while remove notifications are sent whatever the flag says. Every add
 * and remove method is synchronized on the instance, and the copy-on-write lists let the
 * unsynchronized readers iterate snapshots.
 */
package io.summa.coligo.grid.phonebook.clients;

import android.util.Log;
import android.util.Pair;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhonebookGrouped extends Phonebook {

    /**
     * Log tag, taken from the runtime class, so a subclass logs under its own name.
     */
    private final String tag;
    /**
     * Gates onGroupAdd and onContactAdd; it starts false, so adds made before setReady(true) fill
     * the lists without notifying.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    /**
     * Each pair is one group and its members; the outer order is the group display order, and one
     * contact may appear in several member lists.
     */
    private CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> groups;

    public PhonebookGrouped() {

        tag = this.getClass().getSimpleName();

        groups = new CopyOnWriteArrayList<>();
    }

    @Override
    public Collection<PhonebookContact> getContacts() {

        // A HashSet merges a contact held by several groups into one entry, so order is lost; a
        // new set is built on each call, and contacts held in no group are absent.
        Set<PhonebookContact> contacts = new HashSet<>();

        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> group : groups) {
            contacts.addAll(group.second);
        }

        return contacts;
    }

    public CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> copyCollection() {

        // Copies the outer list and each member list, but the group and contact objects themselves
        // are shared with the original.
        CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> copy = new CopyOnWriteArrayList<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> simple : groups) {
            CopyOnWriteArrayList<PhonebookContact> newContactList = new CopyOnWriteArrayList<>();
            newContactList.addAll(simple.second);
            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = new Pair<>(simple.first, newContactList);
            copy.add(pair);
        }

        return copy;
    }

    @Override
    public Collection<PhonebookGroup> getGroups() {

        // Groups come back in list order, which after any groupData run is ascending ORDER.
        List<PhonebookGroup> result = new LinkedList<>();

        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> group : groups) {
            result.add(group.first);
        }

        return result;
    }

    @Override
    public synchronized void addGroup(PhonebookGroup group){

        // Duplicates are detected by reference, so a different object with the same group ID is
        // added as a second group.
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups){
            if(pair.first == group){
                return;
            }
        }

        Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = new Pair<>(group, new CopyOnWriteArrayList<PhonebookContact>());

        groups.add(pair);
        // Regrouping right after the append sorts the new group into place by ORDER and inserts
        // existing contacts whose memberships name it; this runs before onGroupAdd, so contact add
        // notifications for the group can come first.
        groupData();

        if (ready.get()) {
            onGroupAdd(group);
        }
    }

    @Override
    public synchronized void addGroups(Collection<PhonebookGroup> groupCollection) {

        // The label lets a group that is already present skip straight to the next input group.
        batch:
        for(PhonebookGroup group : groupCollection){

            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {
                if (pair.first == group) {
                    continue batch;
                }
            }

            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = new Pair<>(group, new CopyOnWriteArrayList<PhonebookContact>());

            groups.add(pair);

            if (ready.get()) {
                onGroupAdd(group);
            }
        }

        // Regrouping once after the whole batch sorts groups and redistributes contacts a single
        // time; the onGroupAdd calls above therefore fire before the groups are sorted.
        groupData();
    }

    @Override
    public synchronized void addContacts(Collection<PhonebookContact> contactCollection) {

        // Sorting the input first means the appends in addContact leave each member list in
        // display-name order, provided the collection keeps the order it is given.
        sortContacts(contactCollection);
        for(PhonebookContact contact : contactCollection){
            addContact(contact);
        }
    }

    @Override
    public synchronized void addContact(PhonebookContact contact){

        // Memberships are group ID strings, matched against each group's ID value.
        List<String> memberships = contact.getGroups();

        // A contact with no groups is announced if ready but stored nowhere, so getContacts will
        // not return it.
        if (memberships.size() == 0) {
            if (ready.get()) {
                onContactAdd(contact);
            }
            return;
        }

        // Each ID is handled on its own, and nothing checks whether the contact is already in that
        // group, so adding it twice appends it twice.
        for(String group : memberships){ // for group checks

            CopyOnWriteArrayList<PhonebookContact> list = null;

            PhonebookGroup groupObject = null;

            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> simpleGroup = null;

            for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups){
                groupObject = pair.first;

                if(group.equals(groupObject.getValue(PhonebookGroup.ID))){
                    simpleGroup = pair;
                    list = simpleGroup.second;
                    break;
                }

                // Clearing after each miss leaves groupObject non-null only when a matching group
                // was found.
                groupObject = null;
            }

            if(groupObject != null){ // assign group to contact
                if(list == null){ // there is no list

                    list = new CopyOnWriteArrayList<>();

                    simpleGroup = new Pair<>(groupObject, list);

                    groups.add(simpleGroup);
                }

                // Appends at the end rather than at a sorted position; the order relies on the
                // caller presorting, as addContacts does.
                list.add(contact);

                // Index of the contact just appended, passed to the listener.
                int position = list.size() - 1;

                if(ready.get()) {
                    onContactAdd(groupObject, contact, position);
                }

            } else { // no group for contact

                // An unknown group ID is logged as a non-fatal and the contact is left out of that
                // group only; its other IDs are still processed.
                LogNonFatalsHelper.log(
                    PhonebookGrouped.class,
                    "addContact",
                    new IllegalStateException(
                        "No group available for contact with id: "
                            + contact.getFieldValue(PhonebookContact.ID)
                            + " for group id: "
                            + group
                    )
                );
            }
        }
    }

    @Override
    public synchronized void removeContact(PhonebookContact contact) {

        // Iterating copy-on-write lists works on snapshots, so removing from a list inside the
        // loop does not disturb the iteration.
        for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups){
            PhonebookGroup group = pair.first;
            CopyOnWriteArrayList<PhonebookContact> list = pair.second;

            for(PhonebookContact toRemove : list){

                String id = contact.getFieldValue(PhonebookContact.ID);
                // Matches by ID field, not by reference, so every group holding a contact with
                // that ID loses it; a contact with a null ID removes nothing.
                if(id != null && id.equals(toRemove.getFieldValue(PhonebookContact.ID))){ // remove by ID
                    // The index is taken before removal, giving the position the contact had; the
                    // remove notification is sent regardless of the ready flag.
                    int position = list.indexOf(toRemove);

                    list.remove(toRemove);

                    onContactRemove(group, toRemove, position);
                }
            }
        }
    }

    @Override
    public synchronized void removeGroup(PhonebookGroup group) {

        Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = null;
        for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> cand : groups){
            // Reference match, as in addGroup.
            if(cand.first == group){
                pair = cand;
                break;
            }
        }

        if(pair != null) { // if there is such group
            int position = groups.indexOf(pair);

            // The member list goes with the pair, and no per-contact remove notifications are
            // made.
            groups.remove(pair);

            onGroupRemove(group, position);
        }
    }

    /**
     * Returns the live list, so callers see and can alter this phonebook's own state;
     * copyCollection gives a copy instead.
     */
    public CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> getGroupedContacts(){
        return groups;
    }

    /**
     * These after-event hooks are overridden as empty, so this phonebook does nothing after these
     * events.
     */
    @Override
    public void afterContactAdd(PhonebookContact contact) {

    }

    @Override
    public void afterContactAdd(PhonebookGroup group, PhonebookContact contact) {

    }

    @Override
    public void afterGroupAdd(PhonebookGroup group) {

    }

    @Override
    public void afterContactRemove(PhonebookContact contact) {

    }

    @Override
    public void afterContactRemove(PhonebookGroup group, PhonebookContact contact) {

    }

    @Override
    public void afterGroupRemove(PhonebookGroup group) {

    }

    /**
     * Only the add notifications check this flag.
     */
    public void setReady(boolean ready) {

        this.ready.set(ready);
    }

    private synchronized void groupData() {

        // LinkedHashSet drops repeats of contacts held in several groups while keeping first-seen
        // order; contacts held in no group are not collected and so are not regrouped.
        Set<PhonebookContact> contacts = new LinkedHashSet<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> simpleGroup : groups) {

            for (PhonebookContact contact : simpleGroup.second) {
                contacts.add(contact);
            }
        }

        groupData(contacts);//put all contacts to proper groups
    }

    synchronized void groupData(Collection<? extends PersistableModel> data){

        // Groups are sorted first, so the group order is settled before any contact is placed.
        sort();
        // Put each contact into the groups it belongs to and remove it from the others

        for(PersistableModel item : data){

            // Models other than contacts in the batch are ignored.
            if(item instanceof PhonebookContact) {
                PhonebookContact contact = (PhonebookContact) item;

                // A contact that now lists no groups is dropped from every member list without any
                // remove notification.
                if(contact.getGroups().isEmpty()) {
                    for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {
                        pair.second.remove(contact);
                    }
                    continue;
                }

                List<String> memberGroups = contact.getGroups();
                // Collects the ID of each group the contact does not list. Example: memberships
                // ["a"] with groups "a" and "b" give ["b"], so the contact is taken out of "b"
                // and, if missing, inserted into "a".
                List<String> removeIds = new LinkedList<>();

                for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {

                    String id = pair.first.getValue(PhonebookGroup.ID);
                    if(!memberGroups.contains(id)) {
                        removeIds.add(id);
                    }
                }

                for(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {

                    PhonebookGroup group = pair.first;
                    CopyOnWriteArrayList<PhonebookContact> list = pair.second;

                    if(removeIds.contains(group.getValue(PhonebookGroup.ID))) { // contacts to remove from current group
                        // Presence is checked with the list's equals-based contains.
                        if(list.contains(contact)) {
                            int position = list.indexOf(contact);
                            list.remove(contact);
                            // Remove notifications are sent whether or not ready is set.
                            onContactRemove(group, contact, position);
                        }
                    } else { // contacts to put to the new group
                        if(!list.contains(contact)) {

                            // Inserted at its sorted place rather than appended, since the list
                            // may already hold contacts.
                            int position = addContact(contact, list);

                            if(ready.get()) {
                                onContactAdd(group, contact, position);
                            }
                        }
                    }
                }
            }

        }
    }

    private synchronized void sortContacts(Collection<PhonebookContact> contactCollection) {

        // Sorting a copy and writing it back changes the caller's collection in place, so it must
        // be mutable; a collection without insertion order will not keep the sorted order.
        ArrayList<PhonebookContact> sortingList = new ArrayList<>(contactCollection);

        Collections.sort(sortingList, new Comparator<PhonebookContact>() {
            @Override
            public int compare(PhonebookContact contact1, PhonebookContact contact2) {

                // Null contacts throw IllegalArgumentException, and display names must be non-null
                // here, since toLowerCase is called on them.
                if(contact1 == null || contact2 == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }

                String displayName1 = contact1.getDisplayName().toLowerCase();
                String displayName2 = contact2.getDisplayName().toLowerCase();

                // Lower-casing makes the order ignore case. Example: "bob", "Alice" sort as
                // "Alice", "bob".
                return displayName1.compareTo(displayName2);
            }
        });

        contactCollection.clear();
        contactCollection.addAll(sortingList);
    }

    private synchronized void sort() {

        // Collections.sort is stable, so groups with equal ORDER keep their current relative
        // order.
        ArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> sortingList = new ArrayList<>(groups);

        Collections.sort(sortingList, new Comparator<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>>() {
            @Override
            public int compare(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair1, Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair2) {

                if(pair1 == null || pair2 == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }

                if(pair1.first == null || pair2.first == null) {
                    throw new IllegalArgumentException("Can't compare null [2]");
                }


                // If ORDER is missing or not a number, the exception is logged. A value that
                // fails to parse counts as 0. For example, "3" against "x" compares 3 with 0.
                int pos1 = 0;
                int pos2 = 0;

                try{
                    pos1 = Integer.parseInt(pair1.first.getValue(PhonebookGroup.ORDER));
                } catch (Exception e) {
                    Log.e(tag, "Error: " + e);
                }
                try{
                    pos2 = Integer.parseInt(pair2.first.getValue(PhonebookGroup.ORDER));
                } catch (Exception e) {
                    Log.e(tag, "Error: " + e);
                }
                return Integer.compare(pos1, pos2);
            }
        });

        // Writing back with set keeps the list size unchanged; each set copies the backing array.
        for (int i = 0; i < sortingList.size(); i++) {
            groups.set(i, sortingList.get(i));
        }
    }

    private synchronized int addContact(PhonebookContact contact, CopyOnWriteArrayList<PhonebookContact> list) {

        // Position counts existing members whose lower-cased name sorts strictly before the new
        // one, which in a name-sorted list is its insertion point. Example: "Ann", "Cat" with new
        // "bob" gives 1, so the list becomes "Ann", "bob", "Cat". Equal names go before the
        // existing ones, and null names are never counted, so a contact with a null name goes to
        // index 0.
        int position = 0;

        for(PhonebookContact item : list) {

            String displayName1 = item.getDisplayName();
            String displayName2 = contact.getDisplayName();

            if(displayName1 != null && displayName2 != null && displayName2.toLowerCase().compareTo(displayName1.toLowerCase()) > 0) {
                position++;
            }
        }

        // The returned index is what groupData reports to onContactAdd.
        list.add(position, contact);

        return position;
    }
}
