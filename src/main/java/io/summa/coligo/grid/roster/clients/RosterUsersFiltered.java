/*
 * Holds a flat, duplicate-free set of roster users with no group structure and answers text
 * searches over it. Adds and removes report through the ungrouped user notifications only when the
 * set actually changes. Every group operation throws UnsupportedOperationException. search takes
 * one string and returns the users whose display name, extension number or job title contains it,
 * ordered by lowercased display name.
 */
package io.summa.coligo.grid.roster.clients;

import android.text.TextUtils;

import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.SearchableRosterUsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Roster type that holds filtered or preliminary information set ready for filtered search.
 * Equals to {@link Roster} with exception where group parsing is not needed.
 */
public class RosterUsersFiltered extends Roster implements SearchableRosterUsers {

    /**
     * Uses RosterUser equals, so an equal user is stored once. Iteration follows insertion order
     * over a snapshot, so reads need no lock.
     */
    private final CopyOnWriteArraySet<RosterUser> users = new CopyOnWriteArraySet<>();

    /**
     * Returns full collection of users independent from the search
     * @return Collection with users
     */
    public List<RosterUser> getAllUsers() {
        // A detached copy; changing it leaves the roster alone.
        return new LinkedList<>(users);
    }

    @Override
    public Collection<RosterUser> getUsers() {
        // The live set. Removing through it, as RosterUsersFilteredClient.deleteImpl does, changes
        // the roster without any onUserRemove notification.
        return users;
    }

    @Override
    public void addUsers(Collection<RosterUser> collection) throws IllegalArgumentException, IllegalStateException {
        for (RosterUser user : collection) {
            addUser(user);
        }
    }

    @Override
    public void addUser(RosterUser user) throws IllegalArgumentException, IllegalStateException {
        // Notifies only when the user was not already present, so repeated adds are reported once.
        if (users.add(user)) {
            onUserAdd(user);
        }
    }

    @Override
    public void removeUser(RosterUser user) throws IllegalArgumentException, IllegalStateException {
        // Notifies only when the user was actually present.
        if (users.remove(user)) {
            onUserRemove(user);
        }
    }

    /**
     * Group model unsupported action
     * @param group Unused arg
     * @param user Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void afterUserAdd(RosterGroup group, RosterUser user) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Group model unsupported action
     * @param group Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void addGroup(RosterGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Group model unsupported action
     * @param group Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeGroup(RosterGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Group model unsupported action
     * @param group Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void afterGroupAdd(RosterGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Group model unsupported action
     * @param group Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void afterGroupRemove(RosterGroup group) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    /**
     * Group model unsupported action
     * @return nothing
     * @throws UnsupportedOperationException
     */
    @Override
    public Collection<RosterGroup> getGroups() throws UnsupportedOperationException {
        dieByGroupCause();
        // Never reached, because the call above always throws.
        return null;
    }

    /**
     * Group model unsupported action
     * @param groups Unused arg
     * @throws UnsupportedOperationException
     */
    @Override
    public void addGroups(Collection<RosterGroup> groups) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    private void dieByGroupCause() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Only users collection supported by this client.");
    }

    @Override
    public List<RosterUser> search(Object... args) throws IllegalStateException, IllegalArgumentException {
        // Null or empty arguments return every user, in insertion order rather than name order.
        if (args != null && args.length > 0) {
            if (args.length > 1) {
                throw new IllegalArgumentException("Only 1 argument acceptable");
            }
            if (!(args[0] instanceof String)) {
                throw new IllegalArgumentException("Only String type argument acceptable");
            }
            List<RosterUser> list = new LinkedList<>();
            for (RosterUser user : users) {
                if (validate(user, args)) {
                    list.add(user);
                    // The list is re-sorted after each match, so the result is in lowercased
                    // display-name order.
                    sortUsers(list);
                }
            }
            return list;
        } else {
            return new LinkedList<>(users);
        }
    }

    @Override
    public boolean validate(RosterUser user, Object... args) {
        // Expects args[0] to be a String: search checks this, but a direct call with no arguments
        // or another type throws. Lowercasing both sides makes the match case-insensitive, so
        // query "an" matches the display name "Dana".
        String query = ((String) args[0]).toLowerCase();
        String name = user.getFieldValue(RosterUser.DISPLAY_NAME);
        String extension = user.getFieldValue(RosterUser.EXTENSION);
        String function = user.getFieldValue(RosterUser.JOB_TITLE);

        // A field counts only if it is non-empty. For the extension, the number parsed from the
        // URI is matched, not the raw value. An empty query matches any user with at least one
        // non-empty field.
        return !TextUtils.isEmpty(name) && name.toLowerCase().contains(query) ||
                !TextUtils.isEmpty(extension) && UriHelper.parseNumberFromUri(extension).toLowerCase().contains(query) ||
                !TextUtils.isEmpty(function) && function.toLowerCase().contains(query) ;
    }

    /**
     * Same ordering as RosterGrouped.sortUsers: null display names are set to the empty string on
     * the model itself before comparing.
     */
    private synchronized void sortUsers(Collection<RosterUser> users) {
        List<RosterUser> list = new ArrayList<>(users);
        Collections.sort(list, new Comparator<RosterUser>() {
            @Override
            public int compare(RosterUser lhs, RosterUser rhs) {
                if (lhs == null || rhs == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                if (lhs.getFieldValue(RosterUser.DISPLAY_NAME) == null) {
                    lhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                }
                if (rhs.getFieldValue(RosterUser.DISPLAY_NAME) == null) {
                    rhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                }
                return lhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase().compareTo(rhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase());
            }
        });

        users.clear();
        users.addAll(list);
    }

    /**
     * Left empty; of the after-hooks, only the grouped add hook throws in this roster.
     */
    @Override
    public void afterUserAdd(RosterUser user) {

    }

    @Override
    public void afterUserRemove(RosterGroup group, RosterUser user) {

    }

    @Override
    public void afterUserRemove(RosterUser user) {

    }

}
