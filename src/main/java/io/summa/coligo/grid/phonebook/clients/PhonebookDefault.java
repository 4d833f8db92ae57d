package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory phonebook backed by copy-on-write lists, so readers can iterate while entries are
 * added or removed.
 */
public class PhonebookDefault extends Phonebook {
	
	private CopyOnWriteArrayList<PhonebookGroup> groups = new CopyOnWriteArrayList<PhonebookGroup>();
	private CopyOnWriteArrayList<PhonebookContact> contacts = new CopyOnWriteArrayList<PhonebookContact>();
	
	
	//contacts and groups
	@Override
	public Collection<PhonebookContact> getContacts() {
		// Returns the live list; adding through it bypasses the duplicate check and the
		// onContactAdd notification.
		return contacts;
	}
	@Override
	public void addContacts(Collection<PhonebookContact> contacts) {
		for(PhonebookContact contact : contacts) {
			// Duplicates by equals are skipped without notification. Each contains is a linear
			// scan, so adding n items costs O(n²).
			if(!this.contacts.contains(contact)) {
				this.contacts.add(contact);
				
				this.onContactAdd(contact);
			}
		}
	}
	@Override
	public Collection<PhonebookGroup> getGroups() {
		return groups;
	}
	@Override
	public void addGroups(Collection<PhonebookGroup> groups) {
		for(PhonebookGroup group : groups) {
			if(!this.groups.contains(group)) {
				this.groups.add(group);
				
				this.onGroupAdd(group);
			}
		}
	}
	@Override
	public void addContact(PhonebookContact contact) {
		if(!this.contacts.contains(contact)) {
			this.contacts.add(contact);
			
			this.onContactAdd(contact);
		}
	}
	@Override
	public void removeContact(PhonebookContact contact) {
		// onContactRemove fires even when the contact was not in the list.
		this.contacts.remove(contact);
		
		this.onContactRemove(contact);
	}
	@Override
	public void addGroup(PhonebookGroup group) {
		if(!this.groups.contains(group)) {
			this.groups.add(group);
			
			this.onGroupAdd(group);
		}
	}
	@Override
	public void removeGroup(PhonebookGroup group) {
		// The index is read before removal so listeners get the group's former position. It is -1
		// if the group was absent, and the callback still fires.
		int index = this.groups.indexOf(group);
		this.groups.remove(group);
		
		this.onGroupRemove(group, index);
	}
	
	
	//nested entity callbacks
	@Override
	public void afterGroupAdd(PhonebookGroup group) {
		//use this method in specific implementations of Phonebook
	}
	@Override
	public void afterGroupRemove(PhonebookGroup group) {
		//use this method in specific implementations of Phonebook
	}
	@Override
	public void afterContactAdd(PhonebookContact contact) {
		//use this method in specific implementations of Phonebook
	}
	@Override
	public void afterContactRemove(PhonebookContact contact) {
		//use this method in specific implementations of Phonebook
	}
	@Override
	public void afterContactAdd(PhonebookGroup group,
			PhonebookContact contact) {
		//use this method in specific implementations of Phonebook
	}
	@Override
	public void afterContactRemove(PhonebookGroup group,
			PhonebookContact contact) {
		//use this method in specific implementations of Phonebook
	}
}
