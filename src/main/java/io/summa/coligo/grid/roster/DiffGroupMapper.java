/*
 * Applies one group diff operation to a Roster and returns the outcome as a DiffResult of
 * RosterGroup.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.diff.DiffResult;

public interface DiffGroupMapper {
    DiffResult<RosterGroup> performGroupDiffOperation(DiffRosterGroupOperation rosterGroupUpdateDto,
                                                      Roster roster);
}
