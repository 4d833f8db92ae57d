/*
 * Holds a contact's email addresses in a list that starts empty.
 */
package io.summa.coligo.grid.phonebook;

import java.util.LinkedList;
import java.util.List;

public class PhonebookContactAppendices {

	private final List<String> emails;

	public PhonebookContactAppendices() {

		emails = new LinkedList<>();
	}

	/**
	 * Returns the live list itself; addEmail keeps duplicates and insertion order.
	 */
	public List<String> getEmails() {
		return emails;
	}

	public void addEmail(final String email) {
		emails.add(email);
	}
}
