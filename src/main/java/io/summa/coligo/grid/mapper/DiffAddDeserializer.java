package io.summa.coligo.grid.mapper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This custom Deserializer is used for Added field in DiffPhonebookContactOperation.
 * <p>
 * If the value is a JsonObject it is deserialized to the generic type and stored as objectAdded.
 * If the value is a primitive it is stored as a String in fieldAdded.
 */
public class DiffAddDeserializer<A> implements JsonDeserializer<DiffAddOperationValue<A>> {

    //-----------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------

    public static final String TAG = "DiffAddDeserializer";

    /**
     * Target class for object values; when null, object values are left unset.
     */
    private Class<?> genericType;

    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------

    public DiffAddDeserializer(Class<?> genericType) {
        this.genericType = genericType;
    }

    //-----------------------------------------------------------------------------------------
    // Gson deserialize
    //-----------------------------------------------------------------------------------------

    @Override
    public DiffAddOperationValue<A> deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {

        DiffAddOperationValue<A> value = new DiffAddOperationValue<>();

        // An object value is mapped only when a target class was given. Arrays and JSON null match
        // neither branch, so both fields stay null.
        if (json.isJsonObject() && genericType != null) {
            value.setObjectAdded(context.deserialize(json, genericType));
        }

        // Any primitive is kept as text, so the number 5 becomes "5" and true becomes "true".
        if (json.isJsonPrimitive()) {
            value.setFieldAdded(json.getAsString());
        }

        return value;
    }
}
