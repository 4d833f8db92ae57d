/*
 * Contract for the roster. It registers data clients, exposes the default roster, notifies
 * RosterUpdateListener subscribers, and edits private groups, group order, group membership and
 * favorites. Membership and favorite edits each come in a varargs form and a List form, both
 * taking user ids.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.roster.clients.RosterDataClient;
import io.summa.coligo.grid.roster.clients.RosterDefault;

import java.util.List;

public interface IRosterManager {

    void registerClient(RosterDataClient rosterDataClient);

    void unregisterClient(RosterDataClient rosterDataClient);

    RosterDefault getRoster();

    void subscribe(RosterUpdateListener listener);

    void unsubscribe(RosterUpdateListener listener);

    void createPrivateGroup(String name);

    void updatePrivateGroup(String id, String name);

    void deletePrivateGroup(String id);

    /**
     * Takes the full group ordering as a list of strings.
     */
    void orderGroups(List<String> groups);

    /**
     * Group membership calls take the group id first and then the user ids; the favorite calls
     * below take user ids only.
     */
    void addMember(String id, String... userIds);

    void removeMember(String id, String... userIds);

    void addMember(String id, List<String> userIds);

    void removeMember(String id, List<String> userIds);

    void addFavoriteMember(String... userIds);

    void removeFavoriteMember(String... userIds);

    void addFavoriteMember(List<String> userIds);

    void removeFavoriteMember(List<String> userIds);

    /**
     * Checks a RosterUser object rather than a user id.
     */
    boolean isFavouriteMember(RosterUser user);

}
