/*
 * DiffOperation for roster members. It takes RosterMemberDiffOperationAddValue directly, without a
 * wrapper, then Void and a List of String.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffRosterMemberOperation extends DiffOperation<RosterMemberDiffOperationAddValue, Void, List<String>> {
}
