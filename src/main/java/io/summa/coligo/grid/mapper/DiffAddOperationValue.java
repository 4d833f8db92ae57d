package io.summa.coligo.grid.mapper;

/**
 * Operation 'add' can bring new field to object and in this case only unformatted String is delivered
 * in fieldAdded. A whole added object is delivered in objectAdded.
 * @param <T> type of the added object
 */
public class DiffAddOperationValue<T> {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------

    public static final String OBJECT_ADDED = "objectAdded";

    /**
     * The deserializers set at most one of these two fields; the other stays null.
     */
    private String fieldAdded;
    /**
     * Set only when the whole object was added, not a single field.
     */
    private T objectAdded;

    //-----------------------------------------------------------------------------------------
    // GETTERS & SETTERS
    //-----------------------------------------------------------------------------------------

    public String getFieldAdded() {
        return fieldAdded;
    }

    public void setFieldAdded(String fieldAdded) {
        this.fieldAdded = fieldAdded;
    }

    public T getObjectAdded() {
        return objectAdded;
    }

    public void setObjectAdded(T objectAdded) {
        this.objectAdded = objectAdded;
    }
}
