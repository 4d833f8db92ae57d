/*
 * A phonebook contact whose ID field is preset to one fixed constant, so every instance carries
 * the same identifier.
 */
package io.summa.coligo.softphone.adapter.phonebook;

import io.summa.coligo.grid.phonebook.PhonebookContact;

public class DummyPhonebookContact extends PhonebookContact {

    private static final String DUMMY_ITEM_ID = "8b913804-7387-43b0-ac01-4d76784bee31";

    public DummyPhonebookContact() {
        setFieldValue(PhonebookContact.ID, DUMMY_ITEM_ID);
    }
}
