/*
 * Holds one device contact: a numeric id, an optional name and avatar URI, and phone and email
 * lists that grow only through the add methods or through the lists the getters hand out.
 */
package io.summa.coligo.grid.phonebook.local;

import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

/**
 * Contact model.
 * @see LocalContactPhone
 */
public class LocalContact {

    /**
     * Broadcast action for refreshing local contacts.
     */
    public static final String BROADCAST_ACTION_REFRESH = "BROADCAST_ACTION_REFRESH";

    /**
     * Key for a local contact ID.
     */
    public static final String LOCAL_CONTACT_ID = "local_contact_id";

    private long id;

    private Uri avatar;

    private String name;

    /**
     * Created empty in the constructor and final, so it is never null.
     */
    private final List<LocalContactPhone> phones;

    private final List<String> emails;

    public LocalContact(long contactId) {
        id = contactId;
        emails = new LinkedList<>();
        phones = new LinkedList<>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        // Returns an empty string for a missing name, so callers can call isEmpty or toUpperCase
        // without a null check.
        return (name == null) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this contact.
     */
    public List<LocalContactPhone> getPhones() {
        return phones;
    }

    public void addPhone(LocalContactPhone phone) {
        phones.add(phone);
    }

    public List<String> getEmails() {
        return emails;
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    public Uri getAvatar() {
        return avatar;
    }

    public String getAvatarString() {
        return (avatar == null) ? null : avatar.toString();
    }

    public void setAvatar(Uri avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Prints the raw name field, so a missing name shows as null here rather than as an empty
        // string.
        return "LocalContact{" +
                "id=" + id +
                ", avatar=" + avatar +
                ", name='" + name + '\'' +
                ", phones=" + phones +
                ", emails=" + emails +
                '}';
    }
}
