/*
 * Applies one member diff operation to a Roster and returns the outcome as a DiffResult of
 * RosterUser.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffMemberMapper {
    DiffResult<RosterUser> performMemberDiffOperation(DiffRosterMemberOperation diffRosterMemberOperation,
                                                      Roster roster);
}
