package io.summa.coligo.grid.callhistory.clients;

import io.summa.coligo.grid.callhistory.CallLog;

/**
 * Notifies about add/remove events on a collection.
 */
public interface CallLogEntityCallback {
    /**
     * Should be called on collection item add.
     *
     * @param entity added item
     */
    void onCallAdd(CallLog entity);

    /**
     * Should be called on collection item add.
     *
     * @param entity added item
     * @param index insertion index in the collection
     */
    void onCallAdd(CallLog entity, int index);

    /**
     * Should be called on collection item remove.
     *
     * @param entity removed item
     */
    void onCallRemove(CallLog entity);

    /**
     * Should be called on collection item remove.
     *
     * @param entity removed item
     * @param index removal index in the collection
     */
    void onCallRemove(CallLog entity, int index);
}
