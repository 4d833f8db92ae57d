/*
 * Specialises DataProvider to CallHistory without adding any methods.
 */
package io.summa.coligo.grid.callhistory;

import io.summa.coligo.grid.callhistory.clients.CallHistory;
import io.summa.coligo.grid.data.DataProvider;

public interface CallLogDataProvider extends DataProvider<CallHistory> {
}
