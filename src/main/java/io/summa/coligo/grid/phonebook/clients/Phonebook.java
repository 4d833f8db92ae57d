package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Phonebook entity.
 * Provides group and contacts collections manipulation method.
 */
public abstract class Phonebook implements PhonebookEntityCallback {
    /**
     * These listeners are notified on every contact or group change. attachEntityCallbacks
     * replaces the whole collection.
     */
    private Collection<PhonebookEntityCallback> entityCallbacks;

    public Phonebook() {
        // A copy-on-write set lets listeners subscribe or unsubscribe during a notification
        // without a ConcurrentModificationException. Subscribing the same listener twice has no
        // effect.
        entityCallbacks = new CopyOnWriteArraySet<PhonebookEntityCallback>();
    }

    /**
     * On data update get entity callbacks from given data client holder.
     *
     * @param dataClient data client to attach
     */
    public void attachEntityCallbacks(PhonebookDataClient dataClient) {
        // Listeners subscribed before this call are no longer notified by this phonebook. Later
        // subscribe and unsubscribe calls act on the client's collection.
        entityCallbacks = dataClient.getPhonebookEntityCallbacks();
    }

    public void subscribe(PhonebookEntityCallback callback) {
        this.entityCallbacks.add(callback);
    }

    public void unsubscribe(PhonebookEntityCallback callback) {
        this.entityCallbacks.remove(callback);
    }

    @Override
    public final void onContactAdd(PhonebookGroup parentGroup, PhonebookContact contact, int contactPosition) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onContactAdd(parentGroup, contact, contactPosition);
        }
        afterContactAdd(parentGroup, contact);
    }

    @Override
    public final void onContactRemove(PhonebookGroup parentGroup, PhonebookContact contact, int contactPosition) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onContactRemove(parentGroup, contact, contactPosition);
        }
        afterContactRemove(parentGroup, contact);
    }

    @Override
    public void onContactAdd(PhonebookContact contact) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onContactAdd(contact);
        }
        afterContactAdd(contact);
    }

    @Override
    public void onContactRemove(PhonebookContact contact) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onContactRemove(contact);
        }
        afterContactRemove(contact);
    }

    @Override
    public final void onGroupAdd(PhonebookGroup group) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onGroupAdd(group);
        }
        afterGroupAdd(group);
    }

    @Override
    public final void onGroupRemove(PhonebookGroup group, int groupPosition) {
        for (PhonebookEntityCallback callback : entityCallbacks) {
            callback.onGroupRemove(group, groupPosition);
        }
        afterGroupRemove(group);
    }

    /**
     * @return phonebook contacts.
     */
    public abstract Collection<PhonebookContact> getContacts();

    /**
     * @return phonebook groups.
     */
    public abstract Collection<PhonebookGroup> getGroups();

    /**
     * @param contact Contact to add.
     */
    public abstract void addContact(PhonebookContact contact) throws IllegalArgumentException, IllegalStateException;

    /**
     * @param contacts Contacts collection to add.
     */
    public abstract void addContacts(Collection<PhonebookContact> contacts) throws IllegalArgumentException, IllegalStateException;

    /**
     * @param contact Contact callback method. Invoked on contact add.
     */
    public abstract void afterContactAdd(PhonebookContact contact);

    /**
     * @param contact Contact callback method. Invoked on contact remove.
     */
    public abstract void afterContactRemove(PhonebookContact contact);

    /**
     * @param group   Group callback method. Invoked on contact add.
     * @param contact Group callback method. Invoked on group contact add.
     */
    public abstract void afterContactAdd(PhonebookGroup group, PhonebookContact contact);

    /**
     * @param group   Group callback method. Invoked on contact remove.
     * @param contact Group callback method. Invoked on group contact remove.
     */
    public abstract void afterContactRemove(PhonebookGroup group, PhonebookContact contact);

    /**
     * @param group Group callback method. Invoked on group add.
     */
    public abstract void afterGroupAdd(PhonebookGroup group);

    /**
     * @param group Group callback method. Invoked on group remove.
     */
    public abstract void afterGroupRemove(PhonebookGroup group);

    /**
     * @param contact Contact to remove.
     */
    public abstract void removeContact(PhonebookContact contact) throws IllegalArgumentException, IllegalStateException;

    /**
     * @param group Group to add.
     */
    public abstract void addGroup(PhonebookGroup group) throws IllegalArgumentException, IllegalStateException;

    /**
     * @param groups Groups collection to add.
     */
    public abstract void addGroups(Collection<PhonebookGroup> groups) throws IllegalArgumentException, IllegalStateException;

    /**
     * @param group Group to remove.
     */
    public abstract void removeGroup(PhonebookGroup group) throws IllegalArgumentException, IllegalStateException;

}
