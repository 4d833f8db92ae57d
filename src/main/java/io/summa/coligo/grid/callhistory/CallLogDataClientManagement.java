/*
 * Package-private contract for registering CallLogDataClient instances and reading CallHistory
 * from them: from the default client, synchronously by client class, or asynchronously through a
 * callback. Register and unregister may reject their argument with IllegalArgumentException, and
 * the no-argument getData may return null.
 */
package io.summa.coligo.grid.callhistory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.summa.coligo.grid.callhistory.clients.CallHistory;
import io.summa.coligo.grid.callhistory.clients.CallLogDataClient;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;

interface CallLogDataClientManagement {

    void register(CallLogDataClient clientGeneric) throws IllegalArgumentException;
    void unregister(CallLogDataClient clientGeneric) throws IllegalArgumentException;

    CallLogDataClient getDefaultDataClient();

    @Nullable
    CallHistory getData();

    CallHistory getData(@NonNull Class identifier);

    void getData(@NonNull Class identifier, @NonNull DataProviderObtainingCallback<CallHistory> callback);

}
