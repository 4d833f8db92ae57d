/*
 * Applies one user diff operation to a Roster and returns the outcome as a DiffResult of
 * RosterUser.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffUserMapper {
    DiffResult<RosterUser> performUserDiffOperation(DiffRosterUserOperation rosterMemberUpdateDto,
                                                    Roster roster);
}
