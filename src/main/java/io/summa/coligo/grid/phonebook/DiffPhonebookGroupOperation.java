/*
 * Fixes DiffOperation's type arguments for groups: add values wrapped in DiffAddOperationValue, a
 * String and a list of strings.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.mapper.DiffAddOperationValue;
import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffPhonebookGroupOperation extends DiffOperation<DiffAddOperationValue<PhonebookGroupDiffOperationAddValue>, String, List<String>> {
}
