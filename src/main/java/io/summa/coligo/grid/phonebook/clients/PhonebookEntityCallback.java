/*
 * Receives add and remove events for groups and contacts in a phonebook; for group removal,
 * PhonebookDefault passes the group's position before removal, or -1 if it was absent.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

public interface PhonebookEntityCallback {
	
	public void onGroupAdd(PhonebookGroup group);
	public void onGroupRemove(PhonebookGroup group, int index);
	public void onContactAdd(PhonebookContact contact);
	public void onContactRemove(PhonebookContact contact);
	public void onContactAdd(PhonebookGroup group, PhonebookContact contact, int index);
	public void onContactRemove(PhonebookGroup group, PhonebookContact contact, int index);
	
}
