/*
 * Fixes the generic DiffOperation for roster groups. Its type arguments are an add value wrapping
 * RosterGroupDiffOperationAddValue, a String, and a List of String.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffRosterGroupOperation extends DiffOperation<DiffAddOperationValue<RosterGroupDiffOperationAddValue>,
        String, List<String>> {
}
