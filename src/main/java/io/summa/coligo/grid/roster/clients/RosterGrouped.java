/*
 * Keeps roster users sorted into groups as a list of (group, users) pairs, ordered by each group's
 * numeric ORDER, with users in a group ordered by lowercased display name. Users are matched to
 * groups through the group ID values each user lists. Adding groups runs groupData, which resorts
 * the groups and re-places every held user, while adding users appends them to their groups.
 * groupData(items) moves updated users in or out of groups. Add notifications are gated by the
 * ready flag, so callers fill groups, then users, then call setReady(true); removals are reported
 * regardless of the flag.
 */
package io.summa.coligo.grid.roster.clients;

import android.util.Log;
import android.util.Pair;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;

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

/**
 * Roster class with grouping capabilities
 */
public class RosterGrouped extends Roster {

    /**
     * Gates the add notifications (onUserAdd, onGroupAdd). It starts false, so nothing is reported
     * while the roster is being filled.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    /**
     * Log tag used when a group ORDER value fails to parse.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Fixed group identifier for all online users
     */
    public static final String ONLINE = "online";
    /**
     * Fixed group identifier for all system users
     */
    public static final String SYSTEM = "system";
    /**
     * Fixed group identifier for all favourite users
     */
    public static final String FAVORITE = "favorite";
    /**
     * Ordered (group, users) pairs, one per group object, kept in ORDER sequence by sortGroups.
     * Copy-on-write lists let the unsynchronized readers iterate a snapshot while synchronized
     * writers change them, and let loops remove entries without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> groups = new CopyOnWriteArrayList<>();

    /**
     * Returns copy of contained collection. All containing pair modified, but the models
     * per group are unchanged and each pair model corresponds to specific model from original roster
     * @return Copied collection that correspond to current collection
     */
    public CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> copyCollection() {
        // The outer list and each per-group list are new, but the group and user objects are the
        // same. Changing the copy's membership leaves the roster untouched, while edits to a model
        // show in both.
        CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> collection = new CopyOnWriteArrayList<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            CopyOnWriteArrayList<RosterUser> users = new CopyOnWriteArrayList<>();
            users.addAll(pair.second);
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> newPair = new Pair<>(pair.first, users);
            collection.add(newPair);
        }
        return collection;
    }

    @Override
    public Collection<RosterUser> getUsers() {
        // A set, so a user listed in several groups is returned once. Iteration order is not kept,
        // and the set is fresh, so changing it does not change the roster.
        Set<RosterUser> users = new HashSet<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            users.addAll(pair.second);
        }
        return users;
    }

    @Override
    public Collection<RosterGroup> getGroups() {
        // Groups in their current ORDER sequence, as a new list detached from the roster.
        List<RosterGroup> g = new LinkedList<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            g.add(pair.first);
        }
        return g;
    }

    @Override
    public synchronized void addGroup(RosterGroup group) {
        // Membership is by object identity, not equals, so an equal but distinct group object is
        // added as a second pair.
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            if (pair.first == group) {
                return;
            }
        }

        Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = new Pair<>(group, new CopyOnWriteArrayList<RosterUser>());
        groups.add(pair);
        // Resorts groups by ORDER and re-places held users. Users whose group IDs include the new
        // group are inserted into it, and reported if ready, before onGroupAdd fires.
        groupData();

        if (ready.get()) {
            onGroupAdd(group);
        }
    }

    @Override
    public synchronized void addGroups(Collection<RosterGroup> g) {
        // Duplicates are skipped per group by identity. onGroupAdd fires for each new group as it
        // is appended, before any regrouping.
        outer:
        for (RosterGroup group: g) {
            for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
                if (pair.first == group) {
                    continue outer;
                }
            }

            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = new Pair<>(group, new CopyOnWriteArrayList<RosterUser>());
            groups.add(pair);

            if (ready.get()) {
                onGroupAdd(group);
            }
        }

       // A single groupData pass after the loop sorts all new groups and places existing users,
       // rather than one pass per group.
       groupData();
    }

    @Override
    public synchronized void addUsers(Collection<RosterUser> users) {
        // Sorts the caller's collection in place by display name, so a group list that started
        // empty and is filled by appending ends up in name order. The collection must support
        // clear and addAll.
        sortUsers(users);
        for (RosterUser user : users) {
            addUser(user);
        }
    }

    @Override
    public synchronized void addUser(RosterUser user) {
        List<String> groupIds = user.getGroups();
        // A user with no group IDs is stored nowhere. It is only reported through the ungrouped
        // onUserAdd, and only when ready.
        if (user.getGroups().size() == 0) {
            if (ready.get()) {
                onUserAdd(user);
            }
            return;
        }

        for (String id : groupIds) {

            RosterGroup group = null;
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = null;

            // Linear search for the pair whose group ID equals this id; the first match wins.
            for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p : groups) {
                RosterGroup g = p.first;
                if (id.equals(g.getFieldValue(RosterGroup.ID)) ) {
                    group = g;
                    pair = p;
                    break;
                }
            }

            // Unknown group IDs are logged as non-fatal and skipped, so groups must be added
            // before the users that reference them.
            if (group == null) {
                LogNonFatalsHelper.log(RosterGrouped.class, "addUser", new IllegalStateException("No group available for group id: " + id + " user:" + '\n' + user.getFieldValue(RosterUser.ID) + " name:" + '\n' + user.getFieldValue(RosterUser.DISPLAY_NAME)));
                continue;
            }

            CopyOnWriteArrayList<RosterUser> users = pair.second;
            if (users == null) {
                users = new CopyOnWriteArrayList<>();
                pair = new Pair<>(group, users);
                groups.add(pair);
            }

            // Appended at the end without a duplicate check, so the reported position is the new
            // last index. Adding the same user twice puts it in the list twice.
            users.add(user);
            int i = users.size() - 1;

            if (ready.get()) {
                onUserAdd(group, user, i);
            }
        }
    }

    @Override
    public synchronized void removeUser(RosterUser user) {
        // Ungrouped users are reported directly, and unlike addUser this fires whatever the ready
        // flag says.
        if (user.getGroups().size() == 0) {
            onUserRemove(user);
            return;
        }

        // Scans every group, not just those the user lists. Matching is by the ID field, so a
        // different object for the same user is still found; a user with a null ID matches
        // nothing.
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            RosterGroup g = pair.first;
            CopyOnWriteArrayList<RosterUser> users = pair.second;
            for (RosterUser u : users) {
                String id = user.getFieldValue(RosterUser.ID);
                if (id != null && id.equals(u.getFieldValue(RosterUser.ID))) {
                    // The index is taken before removal, so onUserRemove gets the position the
                    // entry had. Removing while iterating works because the loop runs over the
                    // list's snapshot.
                    int i = users.indexOf(u);
                    users.remove(u);
                    onUserRemove(g, u, i);
                }
            }
        }
    }

    @Override
    public synchronized void removeGroup(RosterGroup group) {
        Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> removed = null;
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            if (pair.first == group) {
                removed = pair;
                break;
            }
        }
        if (removed != null) {
            // Former index of the pair, reported with onGroupRemove. The group's user list goes
            // with the pair, and no per-user removals are reported.
            int i = groups.indexOf(removed);
            groups.remove(removed);
            onGroupRemove(group, i);
        }
    }

    /**
     * Returns collection with grouped data
     * @return Grouped user models
     */
    public CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> getGroupedUsers() {
        // The live list, not a copy, so holders see later inserts, removals and reorders.
        return groups;
    }

    /**
     * Toggles availability handling of grouped collection
     * @param ready {@code true} if group model part of roster is ready, {@code false} otherwise
     */
    public void setReady(boolean ready) {
        // Only affects later add notifications; switching to true does not replay earlier adds.
        this.ready.set(ready);
    }

    /**
     * Returns information whether current group collection part is available to be used
     * @return {@code true} is ready, {@code false} otherwise
     */
    public boolean isReady() {
        return ready.get();
    }

    private synchronized void groupData() {

        Set<RosterUser> users = new LinkedHashSet<>();

        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
            users.addAll(pair.second);
        }

        groupData(users);
    }

    /**
     * Brings each given user's group membership in line with its current group IDs, after first
     * sorting the groups; models that are not RosterUser are ignored. For example, a user listing
     * only "a" while the roster holds groups a and b is taken out of b if present (reported), and
     * put into a in name order if absent (reported when ready).
     */
    synchronized void groupData(Collection<? extends PersistableModel> users) {

        sortGroups();

        for (PersistableModel u : users) {
            if (!(u instanceof RosterUser)) {
                continue;
            }
            RosterUser user = (RosterUser) u;
            // A user that lists no groups is dropped from every group without any notification.
            if (user.getGroups().isEmpty()) {
                for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : groups) {
                    pair.second.remove(user);
                }
                continue;
            }

            // This local list of the user's group IDs shadows the field, so the loops below reach
            // the pairs through this.groups.
            List<String> groups = user.getGroups();
            List<String> missingGroups = new LinkedList<>();

            for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
                String id = pair.first.getFieldValue(RosterGroup.ID);
                if (groups.contains(id)) {
                    continue;
                }
                missingGroups.add(id);
            }

            for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
                RosterGroup group = pair.first;
                CopyOnWriteArrayList<RosterUser> list = pair.second;

                if (missingGroups.contains(group.getFieldValue(RosterGroup.ID))) {
                    // Removal is reported regardless of ready, with the index the user had before
                    // removal.
                    if (list.contains(user)) {
                        int i = list.indexOf(user);
                        list.remove(user);
                        onUserRemove(group, user, i);
                    }
                    continue;
                }

                // Unlike addUser(RosterUser), this checks membership first and inserts at the
                // name-ordered position, so repeated updates do not duplicate a user.
                if (!list.contains(user)) {
                    int i = addUser(user, list);
                    if (ready.get()) {
                        onUserAdd(group, user, i);
                    }
                }
            }
        }
    }

    private synchronized void sortUsers(Collection<RosterUser> users) {
        List<RosterUser> list = new ArrayList<>(users);
        Collections.sort(list, new Comparator<RosterUser>() {
            @Override
            public int compare(RosterUser lhs, RosterUser rhs) {
                // Null elements are rejected. A null display name is replaced with an empty string
                // on the user model itself, so sorting changes the models and such users sort
                // first.
                if (lhs == null || rhs == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                if (lhs.getFieldValue(RosterUser.DISPLAY_NAME) == null) {
                    lhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                }
                if (rhs.getFieldValue(RosterUser.DISPLAY_NAME) == null) {
                    rhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                }
                // Case-insensitive through lowercasing. Collections.sort is stable, so equal names
                // keep their input order.
                return lhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase().compareTo(rhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase());
            }
        });

        // Writes the sorted order back into the caller's collection.
        users.clear();
        users.addAll(list);
    }

    private synchronized void sortGroups() {
        List<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> list = new ArrayList<>(groups);
        Collections.sort(list, new Comparator<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>>() {
            @Override
            public int compare(final Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> lhs, final Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> rhs) {
                if (lhs == null || rhs == null ) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                if (lhs.first == null || rhs.first == null ) {
                    throw new IllegalArgumentException("Can't compare null [2]");
                }
                // ORDER is parsed as an int. A value that fails to parse counts as 0.
                String left = lhs.first.getFieldValue(RosterGroup.ORDER);
                String right = rhs.first.getFieldValue(RosterGroup.ORDER);
                int a = 0;
                int b = 0;
                // Integer.valueOf throws for null as well as for non-numeric text, so a group
                // without ORDER also counts as 0.
                try {
                    a = Integer.valueOf(left);
                } catch (Exception e) {
                    Log.e(tag, "Error: " + e);
                }
                try {
                    b = Integer.valueOf(right);
                } catch (Exception e) {
                    Log.e(tag, "Error: " + e);
                }
                // Lower ORDER first, and the stable sort keeps groups with equal ORDER in their
                // current relative order.
                return Integer.compare(a, b);
            }
        });
        // Rewrites the same list in place so holders of getGroupedUsers see the new order.
        for (int i = 0; i < list.size(); i++) {
            groups.set(i, list.get(i));
        }
    }

    /**
     * Returns the insertion index, which is the count of entries whose lowercased display name
     * sorts strictly before the new user's. With names Ann, Bob, Dan and new user carl, Ann and
     * Bob count, so i = 2 and carl goes before Dan. An equal name is not counted, so the new user
     * lands before its equals; a null name on either side is never counted, so a user without a
     * name goes to index 0.
     */
    private synchronized int addUser(RosterUser user, CopyOnWriteArrayList<RosterUser> list) {

        int i = 0;
        for (RosterUser u : list) {
            String a = u.getFieldValue(RosterUser.DISPLAY_NAME);
            String b = user.getFieldValue(RosterUser.DISPLAY_NAME);
            if (a != null && b != null && b.toLowerCase().compareTo(a.toLowerCase()) > 0) {
                i++;
            }
        }

        list.add(i, user);

        return i;
    }

    /**
     * The after-hooks are left empty for this roster.
     */
    @Override
    public void afterUserAdd(RosterGroup group, RosterUser user) {

    }

    @Override
    public void afterUserAdd(RosterUser user) {

    }

    @Override
    public void afterUserRemove(RosterGroup group, RosterUser user) {

    }

    @Override
    public void afterUserRemove(RosterUser user) {

    }

    @Override
    public void afterGroupAdd(RosterGroup group) {

    }

    @Override
    public void afterGroupRemove(RosterGroup group) {

    }
}
