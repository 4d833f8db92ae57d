/*
 * Declares phonebook operations: group ordering, favourite members, data client registration, and
 * creating, updating or deleting private groups, private contacts and group memberships.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.phonebook.clients.PhonebookDataClient;

import java.util.List;

public interface IPhonebookManager {

    void orderGroups(final List<String> groupIds);

    /**
     * Favourite and membership changes each come as a varargs and a List overload taking the same
     * ids.
     */
    void addFavoriteMember(final String... memberId);

    void addFavoriteMember(final List<String> memberId);

    void removeFavoriteMember(final String... memberId);

    void removeFavoriteMember(final List<String> memberId);

    boolean isFavouriteMember(final PhonebookContact contact);

    void registerClient(final PhonebookDataClient client);

    void unregisterClient(final PhonebookDataClient client);

    void createPrivateGroup(final String name);

    void updatePrivateGroup(final String name, final String newName);

    void deletePrivateGroup(final String name);

    /**
     * Creating a contact names its target group id, while updating takes only the contact itself.
     */
    void createPrivateContact(final String groupId, final PhonebookContact contact);

    void updatePrivateContact(final PhonebookContact contact);

    void addMember(final String groupId, final String... contactId);

    void addMember(final String groupId, final List<String> contactIds);

    void removeMember(final String groupId, final String... contactId);

    void removeMember(final String groupId, final List<String> contactIds);
}
