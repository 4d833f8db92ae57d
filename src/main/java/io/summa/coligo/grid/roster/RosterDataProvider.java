/*
 * Extends DataProvider for Roster with separate insert and delete calls for users and groups. Each
 * takes a whole Roster and returns a boolean.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.data.DataProvider;
import io.summa.coligo.grid.roster.clients.Roster;

public interface RosterDataProvider extends DataProvider<Roster> {

    boolean insertUsers(Roster roster);

    boolean deleteUsers(Roster roster);

    boolean insertGroups(Roster roster);

    boolean deleteGroups(Roster roster);

}
