package io.summa.coligo.softphone.utils;

import android.content.Context;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterGrouped;
import io.summa.coligo.grid.roster.clients.RosterGroupedClient;

public class RosterUtils {

    /**
     * Returns number without extension suffix.
     *
     * @param extension to split.
     * @return only number, obtained by splitting.
     */
    public static String extractNumberFromExtension(String extension) {
        // Text before the first "@", or the whole string if there is none. Null gives null.
        String number = null;

        if (extension != null) {
            final String[] args = extension.split("@");
            number = args[0];
        }

        return number;
    }

    /**
     * Uses grid roster manager to extract system name of a company from system group of requested user's roster.
     *
     * @param user for which the company name must be returned.
     * @return company of the requested roster user, or empty string, if companyName is not found or is null.
     */
    public static String getCompanyNameForRosterUser(RosterUser user, Context context) {
        // Registers a temporary client and reads client.get(). The client is unregistered on both
        // return paths.
        final Grid grid = GridProvider.INSTANCE.obtain(context);
        final RosterGroupedClient client = new RosterGroupedClient();
        grid.getRosterManager().registerClient(client);

        // The registration fills the client later, on the roster manager's thread, so it is
        // filled here from the loaded roster before it is read.
        client.insert(RosterProvider.INSTANCE.obtain());

        String companyName = "";

        if (user.getGroups() == null || user.getGroups().isEmpty()) {
            grid.getRosterManager().unregisterClient(client);
            return companyName;
        }

        final RosterGrouped rosterGrouped = client.get();
        if (rosterGrouped != null) {
            // Only groups of type "system" that have a name and an id count. If the user is in
            // several, the last matching group wins, because break leaves only the inner loop.
            if (rosterGrouped.getGroups() != null && rosterGrouped.getGroups().size() > 0) {
                for (RosterGroup group : rosterGrouped.getGroups()) {
                    if (group.getFieldValue(RosterGroup.TYPE) != null && "system".equals(group.getFieldValue(RosterGroup.TYPE))
                            && group.getFieldValue(RosterGroup.NAME) != null && group.getFieldValue(RosterGroup.ID) != null) {
                        for (String groupId : user.getGroups()) {
                            if (groupId.equals(group.getFieldValue(RosterGroup.ID))) {
                                companyName = group.getFieldValue(RosterGroup.NAME);
                                break;
                            }
                        }
                    }
                }
            }
        }

        grid.getRosterManager().unregisterClient(client);

        return companyName;
    }

    /**
     * Uses grid roster manager to extract system name of a company from system groups of the roster.
     *
     * @return company of the logged in user, or empty string, if companyName is not found or is null.
     */
    public static String getCompanyNameForLoggedUser(Context context) {
        // Same register-and-read pattern. Without a user to match, the last system group in roster
        // order is taken.
        final Grid grid = GridProvider.INSTANCE.obtain(context);
        final RosterGroupedClient client = new RosterGroupedClient();
        grid.getRosterManager().registerClient(client);

        // The registration fills the client later, on the roster manager's thread, so it is
        // filled here from the loaded roster before it is read.
        client.insert(RosterProvider.INSTANCE.obtain());

        String companyName = "";

        final RosterGrouped rosterGrouped = client.get();
        if (rosterGrouped != null) {
            if (rosterGrouped.getGroups() != null && rosterGrouped.getGroups().size() > 0) {
                for (RosterGroup group : rosterGrouped.getGroups()) {
                    if (group.getFieldValue(RosterGroup.TYPE) != null && "system".equals(group.getFieldValue(RosterGroup.TYPE))
                            && group.getFieldValue(RosterGroup.NAME) != null && group.getFieldValue(RosterGroup.ID) != null) {
                        // Last occurred system name is the company name.
                        companyName = group.getFieldValue(RosterGroup.NAME);
                    }
                }
            }
        }

        grid.getRosterManager().unregisterClient(client);

        return companyName;
    }
}
