/*
 * Holds one diff response in three generic lists, updated entries of type U, removed entries of
 * type R and added entries of type A, along with a version string and the raw no_diff value.
 * Updated and added entries are wrapped in DiffOperationData, while removed entries are stored
 * bare. Every getter and setter is a plain field accessor, and a list stays null until it is set.
 */
package io.summa.coligo.grid.mapper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiffOperation<A, U, R> {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------
    private List<DiffOperationData<U>> updated;
    private List<R> removed;
    private List<DiffOperationData<A>> added;
    private String version;

    /**
     * Gson reads the JSON key no_diff into this field. Because the field is declared as Object, it
     * accepts whatever shape the value has.
     */
    @SerializedName("no_diff")
    private Object noDiff;
    //-----------------------------------------------------------------------------------------
    // Getters & Setters
    //-----------------------------------------------------------------------------------------

    public List<DiffOperationData<U>> getUpdated() {
        return updated;
    }

    public void setUpdated(List<DiffOperationData<U>> updated) {
        this.updated = updated;
    }

    public List<R> getRemoved() {
        return removed;
    }

    public void setRemoved(List<R> removed) {
        this.removed = removed;
    }

    public List<DiffOperationData<A>> getAdded() {
        return added;
    }

    public void setAdded(List<DiffOperationData<A>> added) {
        this.added = added;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNoDiff(Object noDiff) {
        this.noDiff = noDiff;
    }

    public Object getNoDiff() {
        return noDiff;
    }
}
