/*
 * Gives the generic Searchable contract a type fixed to roster users.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.search.Searchable;

public interface SearchableRosterUsers extends Searchable<RosterUser> {
}
