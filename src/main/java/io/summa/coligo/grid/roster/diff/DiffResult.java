/*
 * Holds the outcome of a diff over persistable models: a success flag and the affected items
 * grouped as added, updated or removed.
 */
package io.summa.coligo.grid.roster.diff;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DiffResult<T extends PersistableModel> {

    public enum DIFF_TYPE {

        ADDED, UPDATED, REMOVED

    }

    private boolean success;

    private final Map<DIFF_TYPE, Collection<T>> affected;

    @SuppressWarnings("unchecked")
    public DiffResult(final Map<DIFF_TYPE, ? extends Collection<T>> affected) {
        super();
        success = true;
        // The given map is kept by reference and cast to the exact value type, so later changes to
        // it show through here.
        this.affected = (Map<DIFF_TYPE, Collection<T>>) affected;
    }

    /**
     * An empty result starts as failed with a fresh empty map.
     */
    public DiffResult() {
        success = false;
        affected = new HashMap<DIFF_TYPE, Collection<T>>();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public Map<DIFF_TYPE, Collection<T>> getAffected() {
        return affected;
    }

}
