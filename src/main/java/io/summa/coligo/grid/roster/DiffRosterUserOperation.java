/*
 * DiffOperation for roster users. Its type arguments are an add value wrapping
 * RosterUserDiffOperationAddValue, a String, and a List of String.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffRosterUserOperation extends
        DiffOperation<DiffAddOperationValue<RosterUserDiffOperationAddValue>, String, List<String>> {
}
