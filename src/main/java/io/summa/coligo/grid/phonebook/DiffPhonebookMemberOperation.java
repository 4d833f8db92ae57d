/*
 * Types member diffs: the add value is unwrapped and the second type argument is Void.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffPhonebookMemberOperation extends DiffOperation<PhonebookMemberDiffOperationAddValue, Void, List<String>> {
}
